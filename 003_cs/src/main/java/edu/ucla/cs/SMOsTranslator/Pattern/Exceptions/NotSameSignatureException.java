/*
 * Checked UnrecognizedPatternException subtype carrying only a message; handlers catching the
 * parent also catch it.
 */
package edu.ucla.cs.SMOsTranslator.Pattern.Exceptions;

public class NotSameSignatureException extends UnrecognizedPatternException {
	private static final long serialVersionUID = -3810647354994417368L;
	
	public NotSameSignatureException (String message) {
		super(message);
	}
}
