/*
 * An IllegalSMOException subtype carrying only a message, so any handler of IllegalSMOException
 * also catches it.
 */
package edu.ucla.cs.db.prism.backend.smo.exception;
import edu.ucla.cs.db.prism.backend.schema.exception.IllegalSMOException;

public class NoForeignKeysDefinedException extends IllegalSMOException {
	private static final long serialVersionUID = 1L;

	/**
	 * Passes an empty message upward.
	 */
	public NoForeignKeysDefinedException() {
		super("");
	}

	public NoForeignKeysDefinedException(String message) {
		super(message);
	}
}
