/*
 * A NotImplementedException subtype carrying only a message, so callers can catch this case apart
 * from others.
 */
package edu.ucla.cs.db.prism.backend.smo.exception;
import edu.ucla.cs.db.prism.exception.NotImplementedException;

public class ComplexPartitionConditionException extends NotImplementedException {
	private static final long serialVersionUID = 1L;

	/**
	 * Passes an empty message upward.
	 */
	public ComplexPartitionConditionException() {
		super("");
	}

	public ComplexPartitionConditionException(String message) {
		super(message);
	}
}
