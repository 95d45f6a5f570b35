package edu.ucla.cs.db.prism.backend.smo.util;

/**
 * Indicates that the type of an SMO text could not be determined.
 */
public class SMOTypeUnknownException extends Exception {

	/**
	 * The SMO text is accepted but not kept, and no message is set.
	 */
	public SMOTypeUnknownException(String smoText) {
	}

}
