/*
 * A checked exception carrying only a message, empty with the no-argument constructor.
 */
package edu.ucla.cs.db.prism.backend.smo.util;

public class PredicateException extends Exception {
	private static final long serialVersionUID = 1L;

	public PredicateException() {
		super("");
	}

	public PredicateException(String message) {
		super(message);
	}
}
