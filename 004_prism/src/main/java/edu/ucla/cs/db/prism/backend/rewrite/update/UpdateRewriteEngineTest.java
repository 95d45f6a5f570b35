/*
 * Builds a two-table schema with primary keys and a foreign key, derives a chain of
 * schema-evolution operators from it, and feeds UPDATE statements against the old table through
 * UpdateRewriteEngine. init must run before the sequence is used, since the schema history and the
 * candidate inverse sequence are both computed from the schema that init fills. The test prints
 * the rewritten statements and two timings; it checks no output, and its Assert.fail calls sit
 * only in the catch blocks.
 */
package edu.ucla.cs.db.prism.backend.rewrite.update;

import edu.ucla.cs.db.prism.backend.exception.ErrorRewritingException;
import edu.ucla.cs.db.prism.backend.exception.UnimplementedFeatureException;
import edu.ucla.cs.db.prism.backend.icmo.AddPrimaryKey;
import edu.ucla.cs.db.prism.backend.icmo.ICMOSMOSequence;
import edu.ucla.cs.db.prism.backend.icmo.MOFactory;
import edu.ucla.cs.db.prism.backend.icmo.MOImpl;
import edu.ucla.cs.db.prism.backend.rewrite.update.exception.UnexpectedNegationException;
import edu.ucla.cs.db.prism.backend.schema.exception.TableNotInSchemaException;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.ForeignKey;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.ICSchema;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.ICSchemaHistory;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.ICTable;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.PrimaryKey;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.exceptions.IntegrityConstraintsExistsException;
import edu.ucla.cs.db.prism.backend.smo.exception.SMOParsingErrorException;
import edu.ucla.cs.db.prism.backend.smo.util.SMOFactory;
import edu.ucla.cs.db.prism.backend.util.Stopwatch;

import java.util.Vector;

import net.sf.jsqlparser.JSQLParserException;

import org.junit.Assert;
import org.junit.Test;

public class UpdateRewriteEngineTest {
	/**
	 * Filled by init and null until then; every method that reads it expects init to have run
	 * first.
	 */
	ICSchema testschema = null;
	/**
	 * Replaced on each initsequence call; source version 0 and target version 1 bracket the
	 * version numbers its operators are given.
	 */
	ICMOSMOSequence sequence = null;


	/**
	 * test1(k1, k2, a, b, c) gets primary key k1; test2(k1, a, b, c, fk1) gets primary key k1 and
	 * a foreign key fk1 referencing test1.k1. An IntegrityConstraintsExistsException is printed
	 * and otherwise ignored.
	 */
	public void init() {
		testschema = new ICSchema(0, 0, "testschema", "", "", "", "", "0", null, null);
		ICTable test1 = new ICTable("test1");
		test1.addColumn("k1");
		test1.addColumn("k2");
		test1.addColumn("a");
		test1.addColumn("b");
		test1.addColumn("c");
		Vector<String> keys1 = new Vector<String>();
		keys1.add("k1");
		try {
			test1.addConstraint(new PrimaryKey("pk1", keys1));
		} catch (IntegrityConstraintsExistsException e) {
			// won't happened
			e.printStackTrace();
		}

		ICTable test2 = new ICTable("test2");
		test2.addColumn("k1");
		test2.addColumn("a");
		test2.addColumn("b");
		test2.addColumn("c");
		test2.addColumn("fk1");
		Vector<String> keys2 = new Vector<String>();
		keys2.add("k1");
		try {
			test2.addConstraint(new PrimaryKey("pk2", keys2));
		} catch (IntegrityConstraintsExistsException e) {
			// won't happened
			e.printStackTrace();
		}

		Vector<String> foreignkey2 = new Vector<String>();
		foreignkey2.add("fk1");
		Vector<String> ref2 = new Vector<String>();
		ref2.add("k1");
		try {
			test2.addConstraint(new ForeignKey("test2fk1", foreignkey2, "test1", ref2));
		} catch (IntegrityConstraintsExistsException e) {
			// won't happened
			e.printStackTrace();
		}

		testschema.addTable(test1);
		testschema.addTable(test2);
	}


