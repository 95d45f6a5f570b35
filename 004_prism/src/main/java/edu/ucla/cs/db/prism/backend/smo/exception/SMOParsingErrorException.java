/*
 * Raised by SMOFactory.createSMOFromString, whose message tells a bad token from a grammar error.
 */
package edu.ucla.cs.db.prism.backend.smo.exception;

public class SMOParsingErrorException extends Exception {
	private static final long serialVersionUID = 1L;

	public SMOParsingErrorException() {
		super("");
	}

	public SMOParsingErrorException(String message) {
		super(message);
	}
}
