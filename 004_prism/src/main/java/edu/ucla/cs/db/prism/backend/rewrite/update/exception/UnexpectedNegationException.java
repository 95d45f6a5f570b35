package edu.ucla.cs.db.prism.backend.rewrite.update.exception;

/**
 * Thrown when a negation is met where none is expected during the
 * predicate pushdown process.
 */
public class UnexpectedNegationException extends Exception {

	/**
	 * Message-only. The rewrite test treats any such throw as a failure.
	 */
	public UnexpectedNegationException(String message) {
		super(message);
	}
}
