/*
 * A checked exception that the suffix helpers throw for a constant they reject; its four
 * constructors only forward to Exception.
 */
package edu.ucla.cs.db.prism.backend.marsManage.exception;

public class MarsConstantsSuffixException extends Exception {

	public MarsConstantsSuffixException() {
		super();
	}

	public MarsConstantsSuffixException(String message) {
		super(message);
	}

	public MarsConstantsSuffixException(Throwable cause) {
		super(cause);
	}

	public MarsConstantsSuffixException(String message, Throwable cause) {
		super(message, cause);
	}
}
