/*
 * Keeps the message in field t as well as passing it upward; getMessage returns t.
 */
package edu.ucla.cs.db.prism.backend.schema.exception;

public class TableNotInSchemaException extends IllegalSMOException {
	String t = "";

	public TableNotInSchemaException(String message) {
		super(message);
		this.t = message;
	}

	public String getMessage() {
		return t;
	}

}
