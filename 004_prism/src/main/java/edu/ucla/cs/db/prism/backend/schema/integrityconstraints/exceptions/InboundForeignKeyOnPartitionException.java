/*
 * Defines an IllegalSMOException subtype whose single constructor forwards the message, letting
 * handlers tell this case from other failures.
 */
package edu.ucla.cs.db.prism.backend.schema.integrityconstraints.exceptions;

import edu.ucla.cs.db.prism.backend.schema.exception.IllegalSMOException;

@SuppressWarnings("serial")
public class InboundForeignKeyOnPartitionException extends IllegalSMOException {
	public InboundForeignKeyOnPartitionException(String message) {
		super(message);
	}
}
