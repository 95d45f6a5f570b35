/*
 * Defines a SchemaErrorException subtype that can be built with or without a message; the
 * no-argument form leaves the message to the parent's default.
 */
package edu.ucla.cs.db.prism.backend.schema.integrityconstraints.exceptions;

import edu.ucla.cs.db.prism.backend.exception.SchemaErrorException;

@SuppressWarnings("serial")
public class ExpressionParsignErrorException extends SchemaErrorException {
	
	public ExpressionParsignErrorException() {
	}
	
	public ExpressionParsignErrorException(String message) {
		super(message);
	}
	
}
