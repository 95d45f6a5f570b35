/*
 * Builds a small two-table schema and a three-step schema evolution, then sends a SELECT written
 * against the old schema through RewriteEngineAdaptor and prints the result. init fills the shared
 * fields testschema and sequence, and testRewrite needs them before it derives the schema history
 * and the inverse sequence.
 */
package edu.ucla.cs.db.prism.backend.rewrite;

import edu.ucla.cs.db.prism.backend.exception.ErrorRewritingException;
import edu.ucla.cs.db.prism.backend.icmo.AddPrimaryKey;
import edu.ucla.cs.db.prism.backend.icmo.ICMOSMOSequence;
import edu.ucla.cs.db.prism.backend.icmo.MOFactory;
import edu.ucla.cs.db.prism.backend.icmo.MOImpl;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.ICSchema;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.ICSchemaHistory;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.ICTable;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.PrimaryKey;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.exceptions.IntegrityConstraintsExistsException;
import edu.ucla.cs.db.prism.backend.smo.exception.SMOParsingErrorException;

import java.util.Vector;

import org.junit.Assert;
import org.junit.Test;

public class RewriteEngineAdaptorTest {

	ICSchema testschema;
	ICMOSMOSequence sequence;

	/**
	 * Has no JUnit annotation, so testRewrite calls it itself. Parsing and constraint errors are
	 * only printed, so the fields may end up partly built.
	 */
	public void init()
	{
		// Create an example schema
		testschema = new ICSchema(0,0,"testschema","","","","","0",null,null);
		// test1 has columns k1, k2, a, b and c, with primary key pk1 on k1; test2 has k1, d, e and
		// f, and no constraint.
		ICTable test1 = new ICTable("test1");
		test1.addColumn("k1");
		test1.addColumn("k2");
		test1.addColumn("a");
		test1.addColumn("b");
		test1.addColumn("c");
		Vector<String> keys1 = new Vector<String>();
		keys1.add("k1");
		try {
			test1.addConstraint(new PrimaryKey("pk1",keys1));
		} catch (IntegrityConstraintsExistsException e2) {
			e2.printStackTrace();
		}
		ICTable test2 = new ICTable("test2");
		test2.addColumn("k1");
		test2.addColumn("d");
		test2.addColumn("e");
		test2.addColumn("f");
		
		testschema.addTable(test1);
		testschema.addTable(test2);
		
		// Create a toy SMO sequence
		sequence = new ICMOSMOSequence();
		sequence.sourceVersion=0;
		sequence.targetVersion=1;
		try {
			
			MOImpl mo = MOFactory.createMOFromString("DECOMPOSE TABLE test1 INTO test5(k1,a), test6(k1,k2,b,c)");
			// Versions chain as major.minor: 0.0 to 0.1, then 0.1 to 0.2, then 0.2 to 1.0, which
			// spans the sequence's source version 0 to its target version 1.
			mo.setSourceMajor(0);mo.setSourceMinor(0);mo.setTargetMajor(0);mo.setTargetMinor(1);
			sequence.add(mo);
			mo = MOFactory.createMOFromString("ALTER TABLE test5 DROP PRIMARY KEY pk1");
			mo.setSourceMajor(0);mo.setSourceMinor(1);mo.setTargetMajor(0);mo.setTargetMinor(2);
			sequence.add(mo);
			mo = MOFactory.createMOFromString("RENAME TABLE test5 INTO test7");
			mo.setSourceMajor(0);mo.setSourceMinor(2);mo.setTargetMajor(1);mo.setTargetMinor(0);
			sequence.add(mo);
		} catch (SMOParsingErrorException e) {
			e.printStackTrace();
		}
		
	}

	@Test
	public final void testRewrite() throws ErrorRewritingException {

		init();
		
		// Test a query
		String query="SELECT t.c,t.a FROM test1 t WHERE (t.k1 = \"1\") ";
		System.out.println(query);
		ICSchemaHistory ics =  sequence.generateICSchemaHistory(testschema.clone(), false);
		ICMOSMOSequence inverses = sequence.getICCandidateInverseSequence(testschema.clone());
		((AddPrimaryKey)inverses.getMos().get(1)).setEnforce();
		// The adaptor is given the starting schema, the most recent schema from the generated
		// history, and the inverse steps.
		RewriteEngineAdaptor ure = new RewriteEngineAdaptor(testschema,ics.getMostRecent(),inverses,true);
		System.out.println(ure.rewrite(query));
		Assert.fail("Not yet implemented");
	}

}
