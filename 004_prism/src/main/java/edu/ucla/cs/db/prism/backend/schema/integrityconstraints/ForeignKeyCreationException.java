/*
 * Forwards its message to IllegalSMOException, so catching that parent type also catches this one.
 */
package edu.ucla.cs.db.prism.backend.schema.integrityconstraints;

import edu.ucla.cs.db.prism.backend.schema.exception.IllegalSMOException;

public class ForeignKeyCreationException extends IllegalSMOException {

	public ForeignKeyCreationException(String message) {
		super(message);
	}
}
