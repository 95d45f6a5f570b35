/*
 * Checked exception thrown by the restructure code, for example when a requested source schema
 * version is undefined; constructors only forward message and cause.
 */
package edu.ucla.cs.db.prism.backend.restructure;

public class CommandRestructureException extends Exception {

	/**
	 * Without arguments, both message and cause stay null.
	 */
	public CommandRestructureException() {

	}

	public CommandRestructureException(String message) {
		super(message);
	}

	public CommandRestructureException(Throwable cause) {
		super(cause);
	}

	public CommandRestructureException(String message, Throwable cause) {
		super(message, cause);
	}
}
