/*
 * Turns sequences of schema and integrity-constraint operations into a schema history and a DED
 * history, uses both to drive ICPrimRewriteEngine on a fixed query over test1, and compares the
 * rewritten SQL as an exact string. A second test builds a mixed sequence and checks the shape of
 * its candidate inverse, position by position. Each case starts from a fresh ICSchemaTest.init()
 * schema and a new sequence, so constraints added in one case do not carry into the next.
 */
package edu.ucla.cs.db.prism.tests;

import edu.ucla.cs.db.prism.backend.SQL.SQL;
import edu.ucla.cs.db.prism.backend.SQL.SQLUnion;
import edu.ucla.cs.db.prism.backend.ded.DEDSetHistory;
import edu.ucla.cs.db.prism.backend.exception.ErrorRewritingException;
import edu.ucla.cs.db.prism.backend.icmo.AddForeignKey;
import edu.ucla.cs.db.prism.backend.icmo.AddPrimaryKey;
import edu.ucla.cs.db.prism.backend.icmo.AddValueConstraint;
import edu.ucla.cs.db.prism.backend.icmo.DropForeignKey;
import edu.ucla.cs.db.prism.backend.icmo.DropPrimaryKey;
import edu.ucla.cs.db.prism.backend.icmo.DropValueConstraint;
import edu.ucla.cs.db.prism.backend.icmo.ICMOSMOSequence;
import edu.ucla.cs.db.prism.backend.icmo.exceptions.AddForeignKeyException;
import edu.ucla.cs.db.prism.backend.icmo.exceptions.AddPrimaryKeyException;
import edu.ucla.cs.db.prism.backend.icmo.exceptions.AddValueConstraintException;
import edu.ucla.cs.db.prism.backend.rewrite.ICPrimRewriteEngine;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.ICSchema;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.ICSchemaHistory;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.ValueConstraint;
import edu.ucla.cs.db.prism.backend.smo.RenameTableSMO;
import edu.ucla.cs.db.prism.backend.smo.exception.SMOParsingErrorException;
import edu.ucla.cs.db.prism.backend.smo.util.SMOFactory;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Assert;
import org.junit.Test;

public class ICMOSMOSequenceTest {
	
	/**
	 * Used by addRemoveFK and testICMOSMOSequence. testDEDGenerationAndRewrite declares a local
	 * variable with the same name, which shadows this field.
	 */
	ICSchema testschema=null;
	
