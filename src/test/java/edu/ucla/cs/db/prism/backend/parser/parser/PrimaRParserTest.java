package edu.ucla.cs.db.prism.backend.parser.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import edu.ucla.cs.db.prism.backend.parser.syntaxtree.NodeChoice;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.NodeOptional;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.NodeSequence;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.NodeToken;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.column_list;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.expression;

import java.io.StringReader;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

/**
 * The ICMO forms parse into the item positions IcmoRestructure reads: table at 2, ADD/DROP at 3,
 * constraint kind at 4-5, id at 6 (5 for DROP), columns, referenced table and enforcement after.
 */
public class PrimaRParserTest {

	private static NodeSequence icmo(String text) throws ParseException {
		return (NodeSequence) new PrimaRParser(new StringReader(text)).Icmo().f0.choice;
	}

	private static String token(NodeSequence s, int i) {
		return ((NodeToken) s.elementAt(i)).tokenImage;
	}

	private static String optionalToken(NodeSequence s, int i) {
		NodeOptional o = (NodeOptional) s.elementAt(i);
		return o.present() ? ((NodeToken) ((NodeChoice) o.node).choice).tokenImage : null;
	}

	private static List<String> columns(NodeSequence s, int i) {
		List<String> names = new Vector<String>();
		column_list c = (column_list) ((NodeOptional) ((NodeSequence) ((NodeOptional) s.elementAt(i)).node).elementAt(1)).node;
		for (; c != null; c = c.f2.present() ? (column_list) ((NodeSequence) c.f2.node).elementAt(1) : null)
			names.add(c.f0.tokenImage);
		return names;
	}

	@Test
	public void everyIcmoFormHasTheShapeIcmoRestructureReads() throws ParseException {
		NodeSequence s = icmo("ALTER TABLE test1 ADD PRIMARY KEY \"pk1\" (k1,k2) ENFORCE");
		assertEquals(Arrays.asList("test1", "ADD", "PRIMARY", "KEY"), Arrays.asList(token(s, 2), token(s, 3), token(s, 4), token(s, 5)));
		assertEquals("\"pk1\"", optionalToken(s, 6));
		assertEquals(Arrays.asList("k1", "k2"), columns(s, 7));
		assertEquals("ENFORCE", optionalToken(s, 8));

		s = icmo("alter table test2 add foreign key fk1 (fk1, fk2) references test1(k1, k2) check");
		assertEquals(Arrays.asList("test2", "foreign", "fk1", "test1", "check"),
				Arrays.asList(token(s, 2), token(s, 4), optionalToken(s, 6), token(s, 9), optionalToken(s, 11)));
		assertEquals(Arrays.asList("fk1", "fk2"), columns(s, 7));
		assertEquals(Arrays.asList("k1", "k2"), columns(s, 10));

		s = icmo("ALTER TABLE test1 ADD VALUE CONSTRAINT vc2 c = \"test\" DECLARE");
		assertEquals(Arrays.asList("VALUE", "CONSTRAINT", "vc2", "DECLARE"),
				Arrays.asList(token(s, 4), token(s, 5), optionalToken(s, 6), optionalToken(s, 8)));
		assertTrue(s.elementAt(7) instanceof expression);
		s = icmo("ALTER TABLE test1 ADD VALUE CONSTRAINT a > 0");
		assertFalse(((NodeOptional) s.elementAt(6)).present());
		assertTrue(s.elementAt(7) instanceof expression);

		String[] drops = { "ALTER TABLE ABC DROP PRIMARY KEY \"PRIMARY\"", "ALTER TABLE t DROP FOREIGN KEY fk", "ALTER TABLE t DROP VALUE CONSTRAINT vc" };
		for (int i = 0; i < drops.length; i++) {
			s = icmo(drops[i]);
			assertEquals(6, s.size());
			assertEquals("DROP", token(s, 3));
			assertEquals(i, ((NodeChoice) ((NodeOptional) s.elementAt(4)).node).which);
			assertEquals(drops[i].substring(drops[i].lastIndexOf(' ') + 1), optionalToken(s, 5));
		}
	}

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
