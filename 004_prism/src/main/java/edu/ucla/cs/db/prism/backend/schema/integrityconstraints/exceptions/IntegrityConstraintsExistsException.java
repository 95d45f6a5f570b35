/*
 * Defines an IllegalSMOException subtype carrying just a message, so callers can single out this
 * condition when catching.
 */
package edu.ucla.cs.db.prism.backend.schema.integrityconstraints.exceptions;

import edu.ucla.cs.db.prism.backend.schema.exception.IllegalSMOException;

@SuppressWarnings("serial")
public class IntegrityConstraintsExistsException extends IllegalSMOException {
	public IntegrityConstraintsExistsException(String message) {
		super(message);
	}
}
