/*
 * Builds a three-table schema with primary and foreign keys, adds a value constraint, applies a
 * table rename to a clone, and passes the resulting schema history, the rename's DEDs and one
 * sample query to ICCodiGen.writeCodiPrelude, which writes to standard output. init must run first
 * because the testschema field starts out null. Nothing is checked automatically: the test always
 * ends in Assert.fail, so the printed prelude has to be read by hand.
 */
package edu.ucla.cs.db.prism.tests;

import edu.ucla.cs.db.prism.backend.SQL.SQL;
import edu.ucla.cs.db.prism.backend.SQL.SQLUnion;
import edu.ucla.cs.db.prism.backend.SQL.SQLUnionSet;
import edu.ucla.cs.db.prism.backend.ded.DEDSet;
import edu.ucla.cs.db.prism.backend.ded.DEDSetHistory;
import edu.ucla.cs.db.prism.backend.marsManage.ICCodiGen;
import edu.ucla.cs.db.prism.backend.schema.exception.IllegalSMOException;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.ForeignKey;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.ICSchema;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.ICSchemaHistory;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.ICTable;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.PrimaryKey;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.ValueConstraint;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.exceptions.IntegrityConstraintsExistsException;
import edu.ucla.cs.db.prism.backend.smo.SMOImpl;
import edu.ucla.cs.db.prism.backend.smo.exception.SMOParsingErrorException;
import edu.ucla.cs.db.prism.backend.smo.util.SMOFactory;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.util.Vector;

import org.junit.Assert;
import org.junit.Test;

public class ICCodiGenTest {
	
	ICSchema testschema=null;
	boolean verbose=false;

	
	/**
	 * test1 has the composite key (k1, k2). test2 is keyed on k1, and its (fk1, fk2) points at
	 * test1's (k1, k2). test3 has no primary key, and its single column c points at test1.c. A
	 * duplicate-constraint exception is only printed, so init always returns, and the schema may
	 * then lack that constraint.
	 */
	public void init(){
		testschema = new ICSchema(1, 0, "testschema", "", "", "", "", "0", null, null);
		//create a test table
		ICTable test1 = new ICTable("test1");
		test1.addColumn("k1");
		test1.addColumn("k2");
		test1.addColumn("a");
		test1.addColumn("b");
		test1.addColumn("c");
		Vector<String> keys1 = new Vector<String>();
		keys1.add("k1");keys1.add("k2");
		try {
			test1.addConstraint(new PrimaryKey("pk1",keys1));
		} catch (IntegrityConstraintsExistsException e2) {
			e2.printStackTrace();
		}
		
		//create another test table
		ICTable test2 = new ICTable("test2");
		test2.addColumn("k1");
		test2.addColumn("a");
		test2.addColumn("b");
		test2.addColumn("c");
		test2.addColumn("fk1");
		test2.addColumn("fk2");
		Vector<String> keys2 = new Vector<String>();
		keys2.add("k1");
		try {
			test2.addConstraint(new PrimaryKey("pk2",keys2));
		} catch (IntegrityConstraintsExistsException e2) {
			e2.printStackTrace();
		}
		Vector<String> foreignkey2 = new Vector<String>();
		foreignkey2.add("fk1");foreignkey2.add("fk2");
		Vector<String> ref2 = new Vector<String>();
		ref2.add("k1");ref2.add("k2");
		try {
			test2.addConstraint(new ForeignKey("test2fk1",foreignkey2,"test1",ref2));
		} catch (IntegrityConstraintsExistsException e1) {
			e1.printStackTrace();
		}
		
		//create another test table
		ICTable test3 = new ICTable("test3");
		test3.addColumn("a");
		test3.addColumn("b");
		test3.addColumn("c");
		Vector<String> foreignkey3 = new Vector<String>();
		foreignkey3.add("c");
		Vector<String> ref3 = new Vector<String>();
		ref3.add("c");
		try {
			test3.addConstraint(new ForeignKey("test3fk1",foreignkey3,"test1",ref3));
		} catch (IntegrityConstraintsExistsException e) {
			e.printStackTrace();
		}
		
		testschema.addTable(test1);
		testschema.addTable(test2);
		testschema.addTable(test3);

	}

	@Test
	public final void testGetConstraintsAsDEDs(){
		init();

		//generate ICs as DEDs
		try {
			// The constraint goes onto test1 inside testschema before the history is built, so
			// both the history and the DEDs are computed with it in place.
			testschema.getTable("test1").addConstraint(new ValueConstraint("vc1", "test1","a",">","0"));
		} catch (IntegrityConstraintsExistsException e1) {
			e1.printStackTrace();
			Assert.fail("Wrong value constraint");
		}
		
		ICSchemaHistory sh = new ICSchemaHistory();
		sh.addSchema(testschema);
		
		try {
			//create the SMO
			SMOImpl smo = SMOFactory.createSMOFromString("RENAME TABLE test1 INTO test7");
			// The rename is applied to the clone and not to testschema, so the history holds the
			// schema before the SMO and then after it, in that order.
			ICSchema ne=testschema.clone();
			ne.applySMO(smo);
			sh.addSchema(ne);
			
			// DEDs are taken against testschema, the pre-rename schema, which is the first history
			// entry.
			DEDSet ds=smo.getAllDEDs(testschema);

			//DEDSetHistory
			DEDSetHistory dh = new DEDSetHistory();
			dh.add(ds);

			//create a buffer where to write the output
			BufferedWriter bf = new BufferedWriter(new OutputStreamWriter(System.out));

			SQLUnionSet su = new SQLUnionSet();
			SQLUnion sq = new SQLUnion();
			// The sample query still reads test1, the name the table had before the rename.
			sq.sqls.add(new SQL("SELECT t.a FROM test1 t;"));
			su.sqlUnions.add(sq);


			ICCodiGen.writeCodiPrelude(sh, dh, su, bf);
		} catch (SMOParsingErrorException e) {
			e.printStackTrace();
		} catch (IllegalSMOException e) {
			e.printStackTrace();
		}
		
		// Every path reaches this line, including the ones where a parse or SMO exception was only
		// printed.
		Assert.fail("manual check needed here, read the output...  sorry about it");
	}
}
