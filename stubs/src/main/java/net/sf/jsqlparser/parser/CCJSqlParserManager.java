/* Stand-in for the jsqlparser library, written from this project's callers (003_cs, 004_prism). */
package net.sf.jsqlparser.parser;

import java.io.Reader;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.statement.Statement;

/** Parses one statement from a reader. */
public class CCJSqlParserManager {

	public Statement parse(Reader statementReader) throws JSQLParserException {
		try {
			return new CCJSqlParser(statementReader).statement();
		} catch (ParseException e) {
			throw new JSQLParserException(e.getMessage(), e);
		}
	}
}
