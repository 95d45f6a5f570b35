/*
 * Feeds three malformed SMO texts to the parser's Smo rule. Each must throw a ParseException with
 * currentToken set; a text that parses fails the test, with that text as the message.
 */
package edu.ucla.cs.db.prism.backend.parser.parser;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;

import org.junit.Test;

public class PrimaRParserTest {

	@Test
	public void malformedSmoRaisesParseException() {
		for (String text : new String[] { "RENAME TABLE test1 test2", "DROP TABLE", "PARTITION TABLE t INTO a WITH t.x=\"1\"" }) {
			try {
				new PrimaRParser(new StringReader(text)).Smo();
				fail(text);
			} catch (ParseException e) {
				assertTrue(e.getMessage(), e.currentToken != null);
			}
		}
	}
}
