/*
 * Signals a column clash and keeps its own copy of the message, which getMessage returns.
 */
package edu.ucla.cs.db.prism.backend.schema.exception;

public class ColumnExistsException extends IllegalSMOException {
	String message = "";
	public ColumnExistsException(String message) {
		super(message);
		this.message = message;
	}
	public String getMessage() {
		return message;
	}
}
