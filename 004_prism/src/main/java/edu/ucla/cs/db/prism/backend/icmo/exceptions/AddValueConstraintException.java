/*
 * Illegal schema change error for adding a value constraint, built from a message alone.
 */
package edu.ucla.cs.db.prism.backend.icmo.exceptions;

import edu.ucla.cs.db.prism.backend.schema.exception.IllegalSMOException;

public class AddValueConstraintException extends IllegalSMOException {

	public AddValueConstraintException(String msg) {
		super(msg);
	}

}
