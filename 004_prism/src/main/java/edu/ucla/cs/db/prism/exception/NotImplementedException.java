/*
 * Signals an unsupported operation as an IllegalSMOException carrying the given message.
 */
package edu.ucla.cs.db.prism.exception;

import edu.ucla.cs.db.prism.backend.schema.exception.IllegalSMOException;

public class NotImplementedException  extends IllegalSMOException {
	public NotImplementedException (String message) {
		super(message);
	}
}
