/*
 * Builds a schema where test1 has primary key pk1 on k1, a one-step sequence dropping that key,
 * and the candidate inverse sequence, whose first operator re-adds the key and is switched to
 * enforce. These drive UpdateRewriteEngine. The tests check that an UPDATE gains a NOT EXISTS
 * guard against rows that share k1 but differ elsewhere, that a second update differing only in
 * constants gets the same rewriting, and how update2query splits an update into two queries and
 * refuses bad input.
 */
package edu.ucla.cs.db.prism.backend.rewrite.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import edu.ucla.cs.db.prism.backend.icmo.AddPrimaryKey;
import edu.ucla.cs.db.prism.backend.icmo.ICMOSMOSequence;
import edu.ucla.cs.db.prism.backend.icmo.MOFactory;
import edu.ucla.cs.db.prism.backend.icmo.MOImpl;
import edu.ucla.cs.db.prism.backend.schema.exception.TableNotInSchemaException;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.ICSchema;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.ICSchemaHistory;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.ICTable;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.PrimaryKey;

import java.util.Arrays;
import java.util.Vector;

import net.sf.jsqlparser.JSQLParserException;

import org.junit.Test;

/**
 * Update rewriting through an inverse sequence: the stored version dropped test1's key, the
 * update is written against the version that has it, enforced.
 */
public class UpdateRewriteTest {

	private static UpdateRewriteEngine engine() throws Exception {
		ICSchema schema = new ICSchema(0, 0, "testschema", "", "", "", "", "0", null, null);
		ICTable test1 = new ICTable("test1");
		for (String c : Arrays.asList("k1", "a", "c"))
			test1.addColumn(c);
		// The key is on k1 only, so the guard compares each of the other columns, a and c.
		test1.addConstraint(new PrimaryKey("pk1", new Vector<String>(Arrays.asList("k1"))));
		schema.addTable(test1);
		ICMOSMOSequence sequence = new ICMOSMOSequence();
		MOImpl mo = MOFactory.createMOFromString("ALTER TABLE test1 DROP PRIMARY KEY pk1");
		mo.setSourceMajor(0);
		mo.setSourceMinor(0);
		mo.setTargetMajor(1);
		mo.setTargetMinor(0);
		sequence.add(mo);
		// Each call is given its own clone, keeping schema itself for the engine constructor.
		ICSchemaHistory history = sequence.generateICSchemaHistory(schema.clone(), false);
		ICMOSMOSequence inverses = sequence.getICCandidateInverseSequence(schema.clone());
		((AddPrimaryKey) inverses.getMos().get(0)).setEnforce();
		return new UpdateRewriteEngine(schema, history.getMostRecent(), inverses, true);
	}

	@Test
	public void updateIsRewrittenWithTheEnforcedKeyAndCached() throws Exception {
		UpdateRewriteEngine ure = engine();
		String expected = "UPDATE test1 x0 SET x0.c=\"1\" WHERE x0.k1 = \"2\" AND NOT EXISTS (SELECT test1_2.k1\n"
				+ "FROM test1 test1_2\nWHERE (x0.k1 = test1_2.k1 and x0.a != test1_2.a) OR (x0.k1 = test1_2.k1 and x0.c != test1_2.c));";
		// Unqualified columns get the alias x0, and the guard has one OR branch per non-key column
		// (a, then c), each matching k1 and requiring a different value.
		assertEquals(expected, ure.rewriteUpdate("UPDATE test1 SET c = \"1\" WHERE k1=\"2\""));
		// the second update differs only in its constants: its rewriting comes from the cache
		assertEquals(expected.replace("\"1\"", "\"4\"").replace("\"2\"", "\"5\""),
				ure.rewriteUpdate("UPDATE test1 SET c = \"4\" WHERE k1=\"5\""));
	}

	@Test
	public void updateQueriesQualifyColumnsAndUnknownTablesAndUnparsableStatementsAreRefused() throws Exception {
		UpdateRewriteEngine ure = engine();
		// Query 1 selects the key, the untouched column a, and the assigned expression (here a) in
		// place of c. Query 2 selects the current k1, a and c. Both share the update's WHERE.
		QueryBasedUpdateRep rep = ure.update2query("UPDATE test1 SET c = a WHERE k1=\"2\"");
		assertEquals("SELECT test1.k1, test1.a, test1.a FROM test1 test1 WHERE test1.k1 = \"2\"", rep.querypairs.get(0).query1);
		assertEquals("SELECT test1.k1, test1.a, test1.c FROM test1 test1 WHERE test1.k1 = \"2\"", rep.querypairs.get(0).query2);
		try {
			// test9 is not a table of the schema.
			ure.update2query("UPDATE test9 SET c = \"1\" WHERE k1=\"2\"");
			fail();
		} catch (TableNotInSchemaException expected) {
		}
		try {
			// A WHERE with no condition fails in the SQL parser before any rewriting.
			ure.rewriteUpdate("UPDATE test1 SET c = \"1\" WHERE");
			fail();
		} catch (JSQLParserException expected) {
		}
	}
}
