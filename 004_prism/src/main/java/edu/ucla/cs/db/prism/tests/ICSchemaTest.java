/*
 * Exercises ICSchema's schema modification operations (SMOs) on a fixed five-table schema with
 * primary keys and foreign keys. Each SMO is parsed from a text string by SMOFactory and applied
 * with applySMO. Each case then checks either that the expected exception was thrown or that
 * tables, columns, primary keys and foreign keys were updated. Most cases reassign the shared
 * schema field from init() first, so earlier mutations don't leak in; the private helpers then add
 * foreign keys or value constraints to that field. Expected-failure cases call fail() right after
 * applySMO, and its AssertionError is an Error that catch (Exception e) never intercepts.
 */
package edu.ucla.cs.db.prism.tests;

import static org.junit.Assert.fail;

import edu.ucla.cs.db.prism.backend.schema.exception.ColumnExistsException;
import edu.ucla.cs.db.prism.backend.schema.exception.ColumnNotInTableException;
import edu.ucla.cs.db.prism.backend.schema.exception.IllegalAddColumnArgumentException;
import edu.ucla.cs.db.prism.backend.schema.exception.SameColumnNameException;
import edu.ucla.cs.db.prism.backend.schema.exception.TableConstrainedException;
import edu.ucla.cs.db.prism.backend.schema.exception.TableExistsException;
import edu.ucla.cs.db.prism.backend.schema.exception.TableHasNoColumns;
import edu.ucla.cs.db.prism.backend.schema.exception.TableNotInSchemaException;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.ForeignKey;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.ICSchema;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.ICTable;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.PrimaryKey;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.ValueConstraint;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.exceptions.ColumnIsConstrainedException;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.exceptions.InboundForeignKeyOnMergeException;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.exceptions.InboundForeignKeyOnPartitionException;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.exceptions.IntegrityConstraintsExistsException;
import edu.ucla.cs.db.prism.backend.smo.exception.NoForeignKeysDefinedException;
import edu.ucla.cs.db.prism.backend.smo.exception.NoKeyInCommonInfPresException;
import edu.ucla.cs.db.prism.backend.smo.exception.NoPrimaryKeysDefinedException;
import edu.ucla.cs.db.prism.backend.smo.exception.noColumnsMatchInfPres;
import edu.ucla.cs.db.prism.backend.smo.exception.noCommonColumnInfPres;
import edu.ucla.cs.db.prism.backend.smo.exception.notInfPresException;
import edu.ucla.cs.db.prism.backend.smo.util.SMOFactory;
import edu.ucla.cs.db.prism.backend.smo.util.SMOTypeUnknownException;

import java.util.Vector;

import org.junit.Test;

public class ICSchemaTest {
	
	/**
	 * Shared by every test and every private helper. The helpers dereference it directly, so it
	 * must be assigned from init() before any helper runs, or they throw NullPointerException.
	 */
	ICSchema schema = null;
	/**
	 * When set to true, successful cases dump the whole schema after their checks; with false only
	 * the one-line status messages are printed.
	 */
	boolean verbose = false;
	
	
	/**
	 * Builds a new schema on every call, so a case can restore a known state after a previous SMO
	 * mutated it. test2, test3 and tabletojoin each hold a foreign key into test1, which makes
	 * test1 the hub that the drop, merge and partition cases must first disconnect. Each refused
	 * addConstraint is printed and construction continues, so a rejected constraint gives a schema
	 * without it rather than an error.
	 */
	public static ICSchema init()
	{
		
		ICSchema testschema = new ICSchema(0,0,"schema","","","","","0", null, null);
		
		// test1 has the composite primary key (k1,k2) and is the target of every foreign key
		// defined here. Its columns a and b are unconstrained, which the drop-column and
		// add-column cases rely on.
		ICTable test1 = new ICTable("test1");
		test1.addColumn("k1");test1.addColumn("k2");
		test1.addColumn("a");
		test1.addColumn("b");
		test1.addColumn("c");
		
		Vector<String> keys1 = new Vector<String>();
		keys1.add("k1");keys1.add("k2");
		try {
			test1.addConstraint(new PrimaryKey("pk1" , keys1));
		} catch (IntegrityConstraintsExistsException e2) {
			e2.printStackTrace();
		}
		
		// test2 has a single-column key k1 and no column k2, which is what makes the first
		// decompose case fail. Its foreign key pairs columns by position, fk1 with test1.k1 and
		// fk2 with test1.k2.
		ICTable test2 = new ICTable("test2");
		test2.addColumn("k1");
		test2.addColumn("a");
		test2.addColumn("b");
		test2.addColumn("c");
		test2.addColumn("fk1");test2.addColumn("fk2");
		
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
			 
			test2.addConstraint(new ForeignKey("test2fk1", foreignkey2 , "test1", ref2));
		} catch (IntegrityConstraintsExistsException e1) {
			
			e1.printStackTrace();
		}
		
		// test3 has no primary key. Its foreign key on c makes test1.c a foreign-key target, which
		// is why dropping c from test1 is expected to be refused.
		ICTable test3 = new ICTable("test3");
		test3.addColumn("a");
		test3.addColumn("b");
		test3.addColumn("c");
		
		Vector<String> foreignkey3 = new Vector<String>();
		foreignkey3.add("c");
		Vector<String> ref3 = new Vector<String>();
		ref3.add("c");
		try {
			test3.addConstraint(new ForeignKey("test3fk1", foreignkey3, "test1", ref3));
		} catch (IntegrityConstraintsExistsException e) {
			e.printStackTrace();

		}
		
		
		// tabletojoin is keyed on (fk1,fk2) and also refers to test1(k1,k2) through those columns.
		// Once initjoinFK adds test1(k1,k2) to tabletojoin(fk1,fk2), the two tables reference each
		// other, the shape the join cases need.
		ICTable tabletojoin = new ICTable("tabletojoin");
		
		
		tabletojoin.addColumn("d");
		tabletojoin.addColumn("e");
		tabletojoin.addColumn("f");
		tabletojoin.addColumn("fk1");
		tabletojoin.addColumn("fk2");
		
		Vector<String> tabletojoinkeys2 = new Vector<String>();
		tabletojoinkeys2.add("fk1");
		tabletojoinkeys2.add("fk2");
		try {
			tabletojoin.addConstraint(new PrimaryKey("pkttj",tabletojoinkeys2));
		} catch (IntegrityConstraintsExistsException e2) {
			e2.printStackTrace();
		}
		
