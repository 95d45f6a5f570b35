/*
 * Thrown when the foreign key to drop is not on the table; the no-argument form has an empty
 * message.
 */
package edu.ucla.cs.db.prism.backend.icmo;
import edu.ucla.cs.db.prism.backend.schema.exception.IllegalSMOException;

public class DropForeignKeyException extends IllegalSMOException {
	private static final long serialVersionUID = 1L;

	public DropForeignKeyException() {
		super("");
	}

	public DropForeignKeyException(String message) {
		super(message);
	}
}