	/**
	 * Each operator's target version is the next one's source, so variant 0 runs 0.0 to 0.1 to 1.0
	 * and every other variant runs 0.0 to 0.1 to 0.2 to 1.0; only the last step reaches major
	 * version 1. A parse error is printed and stops the chain, leaving a partial sequence.
	 */
	public void initsequence(int variant) {
		sequence = new ICMOSMOSequence();
		sequence.sourceVersion = 0;
		sequence.targetVersion = 1;
		try {
			if (variant == 0){
				/*
				 * test1(k1, k2, a, b, c) <-- PK k1
				 */
				MOImpl mo = SMOFactory.createSMOFromString("RENAME TABLE test1 INTO test4");
				mo.setSourceMajor(0);
				mo.setSourceMinor(0);
				mo.setTargetMajor(0);
				mo.setTargetMinor(1);
				sequence.add(mo);
				
				MOImpl mo2 = SMOFactory.createSMOFromString("DECOMPOSE TABLE test4 INTO test5(k1,a), test6(k1,k2,b,c)");
				mo2.setSourceMajor(0);
				mo2.setSourceMinor(1);
				mo2.setTargetMajor(1);
				mo2.setTargetMinor(0);
				sequence.add(mo2);
			}else {
				// Column a goes to test5 and columns k2, b, c to test6, with k1 in both; the next
				// operator drops a primary key named pk1 from test5 before test5 is renamed to
				// test7.
				MOImpl mo = MOFactory.createMOFromString("DECOMPOSE TABLE test1 INTO test5(k1,a), test6(k1,k2,b,c)");
				mo.setSourceMajor(0);
				mo.setSourceMinor(0);
				mo.setTargetMajor(0);
				mo.setTargetMinor(1);
				sequence.add(mo);
				
				mo = MOFactory.createMOFromString("ALTER TABLE test5 DROP PRIMARY KEY pk1");
				mo.setSourceMajor(0);
				mo.setSourceMinor(1);
				mo.setTargetMajor(0);
				mo.setTargetMinor(2);
				sequence.add(mo);
				
				mo = MOFactory.createMOFromString("RENAME TABLE test5 INTO test7");
				mo.setSourceMajor(0);
				mo.setSourceMinor(2);
				mo.setTargetMajor(1);
				mo.setTargetMinor(0);
				sequence.add(mo);
				
			}
		} catch (SMOParsingErrorException e) {
			e.printStackTrace();
		}
	}
	
	@Test
	public final void testRewriteUpdateStatement() {
		init();
		initsequence(1);
		// After variant 1, test1 has been decomposed, so this UPDATE names a table that no longer
		// exists in the final schema.
		String statement = "UPDATE test1 SET c = \"1\" WHERE k1=\"2\"";
		System.out.println(statement+"\n");
		// ics.getMostRecent() below hands the engine the last schema in this history.
		ICSchemaHistory ics = sequence.generateICSchemaHistory(testschema.clone(), false);

		// The next line casts the second inverse operator to AddPrimaryKey and calls setEnforce;
		// if any other type sits at index 1, the cast throws and the test errors instead of
		// failing with a message.
		ICMOSMOSequence inverses = sequence.getICCandidateInverseSequence(testschema.clone());

		((AddPrimaryKey) inverses.getMos().get(1)).setEnforce();

		UpdateRewriteEngine ure = new UpdateRewriteEngine(testschema, ics.getMostRecent(), inverses, true);
		try {
			// The same engine rewrites two statements of identical shape; the first timing
			// includes any work done on first use, the second shows a repeated call.
			Stopwatch s = new Stopwatch();
			s.start();
			System.out.println(ure.rewriteUpdate(statement).toString());
			s.stop();
			System.out.println("COLD REWRITE: "+s.getElapsedTime()+"ms");
			
			s.reset();
			s.start();
			statement = "UPDATE test1 SET c = \"4\" WHERE k1=\"5\"";
			System.out.println(ure.rewriteUpdate(statement).toString());
			s.stop();
			System.out.println("HOT REWRITE: "+s.getElapsedTime()+"ms");
		} catch (TableNotInSchemaException e) {
			Assert.fail("something wrong");
			e.printStackTrace();
		} catch (UnexpectedNegationException e) {
			Assert.fail("something wrong");
			e.printStackTrace();
		} catch (UnimplementedFeatureException e) {
			Assert.fail("unimplemented feature");
			e.printStackTrace();
		} catch (ErrorRewritingException e) {
			Assert.fail("something wrong");
			e.printStackTrace();
		} catch (JSQLParserException e) {
			Assert.fail("something wrong");
			e.printStackTrace();
		}
	}
}
