/*
 * An IllegalSMOException subtype with only a message; catching IllegalSMOException catches this
 * one too.
 */
package edu.ucla.cs.db.prism.backend.smo.exception;
import edu.ucla.cs.db.prism.backend.schema.exception.IllegalSMOException;

public class NoKeyInCommonInfPresException extends IllegalSMOException {
	private static final long serialVersionUID = 1L;

	/**
	 * Passes an empty message to the superclass.
	 */
	public NoKeyInCommonInfPresException() {
		super("");
	}

	public NoKeyInCommonInfPresException(String message) {
		super(message);
	}
}
