package edu.ucla.cs.db.prism.backend.exception;

/**
 * Base exception type for all errors in rewriting a query, updating a
 * table, or any other operation defined with the AND clause.
 * 
 */
public class ErrorRewritingException extends Exception {

	/**
	 * Checked exception, so callers must catch or declare it. This form carries neither a message
	 * nor a cause.
	 */
	public ErrorRewritingException() {
		super();
	}

	/**
	 * @param message a message that explains the exception
	 */
	public ErrorRewritingException(String message) {
		super(message);
	}

	/**
	 * @param cause the cause of the exception
	 */
	public ErrorRewritingException(Throwable cause) {
		super(cause);
	}

	/**
	 * @param message a message that explains the exception
	 * @param cause the cause of the exception
	 */
	public ErrorRewritingException(String message, Throwable cause) {
		super(message, cause);
	}

}
