/*
 * Defines a separate IllegalSMOException subtype carrying only a message, catchable apart from
 * other failures.
 */
package edu.ucla.cs.db.prism.backend.schema.integrityconstraints.exceptions;

import edu.ucla.cs.db.prism.backend.schema.exception.IllegalSMOException;

@SuppressWarnings("serial")
public class OutboundForeignKeySplitException extends IllegalSMOException {
	public OutboundForeignKeySplitException(String message) {
		super(message);
	}
}
