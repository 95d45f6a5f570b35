/*
 * Passes its message upward and also keeps a local copy, which getMessage returns.
 */
package edu.ucla.cs.db.prism.backend.schema.exception;

public class TableConstrainedException extends IllegalSMOException {
	String message = "";

	public TableConstrainedException(String message) {
		super(message);
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
