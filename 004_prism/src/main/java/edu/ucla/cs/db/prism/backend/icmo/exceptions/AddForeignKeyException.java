/*
 * Signals an illegal schema change raised while adding a foreign key, carrying only a message.
 */
package edu.ucla.cs.db.prism.backend.icmo.exceptions;

import edu.ucla.cs.db.prism.backend.schema.exception.IllegalSMOException;

public class AddForeignKeyException extends IllegalSMOException {

	public AddForeignKeyException(String msg) {
		super(msg);
	}

}