		Vector<String> foreignkeytojoin2 = new Vector<String>();
		foreignkeytojoin2.add("fk1");foreignkeytojoin2.add("fk2");
		Vector<String> reftojoin2 = new Vector<String>();
		reftojoin2.add("k1");reftojoin2.add("k2");
		try {
			 
			// Built from the same column lists as test2's foreign key, fk1,fk2 referring to
			// test1's k1,k2, which are also tabletojoin's own column names.
			tabletojoin.addConstraint(new ForeignKey("tabletojoinfk1", foreignkey2 , "test1", ref2));
		} catch (IntegrityConstraintsExistsException e1) {
			
			e1.printStackTrace();
		}
		
		// tabletomerge has the same five columns and the same (k1,k2) key as test1 but no foreign
		// keys, so the two tables line up column for column when merged.
		ICTable tabletomerge = new ICTable("tabletomerge");
		
		
		tabletomerge.addColumn("k1");
		tabletomerge.addColumn("k2");
		tabletomerge.addColumn("a");
		tabletomerge.addColumn("b");
		tabletomerge.addColumn("c");
		
		Vector<String> tabletomergefkeys2 = new Vector<String>();
		tabletomergefkeys2.add("k1");tabletomergefkeys2.add("k2");
		try {
			tabletomerge.addConstraint(new PrimaryKey("pkttm",tabletomergefkeys2));
		} catch (IntegrityConstraintsExistsException e2) {
			e2.printStackTrace();
		}
		
		// Foreign keys name their target by the string "test1", so adding tables in this order
		// does not affect how the references are stored.
		testschema.addTable(test1);
		testschema.addTable(test2);
		testschema.addTable(test3);
		testschema.addTable(tabletojoin);
		testschema.addTable(tabletomerge);
		
