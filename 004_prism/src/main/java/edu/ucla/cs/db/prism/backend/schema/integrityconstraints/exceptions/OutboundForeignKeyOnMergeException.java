/*
 * Defines a distinct IllegalSMOException subtype whose constructor just forwards the message to
 * the parent.
 */
package edu.ucla.cs.db.prism.backend.schema.integrityconstraints.exceptions;

import edu.ucla.cs.db.prism.backend.schema.exception.IllegalSMOException;

@SuppressWarnings("serial")
public class OutboundForeignKeyOnMergeException extends IllegalSMOException {
	public OutboundForeignKeyOnMergeException(String message) {
		super(message);
	}
}
