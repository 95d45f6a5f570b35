/*
 * Checked UnrecognizedPatternException subtype holding only a message; parent handlers catch it.
 */
package edu.ucla.cs.SMOsTranslator.Pattern.Exceptions;

public class TooManyTablesException extends UnrecognizedPatternException {
	private static final long serialVersionUID = 2433824033874886892L;
	
	public TooManyTablesException (String message) {
		super(message);
	}
}
