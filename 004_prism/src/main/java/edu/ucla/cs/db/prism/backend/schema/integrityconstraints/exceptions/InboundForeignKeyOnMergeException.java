/*
 * Defines a distinct IllegalSMOException subtype carrying only a message, so this failure can be
 * caught on its own.
 */
package edu.ucla.cs.db.prism.backend.schema.integrityconstraints.exceptions;

import edu.ucla.cs.db.prism.backend.schema.exception.IllegalSMOException;

@SuppressWarnings("serial")
public class InboundForeignKeyOnMergeException extends IllegalSMOException {
	public InboundForeignKeyOnMergeException(String message) {
		super(message);
	}
}
