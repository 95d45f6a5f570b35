/* Stand-in for the jsqlparser library, written from this project's callers (003_cs, 004_prism). */
package net.sf.jsqlparser;

/** Raised by CCJSqlParserManager when a statement cannot be parsed. */
public class JSQLParserException extends Exception {

	public JSQLParserException(String message, Throwable cause) {
		super(message, cause);
	}
}
