/* Stand-in for the jsqlparser library, written from this project's callers (003_cs, 004_prism). */
package net.sf.jsqlparser.parser;

/** A syntax error met by CCJSqlParser. */
public class ParseException extends Exception {

	/**
	 * Only the message constructor here; the JavaCC-generated class also has one that takes the
	 * failing token.
	 */
	public ParseException(String message) {
		super(message);
	}
}