	@Test
	public final void testDEDGenerationAndRewrite() throws SMOParsingErrorException{
		try {
			//create a sequence of operation
			ICMOSMOSequence icmosmosequence = new ICMOSMOSequence();
			
			ICSchema testschema = ICSchemaTest.init();
			// Adding the value constraint c = "test" lets the rewriter replace column c with the
			// literal and keep the restriction as a WHERE condition, as the expected string shows.
			// The four integers here are the same ones that runRewriting later passes to rewrite.
			icmosmosequence.addMos(new AddValueConstraint("vc2", 0 , 0, 1 , 0 , "test1", "c = \"test\"", false, true, false));
			
			SQL inputSQL = new SQL("SELECT t.k1,t.a,t.b,t.c FROM test1 t;");
			String refRewriting = "SELECT x0.k1, x0.a, x0.b, \"test\"\nFROM testschema.test1 x0\nWHERE \"test\" = x0.c";
			runRewriting(icmosmosequence,testschema,inputSQL,refRewriting);
			
			icmosmosequence = new ICMOSMOSequence();
			testschema = ICSchemaTest.init();
			// vc1 already holds the same condition, and vc2 is added with the first flag set
			// instead of the second. The expected output is the same as in the previous case.
			testschema.getTable("test1").addConstraint(new  ValueConstraint("vc1",  "c = \"test\"") );
			icmosmosequence.addMos(new AddValueConstraint("vc2", 0 , 0, 1 , 0 , "test1", "c = \"test\"", true, false, false));
			inputSQL = new SQL("SELECT t.k1,t.a,t.b,t.c FROM test1 t;");
			refRewriting = "SELECT x0.k1, x0.a, x0.b, \"test\"\nFROM testschema.test1 x0\nWHERE \"test\" = x0.c";

			runRewriting(icmosmosequence,testschema,inputSQL,refRewriting);
			
			
			icmosmosequence = new ICMOSMOSequence();
			testschema = ICSchemaTest.init();
			testschema.getTable("test1").addConstraint(new  ValueConstraint("vc1",  "test1.k1 = \"1\"") );
			// Dropping vc1 (test1.k1 = "1") is expected to put the literal "1" in place of k1 in
			// the select list and to add "1" = x0.k1 as a condition.
			icmosmosequence.addMos(new DropValueConstraint("vc1", 0 , 0, 1 , 0 , "test1"));
			inputSQL = new SQL("SELECT t.k1,t.a,t.b,t.c FROM test1 t;");
			refRewriting = "SELECT \"1\", x0.a, x0.b, x0.c\nFROM testschema.test1 x0\nWHERE \"1\" = x0.k1";

			runRewriting(icmosmosequence,testschema,inputSQL,refRewriting);
			
			icmosmosequence = new ICMOSMOSequence();
			testschema = ICSchemaTest.init();
			icmosmosequence.addMos(new DropForeignKey( "test3fk1", 0 , 0, 0 , 1 , "test3"));
			// test3's foreign key to test1 is dropped, and fk2 is added between (a, b) of test1
			// and test3. With flags false, true, false, the rewrite joins test3 and test1 on all
			// three shared columns, takes a, b and c from test3 and only k1 from test1.
			icmosmosequence.addMos(new AddForeignKey("fk2", 0 , 1, 1 , 0 , "test1","test3",new Vector<String>(Arrays.asList("a","b")),new Vector<String>(Arrays.asList("a","b")), false, true, false));
			inputSQL = new SQL("SELECT t.k1,t.a,t.b,t.c FROM test1 t;");
			refRewriting = "SELECT x1.k1, x0.a, x0.b, x0.c\nFROM testschema.test3 x0, testschema.test1 x1\nWHERE x0.c = x1.c and x0.b = x1.b and x0.a = x1.a";

			runRewriting(icmosmosequence,testschema,inputSQL,refRewriting);
			
			icmosmosequence = new ICMOSMOSequence();
			testschema = ICSchemaTest.init();
			icmosmosequence.addMos(new DropForeignKey( "test3fk1", 0 , 0, 0 , 1 , "test3"));
			// These are the same operations with the flags set to true, false, false. The expected
			// rewrite is a plain scan of test1, so only the flags separate this case from the join
			// above.
			icmosmosequence.addMos(new AddForeignKey("fk2", 0 , 1, 1 , 0 , "test1","test3",new Vector<String>(Arrays.asList("a","b")),new Vector<String>(Arrays.asList("a","b")), true, false, false));
			inputSQL = new SQL("SELECT t.k1,t.a,t.b,t.c FROM test1 t;");
			refRewriting = "SELECT x0.k1, x0.a, x0.b, x0.c\nFROM testschema.test1 x0";

			runRewriting(icmosmosequence,testschema,inputSQL,refRewriting);
			
			icmosmosequence = new ICMOSMOSequence();
			testschema = ICSchemaTest.init();
			// Dropping the primary key leaves the query unchanged apart from the schema
			// qualification and the x0 alias.
			icmosmosequence.addMos(new DropPrimaryKey("pk1",0,0,1,0,"test1"));
			inputSQL = new SQL("SELECT t.k1,t.a,t.b,t.c FROM test1 t;");
			refRewriting = "SELECT x0.k1, x0.a, x0.b, x0.c\nFROM testschema.test1 x0";

			runRewriting(icmosmosequence,testschema,inputSQL,refRewriting);
			
			

		} catch (Exception e1) {
			Assert.fail("An unexpected exception occured");
			e1.printStackTrace();
		}
	}
	
	/**
	 * Builds the schema history and the DED history from the same sequence and base schema,
	 * creates the engine from both, and rewrites inputSQL with (0, 0, 1, 0). Only the first query
	 * of the returned union is compared. The match must be exact, so the aliases, spacing,
	 * newlines and condition order in refRewriting must equal the toViewString output character
	 * for character.
	 */
	private void runRewriting(ICMOSMOSequence icmosmosequence, ICSchema testschema, SQL inputSQL, String refRewriting){
		ICPrimRewriteEngine pre=null;
		ICSchemaHistory icsh = icmosmosequence.generateICSchemaHistory(testschema,false);
		DEDSetHistory dsh = icmosmosequence.getAllDED(testschema,false);
		// If construction or rewrite throws, the exception is only printed and the variable stays
		// null. The dereference that follows then throws NullPointerException, which the caller's
		// catch turns into Assert.fail.
		try {
			pre = new ICPrimRewriteEngine(icsh,dsh);
		} catch (ErrorRewritingException e1) {
			e1.printStackTrace();
		}
		SQLUnion sqlUnion=null;
		try {
			sqlUnion = pre.rewrite(inputSQL,0,0,1,0);
		} catch (ErrorRewritingException e) {
			e.printStackTrace();
		}
		SQL res = sqlUnion.sqls.firstElement();
		if(! res.toViewString(
				"testschema").equals(refRewriting)){
			// On a mismatch, the whole union is printed to standard error, not just the first
			// query that was compared.
			System.err.println(new StringBuilder("WRONG REWRITTEN QUERY:\n").append(sqlUnion.toViewString("testschema")).toString());
			Assert.fail("Some of the tables we were expecting in the written query are missing");
		}
		else {
			System.out.println("Test Ok: query rewritten correctly");
			System.out.println(new StringBuilder("REWRITTEN QUERY:\n").append(sqlUnion.toViewString("testschema")).toString());
		}
	}
	
