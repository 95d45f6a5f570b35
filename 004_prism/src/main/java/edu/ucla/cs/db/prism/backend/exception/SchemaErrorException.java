package edu.ucla.cs.db.prism.backend.exception;

/**
 * Base exception type for all errors in creating and updating schemas.
 * 
 */
public class SchemaErrorException extends Exception {

	/**
	 * Checked exception, unrelated to ErrorRewritingException, so a handler for one never catches
	 * the other.
	 */
	public SchemaErrorException() {
		super();
	}

	/**
	 * @param message a message that explains the exception
	 */
	public SchemaErrorException(String message) {
		super(message);
	}

	/**
	 * @param cause the cause of the exception
	 */
	public SchemaErrorException(Throwable cause) {
		super(cause);
	}

	/**
	 * @param message a message that explains the exception
	 * @param cause the cause of the exception
	 */
	public SchemaErrorException(String message, Throwable cause) {
		super(message, cause);
	}

}
