/*
 * Passes its message to IllegalSMOException and declares its own serialization version.
 */
package edu.ucla.cs.db.prism.backend.schema.exception;

public class TableHasNoColumns extends IllegalSMOException {
	private static final long serialVersionUID = 1L;

	public TableHasNoColumns(String message) {
		super(message);
	}
}