	/**
	 * Runs the drop-then-add foreign key case inline on the testschema field and expects the same
	 * join rewrite as the fourth case above. A mismatch prints to standard output here rather than
	 * standard error.
	 */
	private void addRemoveFK(){
		testschema = ICSchemaTest.init();
		ICMOSMOSequence icmosmosequence = new ICMOSMOSequence();
		try {
			icmosmosequence.addMos(new DropForeignKey("test3fk1", 0, 0, 0, 1, "test3"));
			icmosmosequence.addMos(new AddForeignKey("fk2", 0, 1, 1, 0, "test1", "test3", new Vector<String>(Arrays.asList("a","b")),new Vector<String>(Arrays.asList("a","b")), false, true, false));
		
		} catch (Exception e1) {
			// If adding an operation fails, the error is printed and the method continues with
			// whatever operations were added before the failure.
			e1.printStackTrace();
		}
		
		ICSchemaHistory icsh = icmosmosequence.generateICSchemaHistory(testschema,false);
		DEDSetHistory dsh = icmosmosequence.getAllDED(testschema,false);
		ICPrimRewriteEngine pre=null;
		try {
			pre = new ICPrimRewriteEngine(icsh,dsh);
		} catch (ErrorRewritingException e1) {
			e1.printStackTrace();
		}

		SQL inputSQL = new SQL("SELECT t.k1,t.a,t.b,t.c FROM test1 t;");
		SQLUnion sqlUnion=null;
		try {
			sqlUnion = pre.rewrite(inputSQL,0,0,1,0);
		} catch (ErrorRewritingException e) {
			e.printStackTrace();
		}

		SQL res = sqlUnion.sqls.firstElement();
		if(! res.toViewString(
				"testschema").equals("SELECT x1.k1, x0.a, x0.b, x0.c\nFROM testschema.test3 x0, testschema.test1 x1\nWHERE x0.c = x1.c and x0.b = x1.b and x0.a = x1.a")){
			System.out.println(new StringBuilder("REWRITTEN QUERY:\n").append(sqlUnion.toViewString("testschema")).toString());
			Assert.fail("Some of the tables we were expecting in the written query are missing");
		}
		
		System.out.println("Test Ok: query rewritten correctly");
		
	}

