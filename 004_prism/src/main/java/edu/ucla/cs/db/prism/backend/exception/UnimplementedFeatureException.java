package edu.ucla.cs.db.prism.backend.exception;

/**
 * Exceptions due to trying to use a feature that has not been implemented yet.
 * 
 */
public class UnimplementedFeatureException extends Exception {

	/**
	 * Extends Exception directly, so it is checked and sits outside both the schema and the
	 * rewriting exception families.
	 */
	public UnimplementedFeatureException() {
		super();
	}

	/**
	 * @param message a message that explains the exception
	 */
	public UnimplementedFeatureException(String message) {
		super(message);
	}

	/**
	 * @param cause the cause of the exception
	 */
	public UnimplementedFeatureException(Throwable cause) {
		super(cause);
	}

	/**
	 * @param message a message that explains the exception
	 * @param cause the cause of the exception
	 */
	public UnimplementedFeatureException(String message, Throwable cause) {
		super(message, cause);
	}

}
