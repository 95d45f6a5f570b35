/*
 * Passes its message to IllegalSMOException; only the type tells this failure apart.
 */
package edu.ucla.cs.db.prism.backend.schema.exception;

public class TableExistsException extends IllegalSMOException {

	public TableExistsException(String message) {
		super(message);
	}

}