	@Test
	public final void testICMOSMOSequence(){
		testschema = ICSchemaTest.init();
		ICMOSMOSequence icmosmosequence = new ICMOSMOSequence();
		try {
			// The rename comes first, so every later operation refers to the table as "renamed".
			icmosmosequence.addMos(SMOFactory.createSMOFromString("RENAME TABLE test1 INTO renamed;"));
			// Each operation's first integer pair equals the second pair of the operation before
			// it: (0,1)→(0,2), then (0,2)→(0,3), and so on, until the last one ends at (1,0).
			icmosmosequence.addMos(new DropPrimaryKey("pk1",0,1,0,2,"renamed"));
			icmosmosequence.addMos(new AddPrimaryKey("pk2",0,2,0,3,"renamed",new Vector<String>(Arrays.asList("c")),true, false, false));
			icmosmosequence.addMos(new AddForeignKey("fk2",0,3,0,4,"renamed", "test3", new Vector<String>(Arrays.asList("a","b")),new Vector<String>(Arrays.asList("a","b")), false, true, false));

			icmosmosequence.addMos(new AddValueConstraint("vc3", 0, 4, 0, 5, "renamed", "a > 0", false, false, true));
			icmosmosequence.addMos(new DropValueConstraint("vc3", 0, 5, 0, 6, "renamed"));
			icmosmosequence.addMos(new DropForeignKey("fk2", 0, 6, 1, 0, "renamed"));
		} catch (SMOParsingErrorException e) {
			Assert.fail("The operation generated an exception, which were not supposed to be generated");
			e.printStackTrace();
		} catch (AddForeignKeyException e) {
			Assert.fail("The operation generated an exception, which were not supposed to be generated");
			e.printStackTrace();
		} catch (AddValueConstraintException e) {
			Assert.fail("The operation generated an exception, which were not supposed to be generated");
			e.printStackTrace();
		} catch (AddPrimaryKeyException e) {
			Assert.fail("The operation generated an exception, which were not supposed to be generated");
			e.printStackTrace();
		}
		
		// The inverse is built from a clone of the schema as it was before any operation. The
		// checks below expect one inverse in the same position as each forward operation, not in
		// reverse order: a rename at index 0, pk1 re-added on columns k1 then k2 at 1, pk2 dropped
		// at 2, fk2 dropped at 3, vc3 dropped at 4, a value constraint added at 5 and a foreign
		// key added at 6.
		ICMOSMOSequence inv = icmosmosequence.getICCandidateInverseSequence(testschema.clone());
		// Seven operations go into the sequence, so the inverse must also hold exactly seven.
		if(!(inv.getMos().size()==icmosmosequence.getMos().size())) Assert.fail("Something went wrong, the inversion succeeded but with unexpected outcome");
		if(!(inv.getMos().firstElement() instanceof RenameTableSMO)) Assert.fail("Something went wrong, the inversion succeeded but with unexpected outcome");
		if(!(inv.getMos().elementAt(1) instanceof AddPrimaryKey)) Assert.fail("Something went wrong, the inversion succeeded but with unexpected outcome");
		if(!((AddPrimaryKey)inv.getMos().elementAt(1)).id.equals("pk1")) Assert.fail("Something went wrong, the inversion succeeded but with unexpected outcome");
		if(!((AddPrimaryKey)inv.getMos().elementAt(1)).getTableName().equals("renamed")) Assert.fail("Something went wrong, the inversion succeeded but with unexpected outcome");
		if(!((AddPrimaryKey)inv.getMos().elementAt(1)).getColumns().firstElement().equals("k1")) Assert.fail("Something went wrong, the inversion succeeded but with unexpected outcome");
		if(!((AddPrimaryKey)inv.getMos().elementAt(1)).getColumns().elementAt(1).equals("k2")) Assert.fail("Something went wrong, the inversion succeeded but with unexpected outcome");
		if(!(inv.getMos().elementAt(2) instanceof DropPrimaryKey)) Assert.fail("Something went wrong, the inversion succeeded but with unexpected outcome");
		if(!((DropPrimaryKey)inv.getMos().elementAt(2)).id.equals("pk2")) Assert.fail("Something went wrong, the inversion succeeded but with unexpected outcome");
		if(!((DropPrimaryKey)inv.getMos().elementAt(2)).getTableName().equals("renamed")) Assert.fail("Something went wrong, the inversion succeeded but with unexpected outcome");
		if(!(inv.getMos().elementAt(3) instanceof DropForeignKey)) Assert.fail("Something went wrong, the inversion succeeded but with unexpected outcome");
		if(!((DropForeignKey)inv.getMos().elementAt(3)).id.equals("fk2")) Assert.fail("Something went wrong, the inversion succeeded but with unexpected outcome");
		if(!((DropForeignKey)inv.getMos().elementAt(3)).getTableName().equals("renamed")) Assert.fail("Something went wrong, the inversion succeeded but with unexpected outcome");
		if(!(inv.getMos().elementAt(4) instanceof DropValueConstraint)) Assert.fail("Something went wrong, the inversion succeeded but with unexpected outcome");
		if(!((DropValueConstraint)inv.getMos().elementAt(4)).id.equals("vc3")) Assert.fail("Something went wrong, the inversion succeeded but with unexpected outcome");
		if(!((DropValueConstraint)inv.getMos().elementAt(4)).getTableName().equals("renamed")) Assert.fail("Something went wrong, the inversion succeeded but with unexpected outcome");
		if(!(inv.getMos().elementAt(5) instanceof AddValueConstraint)) Assert.fail("Something went wrong, the inversion succeeded but with unexpected outcome");
		if(!(inv.getMos().elementAt(6) instanceof AddForeignKey)) Assert.fail("Something went wrong, the inversion succeeded but with unexpected outcome");


		
	}
}
