/*
 * Defines an IllegalSMOException subtype that forwards its message and adds no state or behaviour.
 */
package edu.ucla.cs.db.prism.backend.schema.integrityconstraints.exceptions;

import edu.ucla.cs.db.prism.backend.schema.exception.IllegalSMOException;

@SuppressWarnings("serial")
public class PrimaryKeySplitException extends IllegalSMOException {
	public PrimaryKeySplitException(String message) {
		super(message);
	}
}
