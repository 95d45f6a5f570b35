/*
 * An IllegalSMOException subtype holding only a message; the no-argument constructor passes an
 * empty one.
 */
package edu.ucla.cs.db.prism.backend.smo.exception;
import edu.ucla.cs.db.prism.backend.schema.exception.IllegalSMOException;

public class notInfPresException extends IllegalSMOException {
	private static final long serialVersionUID = 1L;

	public notInfPresException() {
		super("");
	}

	public notInfPresException(String message) {
		super(message);
	}
}
