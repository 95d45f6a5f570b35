/*
 * Checked base exception holding only a message, which the other two exceptions here extend.
 */
package edu.ucla.cs.SMOsTranslator.Pattern.Exceptions;

public class UnrecognizedPatternException extends Exception {
	private static final long serialVersionUID = 7125368885567333477L;
	
	public UnrecognizedPatternException (String message) {
		super(message);
	}
}