		return testschema;
	}
	
	/**
	 * Gives test1 and tabletomerge value constraints with non-overlapping ranges, selected by i
	 * from 0 to 3; any other i adds nothing. Example for i=1: test1 needs k2>5 and tabletomerge
	 * k2<3, so k2=6 fits only test1 and k2=4 fits neither. The constraint names vct1 and vcttm are
	 * the same in every case, so calling this twice on one schema can raise
	 * IntegrityConstraintsExistsException.
	 */
	private void setMergeValueConstraints(int i) throws IntegrityConstraintsExistsException
	{
		if (i==0)
		{
			this.schema.getTable("test1").addConstraint(new ValueConstraint("vct1","test1","k1", ">","0"));
			this.schema.getTable("tabletomerge").addConstraint(new ValueConstraint("vcttm","tabletomerge","k1", "<","0"));
		}
		
		if (i==1)
		{
			this.schema.getTable("test1").addConstraint(new ValueConstraint("vct1","test1","k2", ">","5"));
			this.schema.getTable("tabletomerge").addConstraint(new ValueConstraint("vcttm","tabletomerge","k2", "<","3"));
		}
		
		if (i==2)
		{
			this.schema.getTable("test1").addConstraint(new ValueConstraint("vct1","test1","k1", "=","0"));
			this.schema.getTable("tabletomerge").addConstraint(new ValueConstraint("vcttm","tabletomerge", "k1","=","1"));
		}
		
		if (i==3)
		{
			this.schema.getTable("test1").addConstraint(new ValueConstraint("vct1","test1","k1", "<","0"));
			this.schema.getTable("tabletomerge").addConstraint(new ValueConstraint("vcttm","tabletomerge", "k1",">=","0"));
		}
		
	}
	
	/**
	 * Adds to both test1 and tabletomerge the same outbound foreign key, (k1,k2) referring to
	 * test2(fk1,fk2). With both inputs carrying it, the final merge case can check that the merged
	 * table keeps k1 and k2 as foreign-key sources. Both keys are built from the same vector
	 * objects.
	 */
	private void initMergeOutboungGoodFK()
	{
		Vector<String> foreignkey2 = new Vector<String>();
		foreignkey2.add("k1");foreignkey2.add("k2");
		Vector<String> foreignkey3 = new Vector<String>();
		Vector<String> ref2 = new Vector<String>();
		ref2.add("fk1");ref2.add("fk2");
		try {
			this.schema.getTable("test1").addConstraint(new ForeignKey("test1fk1", foreignkey2 , "test2", ref2));
			this.schema.getTable("tabletomerge").addConstraint(new ForeignKey("tabletomergefk1", foreignkey2 , "test2", ref2));
		} catch (IntegrityConstraintsExistsException e1) {
			
			e1.printStackTrace();
		}
	}
	
	/**
	 * Adds a foreign key from test1(k1,k2) to tabletojoin(fk1,fk2), which is tabletojoin's primary
	 * key. It is reused as the outbound key the partition success case expects each part to keep.
	 */
	private void initjoinFK()
	{
		Vector<String> foreignkey2 = new Vector<String>();
		foreignkey2.add("k1");foreignkey2.add("k2");
		Vector<String> ref2 = new Vector<String>();
		ref2.add("fk1");ref2.add("fk2");
		try {
			this.schema.getTable("test1").addConstraint(new ForeignKey("test2fk1", foreignkey2 , "tabletojoin", ref2));
		} catch (IntegrityConstraintsExistsException e1) {
			
			e1.printStackTrace();
		}		
	
	}
	
	
	/**
	 * Only checks that a NOP SMO built by type name goes through applyNopSMO without error. An
	 * unknown type name is printed rather than failed.
	 */
	@Test 
	public void testApplyNopSMO()
	{
		this.schema = init();
		
		try {
			this.schema.applyNopSMO(SMOFactory.createSMO("NOP"));
		} catch (SMOTypeUnknownException e) {
			
			e.printStackTrace();
		}
		
	}

	/**
	 * Runs four drop-column cases, each on a fresh schema. In the first three the generic handler
	 * only prints, so an unexpected exception type there lets the test go on to the next case.
	 */
	@Test 
	public void testApplyDropColumnSMO()
	{
		this.schema = init();
		try {
			// randomname is not a column of test1, so ColumnNotInTableException is expected before
			// anything is removed.
			this.schema.applySMO(SMOFactory.createSMOFromString("DROP COLUMN randomname FROM test1"));
			 
				fail("column should have not be removed because doesn't exist");
			
		} catch (ColumnNotInTableException c)
		{
			System.out.println("Test OK: randomanme doesn't exist");
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		
		this.schema = init();
		try {
			// k1 belongs to test1's primary key (k1,k2), so the drop is expected to raise
			// ColumnIsConstrainedException.
			this.schema.applySMO(SMOFactory.createSMOFromString("DROP COLUMN k1 FROM test1"));
			 
				fail("column should have not be removed because is key");
			
		} catch (ColumnIsConstrainedException c)
		{
			System.out.println("Test OK: k1 is constrained and should not be removed");
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		
		this.schema = init();
		try {
			// c carries no key in test1 itself but is referenced by test3's foreign key, so this
			// case checks that being a foreign-key target also blocks the drop.
			this.schema.applySMO(SMOFactory.createSMOFromString("DROP COLUMN c FROM test1"));
			 
				fail("column should have not be removed because is target of foreign key");
			
		} catch (ColumnIsConstrainedException c)
		{
			System.out.println("Test OK: k1 is constrained and should not be removed");
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		
		this.schema = init();
		try {
			// a appears in no key and no foreign key, so the drop must succeed and getColumnByName
			// must then return null.
			this.schema.applySMO(SMOFactory.createSMOFromString("DROP COLUMN a FROM test1"));
			 
			if (this.schema.getTable("test1").getColumnByName("a")!=null)
				fail("Column not removed while it should have");
			
		} catch (Exception e) {
			// Dumps the schema state at the moment of failure to stderr before the assertion stops
			// the test.
			System.err.println(this.schema.toString());
			e.printStackTrace();fail("Something went wrong when removing column, it should have been removed nicely");
		}
	}

         
	/**
	 * Covers a duplicate table name, a valid create, a duplicated column and a missing column
	 * list, each against a fresh schema.
	 */
	@Test 
	public void testApplyCreateTableSMO()
	{
		this.schema = init();
		try {
			// test1 already exists, so TableExistsException must be raised.
			this.schema.applySMO(SMOFactory.createSMOFromString("CREATE TABLE test1(c,d,e)"));
			 
				fail("Table test1 should not be added since already exist");
			
		} catch(TableExistsException t)
		{
			System.out.println("Test OK: the table test1 already exists and cannot be added");
		} 
		catch (Exception e) {
			
			e.printStackTrace();fail("Something went wrong when trying to create the table");	
		}
		
		this.schema = init();
		try {
			// test4 is new and has three distinct columns, so after applySMO getTable("test4")
			// must be non-null.
			this.schema.applySMO(SMOFactory.createSMOFromString("CREATE TABLE test4(c,d,e)"));
			
			if (this.schema.getTable("test4")==null)
			{
				fail("Table test4 not added!");
			}
			else
				System.out.println("Test OK: the table test4 added already exists and cannot be added");
			
		} catch (Exception e) {e.printStackTrace();
			fail("Something unexpected went wrong when trying to create the table"); 
			}
		
		this.schema = init();
		try {
			// The column list repeats c, so ColumnExistsException is expected. The null check
			// after it covers a run where no exception is thrown but the table is still added.
			this.schema.applySMO(SMOFactory.createSMOFromString("CREATE TABLE test4(c,c,e)"));
			
			if (this.schema.getTable("test4")!=null)
				fail("Table test4 added while it should have failed!");
			
		} catch (ColumnExistsException c)
		{
			System.out.println("Test OK: the table test4 has duplicated columns and should not be added");
		} 
		catch (Exception e) { e.printStackTrace(); fail("Something unexpected went wrong when trying to create the table");}
		
		this.schema = init();
		try {
			// There is no column list at all, so TableHasNoColumns is expected instead of an empty
			// table.
			this.schema.applySMO(SMOFactory.createSMOFromString("CREATE TABLE test4"));
			
			if (this.schema.getTable("test4")!=null)
				fail("Table test4 added while it should have failed!");
		
		} 
		catch (TableHasNoColumns c)
		{
			System.out.println("Test OK: the table test4 has no columns and should not be added");
		}
		catch (Exception e) { e.printStackTrace(); fail("Something unexpected went wrong when trying to create the table");}
	
		
	}
	
	/**
	 * Compares a table that is a foreign-key target with one that no foreign key points to.
	 */
	@Test 
	public void testApplyDropTableSMO()
	{
		this.schema = init();
		try {
			// test1 is referenced by test2, test3 and tabletojoin, so TableConstrainedException is
			// the expected result. If no exception is thrown, the case still fails when test1 has
			// vanished.
			this.schema.applySMO(SMOFactory.createSMOFromString("DROP TABLE test1"));
			
			if (this.schema.getTable("test1")==null)
				fail("Table removed while it should have not");
		} 
		catch (TableConstrainedException t){System.out.println("Test OK: the table test1 is target of FK therefore is not removed");}
		catch (Exception e) { e.printStackTrace(); fail("Something went wrong when trying to remove table");	}
		this.schema = init();
		try {
			// No table in init refers to test2, so the drop must succeed, and
			// TableConstrainedException here counts as a wrong answer.
			this.schema.applySMO(SMOFactory.createSMOFromString("DROP TABLE test2"));
			
			if (this.schema.getTable("test2")==null)
			{
				System.out.println("Test OK: the table test2 has been removed");
			}
			else fail("Table test2 not removed while it should have");
		} 
		catch (TableConstrainedException t){fail("The table is not constrained, while the system says it is.");}
		catch (Exception e) { e.printStackTrace(); fail("Something went wrong when trying to remove table");	}
		
	}
	
	/**
	 * Checks a missing table, an existing column, a function over an unknown column and a function
	 * over existing columns.
	 */
	@Test 
	public void testApplyAddColumnSMO()
	{
		this.schema = init();
		try {
			// test7 is not in the schema, so TableNotInSchemaException must be raised.
			this.schema.applySMO(SMOFactory.createSMOFromString("ADD COLUMN c INTO test7"));
			 
				fail("Column c added to non existing table test7 while it should have failed");
		
		} 
		catch (TableNotInSchemaException t){System.out.println("Test OK: the table test7 doesn't exists");}
		catch (Exception e) { e.printStackTrace(); fail("Something went wrong when trying to add column");	}
		this.schema = init();
		try {
			// test1 already has c, so adding it again must raise ColumnExistsException.
			this.schema.applySMO(SMOFactory.createSMOFromString("ADD COLUMN c INTO test1"));
			 
				fail("Existing column c added to table test1. It should have failed");
			 
		} 
		catch (ColumnExistsException t){System.out.println("Test OK: the table test1 already has a column c");}
		catch (Exception e) { e.printStackTrace(); fail("Something went wrong when trying to add column");	}
		this.schema = init();
		
		try {
			// The derived column d takes its argument from g, which test1 lacks, so
			// IllegalAddColumnArgumentException is expected.
			this.schema.applySMO(SMOFactory.createSMOFromString("ADD COLUMN d AS funct(g) INTO test1"));
			 
				fail("Improper function accepted. It should have failed");
			 
		} 
		catch (IllegalAddColumnArgumentException t){System.out.println("Test OK: the table test1 does not have  g column used as argument by the SMO");}
		catch (Exception e) { e.printStackTrace(); fail("Something went wrong when trying to add column");	}
		
		this.schema = init();
		try {
			// b and c both exist in test1, so d must be added and be visible through
			// getColumnByName.
			this.schema.applySMO(SMOFactory.createSMOFromString("ADD COLUMN d AS funct(b,c) INTO test1"));
			 
			if (this.schema.getTable("test1").getColumnByName("d")==null)
			{
				fail("Column should have been added");
			 	
			}
			}
		catch (Exception e) { e.printStackTrace(); fail("Something went wrong when trying to add column");	}
		
		
	}
	
	/**
	 * Besides name clashes and missing sources, the valid case checks that inbound foreign keys
	 * are re-pointed to the new table name.
	 */
	@Test 
	public void testApplyRenameTableSMO()
	{
		this.schema = init();
		try {
			// The target name test2 is taken, so TableExistsException is expected.
			this.schema.applySMO(SMOFactory.createSMOFromString("RENAME TABLE test1 INTO test2"));
			
			
				fail("Error, we are trying to make an illegal rename, this should have generated exception.");
			
		} catch (TableExistsException c)
		{
			System.out.println("Test OK: the rename was illegal and generated the correct exception");
		} 
		catch (Exception e) { e.printStackTrace(); fail("Something unexpected went wrong when trying to create the table");}
		
		this.schema = init();
		try {
			// The source test4 does not exist in init's schema, so TableNotInSchemaException is
			// expected.
			this.schema.applySMO(SMOFactory.createSMOFromString("RENAME TABLE test4 INTO test5"));
			
			
				fail("Error, we are trying to make an illegal rename, this should have generated exception.");
			
		} catch (TableNotInSchemaException c)
		{
			System.out.println("Test OK: the rename was illegal and generated the correct exception");
		} 
		catch (Exception e) { e.printStackTrace(); fail("Something unexpected went wrong when trying to create the table");}
	
		
		this.schema = init();
		try {
			// After renaming test1 to test4, test1 must be gone and test4 present before the
			// foreign keys are inspected.
			this.schema.applySMO(SMOFactory.createSMOFromString("RENAME TABLE test1 INTO test4"));
			
			
			if (this.schema.getTable("test1")==null && this.schema.getTable("test4")!=null)
			{
			// The test treats a null result as no foreign key to that table: test2's key must now
			// point to test4, and nothing may still point to test1.
			Vector<ForeignKey> ex = this.schema.getTable("test2").getForeignKeyTargetting("test4");
			if (ex==null)
			{
				fail ("Error, fix of foreign key after rename did not succeed.");
			}
			ex = this.schema.getTable("test2").getForeignKeyTargetting("test1");
			if (!(ex==null) )
			{
				fail ("Error, fix of foreign key after rename did not succeed.");
			}
			 
			}
			else fail ("Error, correct rename did not succeed.");
		} catch (TableNotInSchemaException c)
		{
			fail("Error, correct rename did not succeed.");
		} 
		catch (Exception e) { e.printStackTrace(); fail("Something unexpected went wrong when trying to create the table");}
	
	}	
	
	/**
	 * Covers a missing column, a missing table, a clashing new name and a valid rename that must
	 * carry through to keys.
	 */
	@Test 
	public void testApplyRenameColumnSMO()
	{
		this.schema = init();
		try {
			// k3 is not a column of test1, so ColumnNotInTableException is expected.
			this.schema.applySMO(SMOFactory.createSMOFromString("RENAME COLUMN k3 IN  test1 TO k4"));
			
			
				fail("Error, we are trying to make an illegal rename, this should have generated exception.");
			
		} catch (ColumnNotInTableException c)
		{
			System.out.println("Test OK: the rename was illegal and generated the correct exception");
		} 
		catch (Exception e) { e.printStackTrace(); fail("Something unexpected went wrong when trying to create the table");}
		
		this.schema = init();
		try {
			// test5 is not in the schema, so TableNotInSchemaException is expected before the
			// column is looked up.
			this.schema.applySMO(SMOFactory.createSMOFromString("RENAME COLUMN k1 IN  test5 TO k2"));
			
			
				fail("Error, we are trying to make an illegal rename, this should have generated exception.");
			
		} catch (TableNotInSchemaException c)
		{
			System.out.println("Test OK: the rename was illegal and generated the correct exception");
		} 
		catch (Exception e) { e.printStackTrace(); fail("Something unexpected went wrong when trying to create the table");}
		
		this.schema = init();
		try {
			// k2 already exists in test1, so renaming k1 to k2 must raise ColumnExistsException.
			this.schema.applySMO(SMOFactory.createSMOFromString("RENAME COLUMN k1 IN  test1 TO k2"));
			
			
				fail("Error, we are trying to make an illegal rename, this should have generated exception.");
			
		} catch (ColumnExistsException c)
		{
			System.out.println("Test OK: the rename was illegal and generated the correct exception");
		} 
		catch (Exception e) { e.printStackTrace(); fail("Something unexpected went wrong when trying to create the table");}
		
		
		this.schema = init();
		try {
			// Renaming k1 to the free name k3 must replace the column itself, then its place in
			// the primary key, then its use in other tables' foreign keys.
			this.schema.applySMO(SMOFactory.createSMOFromString("RENAME COLUMN k1 IN  test1 TO k3"));
			
			
			  if (this.schema.getTable("test1").getColumnByName("k3")==null ||
	 this.schema.getTable("test1").getColumnByName("k1")!=null)
				{
					fail("The column has not been renamed correctly, column name not changed");
				}
			  
			  // The primary key must now list k3, and the next check makes sure k1 is no longer
			  // listed.
			  if (this.schema.getTable("test1").isInPrimaryKey("k3")==false)
			  {
				  fail("The column has not been renamed correctly, primary key not changed");
			  }
			  
			  if (this.schema.getTable("test1").isInPrimaryKey("k1")==true)
			  {
				  fail("The column has not been renamed correctly, primary key not changed");
			  }
				Vector<ForeignKey> fk = this.schema.getTable("test2").getForeignKeyTargetting("test1");
				
				
				// test2's foreign key was built with targets (k1,k2), so index 0 is the slot that
				// held k1 and must now read k3. Only one foreign key from test2 targets test1,
				// hence element 0.
				if (!fk.elementAt(0).getTargetColumns().elementAt(0).equals("k3"))
				{
					fail("The column has not been renamed correctly, external foreign key not changed");
				}
				System.out.println("Test OK: rename column suceeded");
				if (this.verbose) System.out.println("\n"+this.schema);
		} 
		catch (Exception e) { e.printStackTrace(); fail("Something unexpected went wrong when trying to create the table");}
		
		
	}

	
	/**
	 * Covers an existing target, a missing source, a copy that is then altered, and an untouched
	 * copy.
	 */
	@Test 
	public void testApplyCopyTableSMO()
	{
		this.schema = init();
		try {
			// test2 already exists, so copying into it must raise TableExistsException.
			this.schema.applySMO(SMOFactory.createSMOFromString("COPY TABLE test1 INTO test2"));
			
			
				fail("Error, we are trying to make an illegal copy, this should have generated exception.");
			
		} catch (TableExistsException c)
		{
			System.out.println("Test OK: the copy was illegal and generated the correct exception");
		} 
		catch (Exception e) { e.printStackTrace(); fail("Something unexpected went wrong when trying to create the table");}
	
		this.schema = init();
		try {
			// test4 does not exist in the schema, so TableNotInSchemaException is expected.
			this.schema.applySMO(SMOFactory.createSMOFromString("COPY TABLE test4 INTO test5"));
			
			
				fail("Error, we are trying to make an illegal copy, this should have generated exception.");
			
		} catch (TableNotInSchemaException c)
		{
			System.out.println("Test OK: the copy was illegal and generated the correct exception");
		} 
		catch (Exception e) { e.printStackTrace(); fail("Something unexpected went wrong when trying to create the table");}
	
		this.schema = init();
		try {
			// The copy must leave both test1 and test4 in the schema; the original is then altered
			// so the comparison below should report a difference.
			this.schema.applySMO(SMOFactory.createSMOFromString("COPY TABLE test1 INTO test4"));
			
			
			if (!(this.schema.getTable("test1")==null || this.schema.getTable("test4")==null))
			{
				// an extra constraint on the original must make the two tables differ
				this.schema.getTable("test1").addConstraint(new ForeignKey("fk4", null, "test1",null));
				// The case passes when either the signatures or the constraint sets differ; it
				// fails only if both comparisons still say the tables are equal.
				if (((this.schema.getTable("test1").hasSameSignature(this.schema.getTable("test4")))&&(this.schema.getTable("test1").hasSameConstraints(this.schema.getTable("test4")))))
			{
				fail("The copied table differs from the original one");
			}
			else
				System.out.println("Test OK: the system correctly spotted differences between tables, introduced as a hack");
			
			}
			else fail("Error, something did not work during copy, tables are missing.");
		} catch (Exception e) { e.printStackTrace(); fail("Something unexpected went wrong when trying to create the table");}
		
		this.schema = init();
		try {
			// A fresh copy with no alteration must match the original in both signature and
			// constraints.
			this.schema.applySMO(SMOFactory.createSMOFromString("COPY TABLE test1 INTO test4"));
			
			
			if (!(this.schema.getTable("test1")==null || this.schema.getTable("test4")==null))
			{
				// Both comparisons must succeed together, since a copy that lost a key or a
				// foreign key would still have the same columns.
				if ((this.schema.getTable("test1").hasSameSignature(this.schema.getTable("test4")))&&(this.schema.getTable("test1").hasSameConstraints(this.schema.getTable("test4"))))
			{
				System.out.println("Test OK: copy succeeded");
				if (this.verbose) System.out.println("\n"+this.schema);
			}
			else
				fail("The copied table differs from the original one");
			
			}
			else fail("Error, something did not work during copy, tables are missing.");
		} catch (Exception e) { e.printStackTrace(); fail("Something unexpected went wrong when trying to create the table");}
	}
	
	
	/**
	 * Checks each rejection rule with one invalid split of test1 or test2, then one valid split
	 * whose parts must reference each other.
	 */
	@Test 
	public void testApplyDecomposeTableSMO()
	{
		this.schema = init();
		try {
			// test2 has no column k2, so listing it in the output tables must raise
			// ColumnNotInTableException.
			this.schema.applySMO(SMOFactory.createSMOFromString("DECOMPOSE TABLE test2 INTO t1(k1,k2,a,b),t2(k1,k2,c)"));
			
			
				fail("Error, we are trying to make an illegal decompose, this should have generated exception.");
			
		} catch (ColumnNotInTableException c)
		{
			System.out.println("Test OK: the decompose failed correctly");
		} 
		catch (Exception e) { e.printStackTrace(); fail("Something unexpected went wrong when trying to create the table");}
		
		this.schema = init();
		try {
			// test5 does not exist, so TableNotInSchemaException is expected.
			this.schema.applySMO(SMOFactory.createSMOFromString("DECOMPOSE TABLE test5 INTO t1(k1,k2,a,b),t2(k1,k2,c)"));
			
			
				fail("Error, we are trying to make an illegal decompose, this should have generated exception.");
			
		} catch (TableNotInSchemaException c)
		{
			System.out.println("Test OK: the decompose failed correctly");
		} 
		catch (Exception e) { e.printStackTrace(); fail("Something unexpected went wrong when trying to create the table");}
		
		this.schema = init();
		try {
			// One output name, test2, is already taken, so TableExistsException is expected.
			this.schema.applySMO(SMOFactory.createSMOFromString("DECOMPOSE TABLE test1 INTO test2(k1,k2,a,b),t3(k1,k2,c)"));
			
			
				fail("Error, we are trying to make an illegal decompose, this should have generated exception.");
			
		} catch (TableExistsException c)
		{
			System.out.println("Test OK: the decompose failed correctly");
		} 
		catch (Exception e) { e.printStackTrace(); fail("Something unexpected went wrong when trying to create the table");}
		
		this.schema = init();
		try {
			// t2 and t3 share no column at all (c appears only in t3), so noCommonColumnInfPres is
			// expected.
			this.schema.applySMO(SMOFactory.createSMOFromString("DECOMPOSE TABLE test1 INTO t2(k1,k2,a,b),t3(c)"));
			
			
				fail("Error, we are trying to make an illegal decompose, this should have generated exception.");
			
		} catch (noCommonColumnInfPres c)
		{
			System.out.println("Test OK: the decompose failed correctly");
		} 
		catch (Exception e) { e.printStackTrace(); fail("Something unexpected went wrong when trying to create the table");}
		
		this.schema = init();
		try {
			// The parts share only k2, just half of test1's key (k1,k2), so
			// NoKeyInCommonInfPresException is expected.
			this.schema.applySMO(SMOFactory.createSMOFromString("DECOMPOSE TABLE test1 INTO t2(k1,k2,a,b),t3(k2,c)"));
			
			
				fail("Error, we are trying to make an illegal decompose, this should have generated exception.");
			
		} catch (NoKeyInCommonInfPresException c)
		{
			System.out.println("Test OK: the decompose failed correctly");
		} 
		catch (Exception e) { e.printStackTrace(); fail("Something unexpected went wrong when trying to create the table");}
		
		this.schema = init();
		try {
			// The union of the parts is k1,k2,a,c, leaving out test1's b, so noColumnsMatchInfPres
			// is expected.
			this.schema.applySMO(SMOFactory.createSMOFromString("DECOMPOSE TABLE test1 INTO t2(k1,k2,a),t3(k1,k2,c)"));
			
			
				fail("Error, we are trying to make an illegal decompose, this should have generated exception.");
			
		} catch (noColumnsMatchInfPres c)
		{
			System.out.println("Test OK: the decompose failed correctly");
		} 
		catch (Exception e) { e.printStackTrace(); fail("Something unexpected went wrong when trying to create the table");}
		
		this.schema = init();
		try {
			// The parts share the full key (k1,k2), and together they cover all five columns of
			// test1, so the split must succeed.
			this.schema.applySMO(SMOFactory.createSMOFromString("DECOMPOSE TABLE test1 INTO t1(k1,k2,a,b),t2(k1,k2,c)"));
			
			
			// The || short-circuits, so the foreign-key lookups run only when t1 and t2 exist and
			// test1 is gone. Each part must hold a foreign key to the other on (k1,k2) at both
			// ends. A null lookup result would throw at elementAt and end in the generic failure
			// handler.
			if ((this.schema.getTable("t1")==null || this.schema.getTable("t2")==null)
					|| this.schema.getTable("test1")!=null || !((this.schema.getTable("t1").getForeignKeyTargetting("t2").elementAt(0)).isSourceColumn("k1") &&
					(this.schema.getTable("t1").getForeignKeyTargetting("t2").elementAt(0)).isSourceColumn("k2") &&
					(this.schema.getTable("t1").getForeignKeyTargetting("t2").elementAt(0)).isTargetColumn("k1") &&
					(this.schema.getTable("t1").getForeignKeyTargetting("t2").elementAt(0)).isTargetColumn("k2") &&
					(this.schema.getTable("t2").getForeignKeyTargetting("t1").elementAt(0)).isSourceColumn("k1") &&
					(this.schema.getTable("t2").getForeignKeyTargetting("t1").elementAt(0)).isSourceColumn("k2") &&
					(this.schema.getTable("t2").getForeignKeyTargetting("t1").elementAt(0)).isTargetColumn("k1") && 
					(this.schema.getTable("t2").getForeignKeyTargetting("t1").elementAt(0)).isTargetColumn("k2")					
							))
									 
			{
				fail("Error, we are trying to make an illegal decompose, this should have generated exception.");
		} 
			else 
			
			{System.out.println("Test OK: the decompose has been applied correctly.");
			if (this.verbose)System.out.println("\n"+this.schema);}
			}
		
		 catch (Exception e) { e.printStackTrace(); fail("Something unexpected went wrong when trying to create the table");}
	}
	
	
	/**
	 * Covers a column-name clash, an existing target, missing foreign keys, a missing primary key
	 * and a valid join.
	 */
	@Test 
	public void testApplyJoinTableSMO()
	{
		this.schema = init();
		// The mutual foreign keys are set up so the only problem left is the extra column a, which
		// test1 also has, so SameColumnNameException is expected.
		initjoinFK();
		this.schema.getTable("tabletojoin").addColumn("a");
		try {
			this.schema.applySMO(SMOFactory.createSMOFromString("JOIN TABLE test1,tabletojoin INTO test4 "
					+ "WHERE test1.k1=tabletojoin.fk1 AND test1.k2=tabletojoin.fk2"));
			
			
				fail("Error, we are trying to make an illegal JOIN, this should have generated exception.");
			
		} catch (SameColumnNameException c)
		{
			System.out.println("Test OK: the JOIN failed correctly");
		} 
		catch (Exception e) { e.printStackTrace(); fail("Something unexpected went wrong when trying to create the table");}
		
		this.schema = init();
		initjoinFK();
		
		try {
			// test3 already exists, so TableExistsException is expected for the output name.
			this.schema.applySMO(SMOFactory.createSMOFromString("JOIN TABLE test1,tabletojoin INTO test3 "
					+ "WHERE test1.k1=test2.fk1 AND test1.k2=test2.fk2"));
			
			
				fail("Error, we are trying to make an illegal JOIN, this should have generated exception.");
			
		} catch (TableExistsException c)
		{
			System.out.println("Test OK: the JOIN failed correctly");
		} 
		catch (Exception e) { e.printStackTrace(); fail("Something unexpected went wrong when trying to create the table");}
		


		
		// Without initjoinFK, only tabletojoin's key into test1 exists, not one from test1 into
		// tabletojoin, and the join must raise NoForeignKeysDefinedException.
		this.schema = init();
		try {
			this.schema.applySMO(SMOFactory.createSMOFromString("JOIN TABLE test1,tabletojoin INTO joinedtable "
					+ "WHERE test1.k1=tabletojoin.fk1 AND test1.k2=tabletojoin.fk2"));
			
			
				fail("Error, we are trying to make an illegal JOIN, this should have generated exception.");
			
		} catch (NoForeignKeysDefinedException n)
		{
			System.out.println("Test OK: the JOIN failed correctly");
		} 
		catch (Exception e) { e.printStackTrace(); fail("Something unexpected went wrong when trying to create the table");}
		
		
		this.schema = init();
		initjoinFK();
		// With the foreign keys in place but test1's primary key removed,
		// NoPrimaryKeysDefinedException is expected.
		this.schema.getTable("test1").removePrimaryKey();
		try {
			this.schema.applySMO(SMOFactory.createSMOFromString("JOIN TABLE test1,tabletojoin INTO joinedtable "
					+ "WHERE test1.k1=tabletojoin.fk1 AND test1.k2=tabletojoin.fk2"));
			
			
				fail("Error, we are trying to make an illegal JOIN, this should have generated exception.");
			
		} catch (NoPrimaryKeysDefinedException n)
		{
			System.out.println("Test OK: the JOIN failed correctly");
		} 
		catch (Exception e) { e.printStackTrace(); fail("Something unexpected went wrong when trying to create the table");}
		
		
		// With both foreign keys and both primary keys present, the join must replace test1 and
		// tabletojoin with joinedtable.
		this.schema = init();
		initjoinFK();
		
		
		
		try {
			this.schema.applySMO(SMOFactory.createSMOFromString("JOIN TABLE test1,tabletojoin INTO joinedtable "
					+ "WHERE test1.k1=tabletojoin.fk1 AND test1.k2=tabletojoin.fk2"));
			
			
			if (this.schema.getTable("test1")!=null || this.schema.getTable("tabletojoin")!=null || this.schema.getTable("joinedtable")==null)
				fail("The JOIN was supposed to work properly, but some of the tables was not generated or some input table not removed.");
			// test2 used to refer to test1(k1,k2) through (fk1,fk2); that foreign key must now
			// target joinedtable with the same column pairs.
			if (!( this.schema.getTable("test2").getForeignKeyTargetting("joinedtable").elementAt(0).isSourceColumn("fk1") &&
					this.schema.getTable("test2").getForeignKeyTargetting("joinedtable").elementAt(0).isSourceColumn("fk2") &&
					this.schema.getTable("test2").getForeignKeyTargetting("joinedtable").elementAt(0).isTargetColumn("k1") &&
					this.schema.getTable("test2").getForeignKeyTargetting("joinedtable").elementAt(0).isTargetColumn("k2")))
			{
				fail("The JOIN was supposed to work properly, but the inbound fk where not fixed properly.");
			}
			
			
			// joinedtable's primary key must include k1 and k2, carried over from test1.
			if (!(this.schema.getTable("joinedtable").getPrimaryKey().isKey("k1") && this.schema.getTable("joinedtable").getPrimaryKey().isKey("k2")))
					{
				fail("The JOIN was supposed to work properlu, but the primary key was not adapted properly.");
				
					}
			
		 System.out.println("The JOIN has been applied correctly");
		 if (this.verbose)System.out.println("\n"+this.schema);
			
		} 
		catch (Exception e) { e.printStackTrace(); fail("Something unexpected went wrong when trying to create the table");}
		
		
		
	}
	
	/**
	 * Goes from a name clash, to a merge without value constraints, to inbound foreign keys, to
	 * the four disjoint-range setups and finally to a checked merge with outbound keys.
	 */
	@Test 
	public void testApplyMergeTableSMO()
	{
		this.schema = init();
	
		try {
			// test2 already exists, so TableExistsException is expected.
			this.schema.applySMO(SMOFactory.createSMOFromString("MERGE TABLE test1,tabletomerge INTO test2"));
			
			
				fail("Error, we are trying to make an illegal MERGE, this should have generated exception.");
			
		} catch (TableExistsException c)
		{
			System.out.println("Test OK: the MERGE failed correctly");
		} 
		catch (Exception e) { e.printStackTrace(); fail("Something unexpected went wrong when trying to create the table");}
	

		
		this.schema = init();
		try {
			// No value constraints separate test1 from tabletomerge yet, and notInfPresException
			// is expected.
			this.schema.applySMO(SMOFactory.createSMOFromString("MERGE TABLE test1,tabletomerge INTO test1"));
			fail("Error, we are trying to make an illegal MERGE, this should have generated exception.");
			
		} catch (notInfPresException c)
		{	
			System.out.println("Test OK: the MERGE failed correctly");
		} 
		catch (Exception e) { e.printStackTrace(); fail("Something unexpected went wrong when trying to create the table");}

		
		// The schema is not reset here, so the value constraints go onto the schema left by the
		// previous case.
		try {
			setMergeValueConstraints(0);
		} catch (IntegrityConstraintsExistsException e1) {
			fail("wrong value constraint added during setup");
			e1.printStackTrace();
		}
		
		try {
			// The ranges are now disjoint, but test2, test3 and tabletojoin still refer to test1,
			// so InboundForeignKeyOnMergeException is expected.
			this.schema.applySMO(SMOFactory.createSMOFromString("MERGE TABLE test1,tabletomerge INTO test5"));
			fail("Error, we are trying to make an illegal MERGE, this should have generated exception.");
			
		}  
		catch (InboundForeignKeyOnMergeException i)
		{
			System.out.println("Test OK: the MERGE failed correctly");
		}
		catch (Exception e) { e.printStackTrace(); fail("Something unexpected went wrong when trying to create the table");}

		
		
		// Each of the four disjoint-range setups from setMergeValueConstraints must merge without
		// error once the inbound keys are gone. Only the absence of an exception is checked here,
		// not the resulting tables.
		for(int i=0;i<=3;i++)
		{
			schema = init();
			
			try {
				setMergeValueConstraints(i);
				// Removes every foreign key that targets test1, the three that init created, so
				// the inbound-key rule no longer applies.
				this.schema.getTable("test2").removeForeignKeysByTarget("test1");
				this.schema.getTable("test3").removeForeignKeysByTarget("test1");
				this.schema.getTable("tabletojoin").removeForeignKeysByTarget("test1");
			} catch (IntegrityConstraintsExistsException e1) {
				fail("wrong value constraint added during setup");
				e1.printStackTrace();
			}
			
			try {
				this.schema.applySMO(SMOFactory.createSMOFromString("MERGE TABLE test1,tabletomerge INTO test5"));
				
			} 
			catch (Exception e) { e.printStackTrace(); fail("Something unexpected went wrong when trying to create the table");}
		
			
		}
		
		
		
		this.schema = init();
		
		try {
			setMergeValueConstraints(0);
			this.schema.getTable("test2").removeForeignKeysByTarget("test1");
			this.schema.getTable("test3").removeForeignKeysByTarget("test1");
			this.schema.getTable("tabletojoin").removeForeignKeysByTarget("test1");
		} catch (IntegrityConstraintsExistsException e1) {
			fail("wrong value constraint added during setup");
			e1.printStackTrace();
		}
		
		// Both inputs now carry the same outbound key into test2, which the merged table must
		// keep.
		initMergeOutboungGoodFK();
		
		try {
			this.schema.applySMO(SMOFactory.createSMOFromString("MERGE TABLE test1,tabletomerge INTO test5"));
			
			
			
			// test1 and tabletomerge must be gone and test5 present before keys are checked.
			if (this.schema.getTable("test1")!=null || this.schema.getTable("tabletomerge")!=null || this.schema.getTable("test5")==null)
			{
				fail("The MERGE succeeded, but the tables have not been added/removed correctly!");
			}
			if (this.schema.getTable("test5")!=null && !(this.schema.getTable("test5").isInPrimaryKey("k1")&&this.schema.getTable("test5").isInPrimaryKey("k2")))
			{
				fail("The MERGE succeeded, but the primary key has not been propagated correctly");
			}
			
			// k1 and k2 must still be foreign-key sources in test5, inherited from the outbound
			// key both inputs shared.
			if (this.schema.getTable("test5")!=null && !(this.schema.getTable("test5").isSourceofForeignKey("k1")&&this.schema.getTable("test5").isSourceofForeignKey("k2")))
			{
				fail("The MERGE succeeded, but the primary key has not been propagated correctly");
			}
			System.out.println("Test Ok: the MERGE has been applied correctly");
			if (this.verbose)System.out.println("\n"+this.schema);
			
		} 
		catch (Exception e) { e.printStackTrace(); fail("Something unexpected went wrong when trying to create the table");}
	
		
		
		
	}
	
	/**
	 * Covers an existing output name, overlapping conditions, inbound foreign keys and a valid
	 * split that must keep keys in both parts.
	 */
	@Test 
	public void testApplyPartitionTableSMO()
	{
		this.schema = init();
	
		try {
			// test3 already exists, so TableExistsException is expected for the first output.
			this.schema.applySMO(SMOFactory.createSMOFromString("PARTITION TABLE test1 INTO test3 WITH test1.a>\"0\" ,part2 WITH test1.a<\"0\""));
			
			
				fail("Error, we are trying to make an illegal MERGE, this should have generated exception.");
			
		} catch (TableExistsException c)
		{
			System.out.println("Test OK: the PARTITION failed correctly");
		} 
		catch (Exception e) { e.printStackTrace(); fail("Something unexpected went wrong when trying to create the table");}
	

		
		this.schema = init();
		try {
			// The conditions overlap: a=5 satisfies both a>0 and a>3, and a=-1 satisfies neither,
			// so notInfPresException is expected.
			this.schema.applySMO(SMOFactory.createSMOFromString("PARTITION TABLE test1 INTO part1 WITH test1.a>\"0\", part2 WITH test1.a>\"3\""));
			fail("Error, we are trying to make an illegal PARTITION, this should have generated exception.");
			
		} catch (notInfPresException c)
		{	
			System.out.println("Test OK: the PARTITION failed correctly");
		} 
		catch (Exception e) { e.printStackTrace(); fail("Something unexpected went wrong when trying to create the table");}

		
		// No reset here. a>0 and a<=0 put every value in exactly one part, but test1 is still a
		// foreign-key target, so InboundForeignKeyOnPartitionException is expected.
		try {
			this.schema.applySMO(SMOFactory.createSMOFromString("PARTITION TABLE test1 INTO part1 WITH test1.a>\"0\", "
					+ "part2 WITH test1.a<=\"0\""));
			fail("Error, we are trying to make an illegal PARTITION, this should have generated exception.");
			
		}  
		catch (InboundForeignKeyOnPartitionException i)
		{
			System.out.println("Test OK: the PARTITION failed correctly");
		}
		catch (Exception e) { e.printStackTrace(); fail("Something unexpected went wrong when trying to create the table");}

		
		// Removing the three inbound foreign keys and then calling initjoinFK leaves test1 with an
		// outbound key only, the case the partition should accept.
		this.schema = init();
		
		this.schema.getTable("test2").removeForeignKeysByTarget("test1");
		this.schema.getTable("test3").removeForeignKeysByTarget("test1");
		this.schema.getTable("tabletojoin").removeForeignKeysByTarget("test1");
		this.initjoinFK();
		
		try {
			// a="0" and a!="0" split every value exactly once: a=0 goes to part1 and a=7 to part2.
			this.schema.applySMO(SMOFactory.createSMOFromString("PARTITION TABLE test1 INTO part1 WITH test1.a=\"0\", part2 WITH test1.a!=\"0\""));
			
			
			
			if (this.schema.getTable("test1")!=null || this.schema.getTable("part1")==null || this.schema.getTable("part2")==null)
			{
				fail("The PARTITION succeeded, but the tables have not been added/removed correctly!");
			}
			// The grouping requires all four conditions, so both part1 and part2 must have k1 and
			// k2 in their primary key.
			if (this.schema.getTable("part1")!=null && !((
					this.schema.getTable("part1").isInPrimaryKey("k1")&&
					this.schema.getTable("part1").isInPrimaryKey("k2"))&&
					this.schema.getTable("part2").isInPrimaryKey("k1")&&
					this.schema.getTable("part2").isInPrimaryKey("k2")
					))
			{
				fail("The PARTITION succeeded, but the primary key has not been propagated correctly");
			}
			
			// Both parts must keep k1 and k2 as foreign-key sources, copied from the outbound key
			// that initjoinFK gave test1.
			if (this.schema.getTable("part1")!=null && !((
					this.schema.getTable("part1").isSourceofForeignKey("k1")&&
					this.schema.getTable("part1").isSourceofForeignKey("k2"))&&
					this.schema.getTable("part2").isSourceofForeignKey("k1")&&
					this.schema.getTable("part2").isSourceofForeignKey("k2")
					))
			{
				fail("The PARTITION succeeded, but the primary key has not been propagated correctly\n\n"+this.schema);
			}
			System.out.println("Test Ok: the PARTITION has been applied correctly");
			if (this.verbose)System.out.println("\n"+this.schema);
			
		} 
		catch (Exception e) { e.printStackTrace(); fail("Something unexpected went wrong when trying to create the table");}
	
		
		
		
	}
}
