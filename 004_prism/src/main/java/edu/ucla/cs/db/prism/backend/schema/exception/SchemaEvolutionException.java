/*
 * Checked base exception for schema changes; its four constructors hand the message and cause
 * straight to Exception.
 */
package edu.ucla.cs.db.prism.backend.schema.exception;

public class SchemaEvolutionException extends Exception {
	public SchemaEvolutionException() {
	
	}
	
	public SchemaEvolutionException(String message) {
		super(message);
	}
	
	public SchemaEvolutionException(Throwable cause) {
		super(cause);
	}
	
	public SchemaEvolutionException(String message, Throwable cause) {
		super(message, cause);
	}
}
