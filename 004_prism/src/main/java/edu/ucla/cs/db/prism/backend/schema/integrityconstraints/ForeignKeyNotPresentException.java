/*
 * Forwards its message to IllegalSMOException, so catching that parent type also catches this one.
 */
package edu.ucla.cs.db.prism.backend.schema.integrityconstraints;

import edu.ucla.cs.db.prism.backend.schema.exception.IllegalSMOException;

public class ForeignKeyNotPresentException extends IllegalSMOException {
	public ForeignKeyNotPresentException(String message) {
		super(message);
	}
}
