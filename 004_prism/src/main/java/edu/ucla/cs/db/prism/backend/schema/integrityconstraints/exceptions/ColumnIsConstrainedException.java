/*
 * Defines a distinct IllegalSMOException subtype that only passes its message up, so callers can
 * catch this case apart.
 */
package edu.ucla.cs.db.prism.backend.schema.integrityconstraints.exceptions;

import edu.ucla.cs.db.prism.backend.schema.exception.IllegalSMOException;

@SuppressWarnings("serial")
public class ColumnIsConstrainedException extends IllegalSMOException {
	public ColumnIsConstrainedException(String message) {
		super(message);
	}
}
