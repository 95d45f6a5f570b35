/*
 * Checks two parts of update handling. The first is the printout of MainUpdateParsingTest, which
 * splits an UPDATE into its table, WHERE, columns and values, negates the WHERE and builds a
 * SELECT on the negated condition. The second is SelectFromTableVisitor run over a union parsed by
 * JSqlParser, where it must collect only the plain table of each branch.
 */
package edu.ucla.cs.db.prism.backend.rewrite.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.ucla.cs.db.prism.backend.MainUpdateParsingTest;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserManager;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.Union;

import org.junit.Test;

/** The UPDATE and SELECT parsing that 004_prism's update rewriting reads. */
public class UpdateParsingTest {

	@Test
	public void mainUpdateParsingTestPrintsTheSelect() {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// This buffer uses the platform default charset both when printing and in toString, so
		// encoding and decoding match.
		System.setOut(new PrintStream(buf, true));
		try {
			MainUpdateParsingTest.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String printed = buf.toString();
		// The table, WHERE, column and value lines are printed in this order, each right after the
		// one before.
		assertTrue(printed, printed.contains("TABLE:qwer\nWHERE:b = \"7\"\ncol:[a]\nexp:[\"3\"]\n"));
		assertTrue(printed, printed.contains("negated:NOT b = \"7\"\nSELECT b,c, \"3\" FROM qwer WHERE NOT b = \"7\"\n"));
	}

	@Test
	public void selectFromTableVisitorReadsEachSelectOfAUnion() throws JSQLParserException {
		Select select = (Select) new CCJSqlParserManager().parse(new StringReader(
				"SELECT DISTINCT p.title, COUNT(*) AS n FROM pages p WHERE p.price >= 2 GROUP BY p.title"
						+ " UNION ALL SELECT name, 0 FROM (SELECT name FROM page_kinds) AS k"));
		Union union = (Union) select.getSelectBody();
		SelectFromTableVisitor v = new SelectFromTableVisitor();
		// Visiting the union itself adds no tables. Tables are collected only when each
		// PlainSelect is visited.
		union.accept(v);
		assertEquals(0, v.tables.size());
		for (PlainSelect plain : union.getPlainSelects())
			plain.accept(v);
		// Only the named table of the first branch is collected; page_kinds, inside the second
		// branch's subselect, is not.
		assertEquals("[pages AS p]", v.tables.toString());
		// JSqlParser prints the table alias back with AS, so the printed union differs from the
		// input text only there.
		assertEquals("SELECT DISTINCT p.title, COUNT(*) AS n FROM pages AS p WHERE p.price >= 2 GROUP BY p.title"
				+ " UNION ALL SELECT name, 0 FROM (SELECT name FROM page_kinds) AS k", union.toString());
	}
}
