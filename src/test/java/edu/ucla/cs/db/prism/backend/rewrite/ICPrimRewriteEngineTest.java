/*
 * Builds small integrity-constraint schema histories, rewrites queries with ICPrimRewriteEngine,
 * and checks both the rewritten SQL and the prima.codi script that the rewrite leaves in the
 * working directory. engine() makes a one-table schema and a single ADD COLUMN step from version
 * 0.0 to 1.0, then passes that history and its DEDs to the engine. The dropped-key test does the
 * same starting from ICSchemaTest.init. The codi file is read only after rewrite has returned.
 */
package edu.ucla.cs.db.prism.backend.rewrite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.ucla.cs.db.prism.backend.SQL.RelationDeclaration;
import edu.ucla.cs.db.prism.backend.SQL.SQL;
import edu.ucla.cs.db.prism.backend.SQL.SQLUnion;
import edu.ucla.cs.db.prism.backend.ded.DEDSetHistory;
import edu.ucla.cs.db.prism.backend.icmo.DropPrimaryKey;
import edu.ucla.cs.db.prism.backend.icmo.ICMOSMOSequence;
import edu.ucla.cs.db.prism.backend.icmo.MOImpl;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.ICSchema;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.ICSchemaHistory;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.ICTable;
import edu.ucla.cs.db.prism.backend.smo.util.SMOFactory;
import edu.ucla.cs.db.prism.tests.ICSchemaTest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/** Rewriting over an IC schema history: the codi script and the text form with negation. */
public class ICPrimRewriteEngineTest {

	/**
	 * The source 0.0 and target 1.0 set on the operator are the same four numbers later passed to
	 * rewrite.
	 */
	private static ICPrimRewriteEngine engine() throws Exception {
		ICSchema schema = new ICSchema(0, 0, "testschema", "", "", "", "", "0", null, null);
		ICTable test1 = new ICTable("test1");
		test1.addColumn("k1");
		test1.addColumn("a");
		schema.addTable(test1);
		ICMOSMOSequence sequence = new ICMOSMOSequence();
		MOImpl mo = SMOFactory.createSMOFromString("ADD COLUMN b INTO test1");
		mo.setSourceMajor(0);
		mo.setSourceMinor(0);
		mo.setTargetMajor(1);
		mo.setTargetMinor(0);
		sequence.addMos(mo);
		ICSchemaHistory history = sequence.generateICSchemaHistory(schema, false);
		// Both calls take the same base schema with false, so the history and the DEDs describe
		// the same single step.
		DEDSetHistory deds = sequence.getAllDED(schema, false);
		return new ICPrimRewriteEngine(history, deds);
	}

	@Test
	public void rewriteWritesTheICCodiScript() throws Exception {
		// Column b exists only after the ADD COLUMN step, and the query is rewritten between the
		// two ends of that step.
		SQLUnion rewritten = engine().rewrite(new SQL("SELECT t.k1, t.b FROM test1 t WHERE t.a = \"3\";"), 0, 0, 1, 0);
		String codi = new String(Files.readAllBytes(new File("prima.codi").toPath()), StandardCharsets.UTF_8);
		assertTrue(codi, codi.contains("v0m0_test1 : Coll { SET of type0 }"));
		assertTrue(codi, codi.contains("v1m0_test1 : Coll { SET of type1 }"));
		assertTrue(codi, codi.contains("DED ADDCOLUMN_test1_b_qr =\nforall R1 in v1m0_test1\n-> exists R0 in v0m0_test1 where"));
		assertTrue(codi, codi.contains("FROM v1m0_test1 t\nWHERE t.a = \""));
		assertTrue(codi, codi.contains("Translate Qq1_compiled against [v0m0_test1"));
		// The alias t becomes x0. A null schema gives an unqualified table name, whereas passing
		// testschema in the dropped-key test gives testschema.test1.
		assertEquals("SELECT x0.k1, x0.b\nFROM test1 x0\nWHERE x0.a = \"3\"", rewritten.sqls.get(0).toViewString(null));
		// a relation tagged with its version tag and untagged gets its own name back
		RelationDeclaration rd = new RelationDeclaration("user_group", "g");
		// Tagging then untagging must restore the bare name in relation, so no version tag is left
		// behind.
		rd.versionTag = 2;
		rd.versionTag();
		rd.versionUntag();
		assertEquals("user_group", rd.relation);
	}

	@Test
	public void negationFollowsTheRewrittenQuery() throws Exception {
		// The NOT EXISTS subquery is carried over as text: only references to the outer alias t
		// are renamed to x0 inside it, while t_2 stays as written.
		String out = engine().rewriteWithNegationAndICMO("SELECT t.k1 FROM test1 t WHERE t.a = \"3\""
				+ " AND NOT EXISTS (SELECT t_2.k1 FROM test1 t_2 WHERE t.k1 = t_2.k1 AND t.a != t_2.a)");
		assertEquals("SELECT x0.k1\nFROM test1 x0\nWHERE x0.a = \"3\""
				+ " AND NOT EXISTS (SELECT t_2.k1 FROM test1 t_2 WHERE x0.k1 = t_2.k1 AND x0.a != t_2.a)", out);
	}

	@Test
	public void droppedPrimaryKeyIsWrittenAsADEDOfTheOlderVersion() throws Exception {
		// the DropPrimaryKey case of tests/ICMOSMOSequenceTest
		ICSchema schema = ICSchemaTest.init();
		ICMOSMOSequence sequence = new ICMOSMOSequence();
		// The drop runs from 0.0 to 1.0 on test1 and removes key pk1 from the initial schema.
		sequence.addMos(new DropPrimaryKey("pk1", 0, 0, 1, 0, "test1"));
		ICPrimRewriteEngine pre = new ICPrimRewriteEngine(sequence.generateICSchemaHistory(schema, false),
				sequence.getAllDED(schema, false));
		SQLUnion rewritten = pre.rewrite(new SQL("SELECT t.k1,t.a,t.b,t.c FROM test1 t;"), 0, 0, 1, 0);
		assertEquals("SELECT x0.k1, x0.a, x0.b, x0.c\nFROM testschema.test1 x0", rewritten.sqls.firstElement().toViewString("testschema"));
		String codi = new String(Files.readAllBytes(new File("prima.codi").toPath()), StandardCharsets.UTF_8);
		// The dropped key still holds in version 0 and is written as an equality-generating DED:
		// two test1 tuples equal on k1 and k2 must be the same tuple. The double space after "in"
		// is part of the expected text.
		assertTrue(codi, codi.contains("DED test1_pk1 =\nforall R0 in  v0m0_test1 forall R1 in  v0m0_test1\n"
				+ "where R0.k1 = R1.k1 and R0.k2 = R1.k2\n-> R0 = R1;"));
	}
}
