package edu.ucla.cs.db.prism.backend.schema.integrityconstraints.exceptions;

/**
 * Thrown by ICSchema.equivalentToSchema; the message names the first difference found.
 */
public class SchemaMismatchException extends Exception {

	private static final long serialVersionUID = 1L;

	public SchemaMismatchException() {
		super();
	}

	public SchemaMismatchException(String message) {
		super(message);
	}
}
