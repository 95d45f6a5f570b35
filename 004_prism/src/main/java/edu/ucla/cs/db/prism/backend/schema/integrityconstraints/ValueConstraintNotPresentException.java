/*
 * Signals that a value constraint looked up by id is absent from a table.
 */
package edu.ucla.cs.db.prism.backend.schema.integrityconstraints;

import edu.ucla.cs.db.prism.backend.schema.exception.IllegalSMOException;

public class ValueConstraintNotPresentException extends IllegalSMOException{

	public ValueConstraintNotPresentException(String message) {
		super(message);
		
	}
	

}
