/*
 * An IllegalSMOException subtype holding a message, caught as well by any IllegalSMOException
 * handler.
 */
package edu.ucla.cs.db.prism.backend.smo.exception;
import edu.ucla.cs.db.prism.backend.schema.exception.IllegalSMOException;

public class NoPrimaryKeysDefinedException extends IllegalSMOException {
	private static final long serialVersionUID = 1L;

	/**
	 * Passes an empty message upward.
	 */
	public NoPrimaryKeysDefinedException() {
		super("");
	}

	public NoPrimaryKeysDefinedException(String message) {
		super(message);
	}
}
