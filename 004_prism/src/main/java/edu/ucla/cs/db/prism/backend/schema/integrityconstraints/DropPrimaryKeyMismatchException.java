/*
 * Integrity-constraint error that forwards its message, so handlers of IllegalSMOException also
 * catch it.
 */
package edu.ucla.cs.db.prism.backend.schema.integrityconstraints;

import edu.ucla.cs.db.prism.backend.schema.exception.IllegalSMOException;

public class DropPrimaryKeyMismatchException extends IllegalSMOException {
	public DropPrimaryKeyMismatchException(String message) {
		super(message);
	}
}
