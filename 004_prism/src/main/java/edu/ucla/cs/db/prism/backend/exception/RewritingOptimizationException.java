package edu.ucla.cs.db.prism.backend.exception;

/**
 * Extends the ErrorRewritingException class to include errors that may occur
 * when an update is done to a physical table unnecessarily because of a
 * limitation in the implementation.
 * 
 */
public class RewritingOptimizationException extends ErrorRewritingException {

	/**
	 * Being a subclass, it is caught by any handler for ErrorRewritingException. Catch it first
	 * when it needs separate handling.
	 */
	public RewritingOptimizationException() {
		super();
	}

	/**
	 * @param message a message that explains the exception
	 */
	public RewritingOptimizationException(String message) {
		super(message);
	}

	/**
	 * @param cause the cause of the exception
	 */
	public RewritingOptimizationException(Throwable cause) {
		super(cause);
	}

	/**
	 * @param message a message that explains the exception
	 * @param cause the cause of the exception
	 */
	public RewritingOptimizationException(String message, Throwable cause) {
		super(message, cause);
	}

}
