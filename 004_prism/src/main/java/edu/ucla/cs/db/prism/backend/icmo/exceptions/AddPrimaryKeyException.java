/*
 * Illegal schema change error for adding a primary key; the message goes to the superclass
 * unchanged.
 */
package edu.ucla.cs.db.prism.backend.icmo.exceptions;

import edu.ucla.cs.db.prism.backend.schema.exception.IllegalSMOException;

public class AddPrimaryKeyException extends IllegalSMOException {
	
	private static final long serialVersionUID = 1L;

	public AddPrimaryKeyException(String msg)
	{
		super(msg);
	}
	
}
