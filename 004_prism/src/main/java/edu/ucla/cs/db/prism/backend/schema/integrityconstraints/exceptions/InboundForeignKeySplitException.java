/*
 * Defines a separate IllegalSMOException subtype that only hands its message to the parent
 * constructor.
 */
package edu.ucla.cs.db.prism.backend.schema.integrityconstraints.exceptions;

import edu.ucla.cs.db.prism.backend.schema.exception.IllegalSMOException;

@SuppressWarnings("serial")
public class InboundForeignKeySplitException extends IllegalSMOException {
	public InboundForeignKeySplitException(String message) {
		super(message);
	}
}
