/*
 * Tests an ICSchema by applying schema modification operations (SMOs), which SMOFactory parses
 * from text, and then checks the resulting tables and how primary keys, foreign keys and value
 * constraints are carried over or block the change. Every scenario first calls init(), which
 * replaces the shared testschema field with a fresh five-table fixture, so each case starts from
 * the same tables and constraints no matter what an earlier case changed. Helper methods then add
 * extra foreign keys or value constraints to that fixture before the operation runs. A failing
 * case expects one exception type and passes by catching it. Any other exception is printed and,
 * in most cases, becomes Assert.fail. Success cases inspect the schema afterwards through
 * getTable, getColumnByName, isInPrimaryKey and getForeignKeyTargetting.
 */
package edu.ucla.cs.db.prism.backend.schema.integrityconstraints.test;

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

import org.junit.Assert;
import org.junit.Test;

public class ICSchemaTest {

	/**
	 * Shared fixture that every test reads and changes. applySMO changes this object in place,
	 * which is why the tests query it again after each operation. init() must run before a
	 * scenario, or the scenario sees whatever tables and constraints the previous one left.
	 */
	ICSchema testschema=null;
	/**
	 * When true, the success paths print the whole schema through its toString so the result can
	 * be inspected by eye. It never affects whether a test passes.
	 */
	boolean verbose=false;
	
	/**
	 * Creates an IC schema simple.
	 */
	public void init() 
	{
		// Always a new schema object, so tables and constraints added or removed by an earlier
		// scenario do not carry over.
		testschema=new ICSchema(0,0,"testschema","","","","","0",null,null);
		
		// test1 has the composite primary key (k1,k2). Later in init, test2, test3 and tabletojoin
		// each get a foreign key into it. Those inbound references are what make dropping k1 or c,
		// dropping test1, merging it or partitioning it fail until the references are removed.
		ICTable test1= new ICTable("test1");
		test1.addColumn("k1");
		test1.addColumn("k2");
		test1.addColumn("a");
		test1.addColumn("b");
		test1.addColumn("c");
		Vector<String> keys1= new Vector<String>();
		keys1.add("k1");
		keys1.add("k2");
		// addConstraint declares the checked IntegrityConstraintsExistsException. Setup only
		// prints it and carries on, so a failed constraint here would show up later as a wrong
		// test outcome, not as a setup error.
		try {
			test1.addConstraint(new PrimaryKey("pk1",keys1));
		} catch (IntegrityConstraintsExistsException e2) {
			e2.printStackTrace();
		}
		
		
		// test2 is keyed on k1 alone. It does not have a k2 column, which the decompose test
		// relies on for its missing-column case.
		ICTable test2= new ICTable("test2");
		test2.addColumn("k1");
		test2.addColumn("a");
		test2.addColumn("b");
		test2.addColumn("c");
		test2.addColumn("fk1");
		test2.addColumn("fk2");
		Vector<String> keys2= new Vector<String>();
		keys2.add("k1");
		try {
			test2.addConstraint(new PrimaryKey("pk2",keys2));
		} catch (IntegrityConstraintsExistsException e2) {
			e2.printStackTrace();
		}
		
		
		// Source and target columns pair up by position: fk1 refers to test1.k1 and fk2 to
		// test1.k2. This reference is the one the rename, join and drop-table tests expect to be
		// redirected or to block.
		Vector<String> foreignkey2= new Vector<String>();
		foreignkey2.add("fk1");
		foreignkey2.add("fk2");
		Vector<String> ref2= new Vector<String>();
		ref2.add("k1");
		ref2.add("k2");
		try {
			test2.addConstraint(new ForeignKey("test2fk1", foreignkey2, "test1", ref2));
		} catch (IntegrityConstraintsExistsException e1) {
			e1.printStackTrace();
		}
		
		
		
		
		// test3 has no primary key. Its only constraint makes c a foreign key to test1.c, so
		// test1.c becomes a foreign key target even though c is not part of test1's key.
		ICTable test3= new ICTable("test3");
		test3.addColumn("a");
		test3.addColumn("b");
		test3.addColumn("c");
		
		// A single-column reference. It is what makes "DROP COLUMN c FROM test1" fail with
		// ColumnIsConstrainedException.
		Vector<String> foreignkey3= new Vector<String>();
		foreignkey3.add("c");
		Vector<String> ref3= new Vector<String>();
		ref3.add("c");
		try {
			test3.addConstraint(new ForeignKey("test3fk1", foreignkey3, "test1", ref3));
		} catch (IntegrityConstraintsExistsException e) {
			e.printStackTrace();
		}
		
		// tabletojoin is keyed on (fk1,fk2), the same columns that hold its reference to test1.
		// initjoinFK later adds the reverse reference from test1, which gives the two tables the
		// mutual link the JOIN test needs.
		ICTable tabletojoin= new ICTable("tabletojoin");
		tabletojoin.addColumn("d");
		tabletojoin.addColumn("e");
		tabletojoin.addColumn("f");
		tabletojoin.addColumn("fk1");
		tabletojoin.addColumn("fk2");
		Vector<String> tabletojoinkeys2= new Vector<String>();
		tabletojoinkeys2.add("fk1");
		tabletojoinkeys2.add("fk2");
		try {
			tabletojoin.addConstraint(new PrimaryKey("pkttj",tabletojoinkeys2));
		} catch (IntegrityConstraintsExistsException e2) {
			e2.printStackTrace();
		}
		
		
		Vector<String> foreignkeytojoin2= new Vector<String>();
		foreignkeytojoin2.add("fk1");
		foreignkeytojoin2.add("fk2");
		Vector<String> reftojoin2= new Vector<String>();
		reftojoin2.add("k1");
		reftojoin2.add("k2");
		// The ForeignKey is built from foreignkey2 and ref2 of the test2 block. They hold the same
		// names as foreignkeytojoin2 and reftojoin2 (fk1,fk2 referring to k1,k2), so the resulting
		// reference matches test2's.
		try {
			tabletojoin.addConstraint(new ForeignKey("tabletojoinfk1", foreignkey2, "test1", ref2));
		} catch (IntegrityConstraintsExistsException e1) {
			e1.printStackTrace();
		}
		
		// tabletomerge repeats test1's five columns and (k1,k2) key but has no foreign keys. That
		// makes it a matching second input for MERGE with test1.
		ICTable tabletomerge= new ICTable("tabletomerge");
		tabletomerge.addColumn("k1");
		tabletomerge.addColumn("k2");
		tabletomerge.addColumn("a");
		tabletomerge.addColumn("b");
		tabletomerge.addColumn("c");
		Vector<String> tabletomergefkeys2= new Vector<String>();
		tabletomergefkeys2.add("k1");
		tabletomergefkeys2.add("k2");
		try {
			tabletomerge.addConstraint(new PrimaryKey("pkttm",tabletomergefkeys2));
		} catch (IntegrityConstraintsExistsException e2) {
			e2.printStackTrace();
		}
		
		
		// Tables join the schema only after all their constraints are attached.
		testschema.addTable(test1);
		testschema.addTable(test2);
		testschema.addTable(test3);
		testschema.addTable(tabletojoin);
		testschema.addTable(tabletomerge);
		
	}
	
	/**
	 * Sets the merge value constraints on test1 and tabletomerge.
	 *
	 * @param condition selects one of the value constraint combinations (0 to 3)
	 * @throws IntegrityConstraintsExistsException 
	 */
	private void setMergeValueConstraints(int condition) throws IntegrityConstraintsExistsException
	{
		
		// Each condition puts one value constraint on the same column of both MERGE inputs, and
		// each pair is disjoint. With 0, k1>0 and k1<0. With 1, k2>5 and k2<3. With 2, k1=0 and
		// k1=1. With 3, k1<0 and k1>=0, which split the number line at 0 with no overlap. Any
		// other value of condition adds nothing. Operators and bounds are passed as strings.
		if (condition==0)
		{
			testschema.getTable("test1").addConstraint(new ValueConstraint("vct1","test1","k1", ">", "0"));
			testschema.getTable("tabletomerge").addConstraint(new ValueConstraint("vcttm","tabletomerge","k1", "<", "0"));
		}
		if (condition==1)
		{
			testschema.getTable("test1").addConstraint(new ValueConstraint("vct1","test1","k2", ">", "5"));
			testschema.getTable("tabletomerge").addConstraint(new ValueConstraint("vcttm","tabletomerge","k2", "<", "3"));
		}
		if (condition==2)
		{
			testschema.getTable("test1").addConstraint(new ValueConstraint("vct1","test1","k1", "=", "0"));
			testschema.getTable("tabletomerge").addConstraint(new ValueConstraint("vcttm","tabletomerge","k1", "=", "1"));
		}
		if (condition==3)
		{
			testschema.getTable("test1").addConstraint(new ValueConstraint("vct1","test1","k1", "<", "0"));
			testschema.getTable("tabletomerge").addConstraint(new ValueConstraint("vcttm","tabletomerge","k1", ">=", "0"));
		}
	}
	
	/**
	 * Inits the merge outboung good fk.
	 */
	private void initMergeOutboungGoodFK()
	{
		// Gives both MERGE inputs the same outbound reference, (k1,k2) to test2(fk1,fk2). The
		// merge test then expects the merged table to remain a source of a foreign key on k1 and
		// k2.
		Vector<String> foreignkey2= new Vector<String>();
		foreignkey2.add("k1");
		foreignkey2.add("k2");
		Vector<String> foreignkey3= new Vector<String>();
		Vector<String> ref2= new Vector<String>();
		ref2.add("fk1");
		ref2.add("fk2");
		
		
		try {
			// The same two Vectors serve as columns for both foreign keys. The two constraints
			// differ only in name and owning table.
			testschema.getTable("test1").addConstraint(new ForeignKey("test1fk1", foreignkey2, "test2", ref2));
			testschema.getTable("tabletomerge").addConstraint(new ForeignKey("tabletomergefk1", foreignkey2, "test2", ref2));
		} catch (IntegrityConstraintsExistsException e1) {
			e1.printStackTrace();
		}
		
		
	}
	
	/**
	 * Init join fk.
	 */
	private void initjoinFK()
	{
		// Gives test1 a foreign key (k1,k2) referring to tabletojoin(fk1,fk2), so each of the two
		// tables now references the other. The join scenarios that expect
		// NoForeignKeysDefinedException skip this call. The partition test uses it to give test1
		// an outbound reference that both partitions must inherit.
		Vector<String> foreignkey2= new Vector<String>();
		foreignkey2.add("k1");
		foreignkey2.add("k2");
		Vector<String> ref2= new Vector<String>();
		ref2.add("fk1");
		ref2.add("fk2");
		
		try {
			// The name test2fk1 is also used for test2's constraint, but here it is attached to
			// test1, so the two do not share an owning table.
			testschema.getTable("test1").addConstraint(new ForeignKey("test2fk1", foreignkey2, "tabletojoin", ref2));
		} catch (IntegrityConstraintsExistsException e1) {
			e1.printStackTrace();
		}
		
	}

	
	/**
	 * Test apply nop smo.
	 */
	@Test
	public void testApplyNopSMO()
	{
		// Only checks that applying a NOP operation through applyNopSMO raises nothing uncaught.
		// An unknown SMO type is printed and does not fail the test.
		this.init();
		try {
			testschema.applyNopSMO(SMOFactory.createSMO("NOP"));
		} catch (SMOTypeUnknownException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Test apply drop column smo.
	 * DROP
	 * 	KEY
	 * 	TARGET OF REF
	 * Then other cases
	 *  column does not exists
	 *  column can be removed
	 */
	@Test
	public void testApplyDropColumnSMO()
	{
		// column does not exist
		this.init();
		try{
			// randomname is not one of test1's columns (k1,k2,a,b,c), so the expected outcome is
			// ColumnNotInTableException.
			testschema.applySMO(SMOFactory.createSMOFromString("DROP COLUMN randomname FROM test1"));
			Assert.fail("column should have not be removed because doesn't exist");
		}
		catch(ColumnNotInTableException c)
		{
			System.out.println("Test OK: randomanme doesn't exist");
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		// column is key
		this.init();
		try{
			// k1 belongs to test1's primary key, so removing it must be refused with
			// ColumnIsConstrainedException.
			testschema.applySMO(SMOFactory.createSMOFromString("DROP COLUMN k1 FROM test1"));
			Assert.fail("column should have not be removed because is key");
		}
		catch(ColumnIsConstrainedException c)
		{
			System.out.println("Test OK: k1 is constrained and should not be removed");
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		// column is target of foreign key
		this.init();
		try{
			// c is not in test1's key, but test3's foreign key refers to test1.c. A column that is
			// the target of a foreign key is refused in the same way as a key column.
			testschema.applySMO(SMOFactory.createSMOFromString("DROP COLUMN c FROM test1"));
			Assert.fail("column should have not be removed because is target of foreign key");
		}
		catch(ColumnIsConstrainedException c)
		{
			System.out.println("Test OK: k1 is constrained and should not be removed");
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		// everything fine
		this.init();
		try{
			// a carries no key or reference, so the drop must go through, and getColumnByName must
			// then return null for it.
			testschema.applySMO(SMOFactory.createSMOFromString("DROP COLUMN a FROM test1"));
			if (testschema.getTable("test1").getColumnByName("a")!=null)
			{
				Assert.fail("Column not removed while it should have");
				
			}
		}	
		catch(Exception e)
		{
			// Prints the schema to standard error before failing, so the state that made the drop
			// throw can be seen.
			System.err.println(testschema.toString());
			e.printStackTrace();
			Assert.fail("Something went wrong when removing column, it should have been removed nicely");
		}	
		
	}
	
	
	
	/**
	 * Test apply create table smo.
	 * Tests:
	 * 	Table doesn't exist and add it correctly
	 *  Table already exists
	 *  Table already exists but with different schema
	 *	add duplicate column 
	 *	add zero columns
	 */
	@Test
	public void testApplyCreateTableSMO()
	{
		// table already exists (as stated in schema)
		this.init();
		try{
			// The name clash alone triggers TableExistsException, even though the column list
			// (c,d,e) differs from test1's.
			testschema.applySMO(SMOFactory.createSMOFromString("CREATE TABLE test1(c,d,e)"));
			Assert.fail("Table test1 should not be added since already exist");
		}
		catch(TableExistsException t)
		{
			System.out.println("Test OK: the table test1 already exists and cannot be added");
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Assert.fail("Something went wrong when trying to create the table");
		}
		
		
		// table does not exist and it's added correctly
		this.init();
		try{
			// test4 is not in the fixture, so the table must be created and be found by getTable
			// afterwards.
			testschema.applySMO(SMOFactory.createSMOFromString("CREATE TABLE test4(c,d,e)"));
			if (testschema.getTable("test4")==null)
			{
				Assert.fail("Table test4 not added!");
			}
			System.out.println("Test OK: the table test4 added already exists and cannot be added");
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Assert.fail("Something unexpected went wrong when trying to create the table");
		}
		
		
		// table is not added since there is a duplicate column
		this.init();
		try{
			// The repeated column c must raise ColumnExistsException. The null check also requires
			// that no partly built test4 stays in the schema.
			testschema.applySMO(SMOFactory.createSMOFromString("CREATE TABLE test4(c,c,e)"));
			if (testschema.getTable("test4")!=null)
			{
				Assert.fail("Table test4 added while it should have failed!");
			}
			
		}
		catch(ColumnExistsException c)
		{
			System.out.println("Test OK: the table test4 has duplicated columns and should not be added");
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Assert.fail("Something unexpected went wrong when trying to create the table");
		}
		
		// table is not added since no columns defined
		this.init();
		try{
			// No column list at all must raise TableHasNoColumns, and again no test4 may remain.
			testschema.applySMO(SMOFactory.createSMOFromString("CREATE TABLE test4"));
			if (testschema.getTable("test4")!=null)
			{
				Assert.fail("Table test4 added while it should have failed!");
			}
			
		}
		catch(TableHasNoColumns c)
		{
			System.out.println("Test OK: the table test4 has no columns and should not be added");
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Assert.fail("Something unexpected went wrong when trying to create the table");
		}
			
	}
	
	
	/**
	 * Test apply drop table smo.
	 * TABLE CONSTRAINED: DROP TABLE test1 gives error since test1 is target of foreign keys
	 * PROPER REMOVAL: DROP TABLE test2 removes the table, since it is not target of any foreign key
	 */
	@Test
	public void testApplyDropTableSMO()
	{	
		// table(target of foreign key) cannot be dropped: give error
		this.init();
		try{
			// test1 is the target of foreign keys from test2, test3 and tabletojoin, so the drop
			// must be refused with TableConstrainedException and test1 must still exist.
			testschema.applySMO(SMOFactory.createSMOFromString("DROP TABLE test1"));
			if (testschema.getTable("test1")==null)
			{
				Assert.fail("Table removed while it should have not");
			}
				
		}
		catch(TableConstrainedException t)
		{
			System.out.println("Test OK: the table test1 is target of FK therefore is not removed");
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Assert.fail("Something went wrong when trying to remove table");
		}
		
		// table(targeting the other tables) can be dropped:  test2 in this case as well as its fk
		this.init();
		try{
			// test2 only holds outbound references and nothing in the fixture refers to it, so it
			// can be dropped together with its own foreign key.
			testschema.applySMO(SMOFactory.createSMOFromString("DROP TABLE test2"));
			if (testschema.getTable("test2")==null)
			{
				System.out.println("Test OK: the table test2 has been removed");
			}
				
		}
		catch(TableConstrainedException t)
		{
			Assert.fail("The table is not constrained, while the system says it is.");
		
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Assert.fail("Something went wrong when trying to remove table");
		}
		
		
		
		
	}
	
	/**
	 * Test add column smo.
	 * Tests: 
	 *  Table does not exist fail
	 *  Column does already exist fail
	 *  Wrong a function fail
	 *  Everything ok
	 */
	@Test
	public void testApplyAddColumnSMO()
	{
		// table does not exist fail
		this.init();
		try{
			// test7 is not in the schema, so the table is checked before the column and
			// TableNotInSchemaException is expected.
			testschema.applySMO(SMOFactory.createSMOFromString("ADD COLUMN c INTO test7"));
			Assert.fail("Column c added to non existing table test7 while it should have failed");
		}
		catch(TableNotInSchemaException t)
		{
			System.out.println("Test OK: the table test7 doesn't exists");
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Assert.fail("Something went wrong when trying to add column");
		}
		
		// column already exist fail
		this.init();
		try{
			// test1 already has c, so ColumnExistsException is expected.
			testschema.applySMO(SMOFactory.createSMOFromString("ADD COLUMN c INTO test1"));
			Assert.fail("Existing column c added to table test1. It should have failed");
		}
		catch(ColumnExistsException t)
		{
			System.out.println("Test OK: the table test1 already has a column c");
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Assert.fail("Something went wrong when trying to add column");
		}
		
		// wrong function
		this.init();
		try{
			// The function argument g is not a column of test1. Every argument of an AS expression
			// must exist in the target table, otherwise IllegalAddColumnArgumentException is
			// raised.
			testschema.applySMO(SMOFactory.createSMOFromString("ADD COLUMN d AS funct(g) INTO test1"));
			Assert.fail("Improper function accepted. It should have failed");
		}
		catch(IllegalAddColumnArgumentException t)
		{
			System.out.println("Test OK: the table test1 does not have  g column used as argument by the SMO");
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Assert.fail("Something went wrong when trying to add column");
		}
		
		// everything fine
		this.init();
		try{
			// b and c both exist in test1, so column d, computed from them, must be added.
			testschema.applySMO(SMOFactory.createSMOFromString("ADD COLUMN d AS funct(b,c) INTO test1"));
			if (testschema.getTable("test1").getColumnByName("d")==null)
			{
				Assert.fail("Column should have been added");
			}

		}
		catch(Exception e)
		{
			e.printStackTrace();
			Assert.fail("Something went wrong when trying to add column");
		}
		
		
	}

	
	/**
	 * Test apply rename table smo.
	 * Tests:
	 *      table exist fail
	 *      table does not exist fail
	 *      table renamed and fk fixed
	 */
	@Test
	public void testApplyRenameTableSMO()
	{		
		//table already exists fail
		this.init();
		try{
			// The new name must be free. test2 exists, so TableExistsException is expected.
			testschema.applySMO(SMOFactory.createSMOFromString("RENAME TABLE test1 INTO test2"));
			Assert.fail("Error, we are trying to make an illegal rename, this should have generated exception.");
		}
		catch(TableExistsException c)
		{
			System.out.println("Test OK: the rename was illegal and generated the correct exception");
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Assert.fail("Something unexpected went wrong when trying to create the table");
		}
		
		
		
		//table does not exist fail
		this.init();
		try{
			// The source table must exist. test4 is not in the fixture, so
			// TableNotInSchemaException is expected.
			testschema.applySMO(SMOFactory.createSMOFromString("RENAME TABLE test4 INTO test5"));
			Assert.fail("Error, we are trying to make an illegal rename, this should have generated exception.");
		}
		catch(TableNotInSchemaException c)
		{
			System.out.println("Test OK: the rename was illegal and generated the correct exception");
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Assert.fail("Something unexpected went wrong when trying to create the table");
		}
	
		
		//table renamed correctly, and foreign key fixed
		this.init();
		try{
			// After a valid rename, references into the renamed table must follow it. test2's
			// foreign key must now target test4 and none may still target test1.
			testschema.applySMO(SMOFactory.createSMOFromString("RENAME TABLE test1 INTO test4"));
			if (testschema.getTable("test1")!=null || testschema.getTable("test4")==null)
			{
				Assert.fail("Error, correct rename did not succeed.");
			}
			// getForeignKeyTargetting returns a Vector<ForeignKey>. These checks treat null as "no
			// reference to that table".
			if (testschema.getTable("test2").getForeignKeyTargetting("test4")==null)
			{
				Assert.fail("Error, fix of foreign key after rename did not succeed.");
			}
			if (testschema.getTable("test2").getForeignKeyTargetting("test1")!=null)
			{
				Assert.fail("Error, fix of foreign key after rename did not succeed.");
			}
		}
		catch(TableNotInSchemaException c)
		{
			System.out.println("Test OK: the rename was illegal and generated the correct exception");
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Assert.fail("Something unexpected went wrong when trying to create the table");
		}
		
	
	}
	
	/**
	 * Test apply rename column smo.
	 * Tests:
	 * column does not exist fail
	 * table does not exist fail
	 * column already exist fail
	 * everything alright
	 */
	@Test
	public void testApplyRenameColumnSMO()
	{
		//column does not exist fail
		this.init();
		try{
			// k3 is not a column of test1, so ColumnNotInTableException is expected.
			testschema.applySMO(SMOFactory.createSMOFromString("RENAME COLUMN k3 IN  test1 TO k4"));
			Assert.fail("Error, we are trying to make an illegal rename, this should have generated exception.");
		}
		catch(ColumnNotInTableException c)
		{
			System.out.println("Test OK: the rename was illegal and generated the correct exception");
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Assert.fail("Something unexpected went wrong when trying to create the table");
		}
		
		//table does not exist fail
		this.init();
		try{
			// test5 does not exist, so the table is reported missing before the columns are looked
			// at.
			testschema.applySMO(SMOFactory.createSMOFromString("RENAME COLUMN k1 IN  test5 TO k2"));
			Assert.fail("Error, we are trying to make an illegal rename, this should have generated exception.");
		}
		catch(TableNotInSchemaException c)
		{
			System.out.println("Test OK: the rename was illegal and generated the correct exception");
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Assert.fail("Something unexpected went wrong when trying to create the table");
		}
		
		//Column already exist fail
		this.init();
		try{
			// Renaming k1 to k2 would collide with test1's existing k2, so ColumnExistsException
			// is expected.
			testschema.applySMO(SMOFactory.createSMOFromString("RENAME COLUMN k1 IN  test1 TO k2"));
			Assert.fail("Error, we are trying to make an illegal rename, this should have generated exception.");
		}
		catch(ColumnExistsException c)
		{
			System.out.println("Test OK: the rename was illegal and generated the correct exception");
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Assert.fail("Something unexpected went wrong when trying to create the table");
		}
		
		// everything works fine
		this.init();
		try{
			// A valid rename must change the column name, the primary key membership and the
			// column named by foreign keys in other tables.
			testschema.applySMO(SMOFactory.createSMOFromString("RENAME COLUMN k1 IN  test1 TO k3"));
			if  (testschema.getTable("test1").getColumnByName("k3")==null || testschema.getTable("test1").getColumnByName("k1")!=null )
			{
				Assert.fail("The column has not been renamed correctly, column name not changed");
			}
			if  (!testschema.getTable("test1").isInPrimaryKey("k3"))
			{
				Assert.fail("The column has not been renamed correctly, primary key not changed");
			}
			if  (testschema.getTable("test1").isInPrimaryKey("k1"))
			{
				Assert.fail("The column has not been renamed correctly, primary key not changed");
			}
			// test2's reference pairs (fk1,fk2) with (k1,k2) by position, so its first target
			// column is the former k1. After the rename that entry must read k3.
			Vector<ForeignKey> fk=testschema.getTable("test2").getForeignKeyTargetting("test1");
			if  (!(fk.elementAt(0).getTargetColumns().elementAt(0).equals("k3") ))
			{
				Assert.fail("The column has not been renamed correctly, external foreign key not changed");
			}
			System.out.println("Test OK: rename column suceeded");
			if (verbose==true)
			{
				System.out.println("\n"+testschema);
			}
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Assert.fail("Something unexpected went wrong when trying to create the table");
		}
	}

	
	
	/**
	 * Test apply copy table smo.
	 * Test: 
	 * 		source table does not exist
	 *      destination table does exist
	 *      resulting tables are diferent
	 * 		everything ok
	 */
	@Test
	public void testApplyCopyTableSMO()
	{
		this.init();
		// destination table already exists
		try{
			// The destination test2 already exists, so TableExistsException is expected.
			testschema.applySMO(SMOFactory.createSMOFromString("COPY TABLE test1 INTO test2"));
			Assert.fail("Error, we are trying to make an illegal copy, this should have generated exception.");
		}
		catch(TableExistsException c)
		{
			System.out.println("Test OK: the copy was illegal and generated the correct exception");
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Assert.fail("Something unexpected went wrong when trying to create the table");
		}
		
		// source table does not exists
		this.init();
		try{
			// The source test4 does not exist, so TableNotInSchemaException is expected.
			testschema.applySMO(SMOFactory.createSMOFromString("COPY TABLE test4 INTO test5"));
			Assert.fail("Error, we are trying to make an illegal copy, this should have generated exception.");
		}
		catch(TableNotInSchemaException c)
		{
			System.out.println("Test OK: the copy was illegal and generated the correct exception");
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Assert.fail("Something unexpected went wrong when trying to create the table");
		}
		
		//table copied and signatur diverge (introduced a fake foreign key in one table)
		this.init();
		try{
			// Copies test1 to test4, then adds a foreign key to test1 only. The comparison must
			// then report the tables as different, which shows hasSameSignature and
			// hasSameConstraints can detect a mismatch at all.
			testschema.applySMO(SMOFactory.createSMOFromString("COPY TABLE test1 INTO test4"));
			if (testschema.getTable("test1")==null || testschema.getTable("test4")==null)
			{
				Assert.fail("Error, something did not work during copy, tables are missing.");
			}
			else
			{
				//hack introduced
				testschema.getTable("test1").addConstraint(new ForeignKey("fk4", null, "test1", null));
				//hack check
				if (testschema.getTable("test1").hasSameSignature(testschema.getTable("test4")) && testschema.getTable("test1").hasSameConstraints(testschema.getTable("test4")))
				{
					Assert.fail("The copied table differs from the original one");
				}
				else
				{
					System.out.println("Test OK: the system correctly spotted differences between tables, introduced as a hack");

				}
			}
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Assert.fail("Something unexpected went wrong when trying to create the table");
		}
		
		this.init();
		try{
			// On a fresh fixture, the copy must match test1 on both columns and constraints,
			// including the (k1,k2) primary key.
			testschema.applySMO(SMOFactory.createSMOFromString("COPY TABLE test1 INTO test4"));
			if (testschema.getTable("test1")==null || testschema.getTable("test4")==null)
			{
				Assert.fail("Error, something did not work during copy, tables are missing.");
			}
			else
			{
				
					if (testschema.getTable("test1").hasSameSignature(testschema.getTable("test4"))==false)
					{
						Assert.fail("The copied table signature differs from the original one");
					}
					 if (testschema.getTable("test1").hasSameConstraints(testschema.getTable("test4"))==false)
					{
						Assert.fail("The copied table constraints differ from the original one");
					}
					System.out.println("Test OK: copy succeeded");
					if (verbose==true)
					{
						System.out.println("\n"+testschema);
					}
				
				
			}
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Assert.fail("Something unexpected went wrong when trying to create the table");
		}
		
	}

	
	/**
	 * Test apply decompose table smo.
	 * 
	 * Tets: 
	 *  Decomposing with column in schemas which do not exist
	 *  Decomposing a table which does not exist
	 *  Decomposing with existing target table already
	 *  Decomposing without common colmns
	 *  Decomposing with common column which is not a key
	 *  Decomposing without all columns
	 *  Decomposing correctly
	 */
	@Test
	public void testApplyDecomposeTableSMO()
	{
		
		//Decomposing with column in schemas which do not exist
		this.init();
		try{
			// test2 has no k2 column, so listing it in the output tables must raise
			// ColumnNotInTableException.
			testschema.applySMO(SMOFactory.createSMOFromString("DECOMPOSE TABLE test2 INTO t1(k1,k2,a,b),t2(k1,k2,c)"));
			Assert.fail("Error, we are trying to make an illegal decompose, this should have generated exception.");
		}
		catch(ColumnNotInTableException c)
		{
			System.out.println("Test OK: the decompose failed correctly");
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Assert.fail("Something unexpected went wrong when trying to create the table");
		}
		
		//Decomposing a table which does not exist
		this.init();
		try{
			// test5 does not exist, so TableNotInSchemaException is expected.
			testschema.applySMO(SMOFactory.createSMOFromString("DECOMPOSE TABLE test5 INTO t1(k1,k2,a,b),t2(k1,k2,c)"));
			Assert.fail("Error, we are trying to make an illegal decompose, this should have generated exception.");
		}
		catch(TableNotInSchemaException c)
		{
			System.out.println("Test OK: the decompose failed correctly");
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Assert.fail("Something unexpected went wrong when trying to create the table");
		}
		
		//Decomposing with a table already existing
		this.init();
		try{
			// The output name test2 is already taken, so TableExistsException is expected.
			testschema.applySMO(SMOFactory.createSMOFromString("DECOMPOSE TABLE test1 INTO test2(k1,k2,a,b),t3(k1,k2,c)"));
			Assert.fail("Error, we are trying to make an illegal decompose, this should have generated exception.");
		}
		catch(TableExistsException c)
		{
			System.out.println("Test OK: the decompose failed correctly");
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Assert.fail("Something unexpected went wrong when trying to create the table");
		}
		
		
		//Decomposing without common colmn
		this.init();
		try{
			// t3(c) shares no column with t2(k1,k2,a,b). Both the no-common-column and the
			// no-common-key exceptions are accepted, because either check may report this first.
			testschema.applySMO(SMOFactory.createSMOFromString("DECOMPOSE TABLE test1 INTO t2(k1,k2,a,b),t3(c)"));
			Assert.fail("Error, we are trying to make an illegal decompose, this should have generated exception.");
		}
		catch(noCommonColumnInfPres c)
		{
			System.out.println("Test OK: the decompose failed correctly");
		}
		catch(NoKeyInCommonInfPresException nk)
		{
			System.out.println("Test OK: the decompose failed correctly");
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Assert.fail("Something unexpected went wrong when trying to create the table");
		}
		
		//Decomposing with non key common column
		this.init();
		try{
			// The outputs share only k2, while test1's key is (k1,k2). A shared column that is not
			// the whole key must raise NoKeyInCommonInfPresException.
			testschema.applySMO(SMOFactory.createSMOFromString("DECOMPOSE TABLE test1 INTO t2(k1,k2,a,b),t3(k2,c)"));
			Assert.fail("Error, we are trying to make an illegal decompose, this should have generated exception.");
		}
		catch(NoKeyInCommonInfPresException c)
		{
			System.out.println("Test OK: the decompose failed correctly");
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Assert.fail("Something unexpected went wrong when trying to create the table");
		}
		
		//Not all columns of original table in target tables fail
		this.init();
		try{
			// Column b appears in neither output table, so the outputs do not cover test1 and
			// noColumnsMatchInfPres is expected.
			testschema.applySMO(SMOFactory.createSMOFromString("DECOMPOSE TABLE test1 INTO t2(k1,k2,a),t3(k1,k2,c)"));
			Assert.fail("Error, we are trying to make an illegal decompose, this should have generated exception.");
		}
		catch(noColumnsMatchInfPres c)
		{
			System.out.println("Test OK: the decompose failed correctly");
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Assert.fail("Something unexpected went wrong when trying to create the table");
		}
		
		
		// Decompose working properly
		this.init();
		try{
			// A valid split along the full key (k1,k2). test1 must disappear, and t1 and t2 must
			// each hold a foreign key to the other on k1 and k2, so the two halves stay joinable
			// one to one.
			testschema.applySMO(SMOFactory.createSMOFromString("DECOMPOSE TABLE test1 INTO t1(k1,k2,a,b),t2(k1,k2,c)"));
			if (testschema.getTable("t1")==null || testschema.getTable("t2")==null || testschema.getTable("test1")!=null ||
					testschema.getTable("t1").getForeignKeyTargetting("t2").elementAt(0).isSourceColumn("k1")==false ||
					testschema.getTable("t1").getForeignKeyTargetting("t2").elementAt(0).isSourceColumn("k2")==false ||
					testschema.getTable("t1").getForeignKeyTargetting("t2").elementAt(0).isTargetColumn("k1")==false ||
					testschema.getTable("t1").getForeignKeyTargetting("t2").elementAt(0).isTargetColumn("k2")==false ||
					testschema.getTable("t2").getForeignKeyTargetting("t1").elementAt(0).isSourceColumn("k1")==false ||
					testschema.getTable("t2").getForeignKeyTargetting("t1").elementAt(0).isSourceColumn("k2")==false ||
					testschema.getTable("t2").getForeignKeyTargetting("t1").elementAt(0).isTargetColumn("k1")==false ||
					testschema.getTable("t2").getForeignKeyTargetting("t1").elementAt(0).isTargetColumn("k2")==false )
			{
				Assert.fail("Error, we are trying to make an illegal decompose, this should have generated exception.");
			}
			System.out.println("Test OK: the decompose has been applied correctly.");
			if (verbose==true)
			{
				System.out.println("\n"+testschema);
			}
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Assert.fail("Something unexpected went wrong when trying to create the table");
		}
		
	}

	
	/**
	 * Test apply join table smo.
	 * 
	 * Tests
	 *  input tables have same attributes
	 *  output table already exists
	 *  input tables have no foreign key
	 *  input tables have no primary key
	 *  join applied correctly
	 */
	@Test
	public void testApplyJoinTableSMO()
	{
		//Input tables have a column with the same name
		this.init();
		// initjoinFK gives test1 its reference to tabletojoin. Then tabletojoin gets a column a,
		// which test1 also has, so the joined result would have two columns named a and
		// SameColumnNameException is expected.
		this.initjoinFK();
		testschema.getTable("tabletojoin").addColumn("a");
		try{
			testschema.applySMO(SMOFactory.createSMOFromString("JOIN TABLE test1,tabletojoin INTO test4 WHERE test1.k1=tabletojoin.fk1 AND test1.k2=tabletojoin.fk2"));
			Assert.fail("Error, we are trying to make an illegal JOIN, this should have generated exception.");
		}
		catch(SameColumnNameException c)
		{
			System.out.println("Test OK: the JOIN failed correctly");
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Assert.fail("Something unexpected went wrong when trying to create the table");
		}
		
		
		//Output table already exists
		this.init();
		this.initjoinFK();
		try{
			// The output name test3 is taken, so TableExistsException is expected.
			testschema.applySMO(SMOFactory.createSMOFromString("JOIN TABLE test1,tabletojoin INTO test3 WHERE test1.k1=test2.fk1 AND test1.k2=test2.fk2"));
			Assert.fail("Error, we are trying to make an illegal JOIN, this should have generated exception.");
		}
		catch(TableExistsException c)
		{
			System.out.println("Test OK: the JOIN failed correctly");
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Assert.fail("Something unexpected went wrong when trying to create the table");
		}
		
		
		// Without initjoinFK, test1 has no foreign key to tabletojoin. The JOIN must then be
		// refused with NoForeignKeysDefinedException.
		this.init();
		//Input tables have no foreignkey pointing to each other 
		try{
			testschema.applySMO(SMOFactory.createSMOFromString("JOIN TABLE test1,tabletojoin INTO joinedtable WHERE test1.k1=tabletojoin.fk1 AND test1.k2=tabletojoin.fk2"));
			Assert.fail("Error, we are trying to make an illegal JOIN, this should have generated exception.");
		}
		catch(NoForeignKeysDefinedException n)
		{
			System.out.println("Test OK: the JOIN failed correctly");
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Assert.fail("Something unexpected went wrong when trying to create the table");
		}
		
		
		//Input tables have no primary key 
		this.init();
		this.initjoinFK();
		// Removing test1's (k1,k2) key must make the JOIN fail with NoPrimaryKeysDefinedException,
		// even though the foreign key link is in place.
		testschema.getTable("test1").removePrimaryKey();
		try{
			testschema.applySMO(SMOFactory.createSMOFromString("JOIN TABLE test1,tabletojoin INTO joinedtable WHERE test1.k1=tabletojoin.fk1 AND test1.k2=tabletojoin.fk2"));
			Assert.fail("Error, we are trying to make an illegal JOIN, this should have generated exception.");
		}
		catch(NoPrimaryKeysDefinedException n)
		{
			System.out.println("Test OK: the JOIN failed correctly");
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Assert.fail("Something unexpected went wrong when trying to create the table");
		}
		
		//Alright
		this.init();
		this.initjoinFK();
		try{
			// A valid join removes both inputs and creates joinedtable. test2's reference into
			// test1 must be redirected to joinedtable, keeping the pairing fk1 with k1 and fk2
			// with k2.
			testschema.applySMO(SMOFactory.createSMOFromString("JOIN TABLE test1,tabletojoin INTO joinedtable WHERE test1.k1=tabletojoin.fk1 AND test1.k2=tabletojoin.fk2"));
			if (testschema.getTable("test1")!=null || testschema.getTable("tabletojoin")!=null || testschema.getTable("joinedtable")==null)
			{
				Assert.fail("The JOIN was supposed to work properly, but some of the tables was not generated or some input table not removed.");
			}
			if (testschema.getTable("test2").getForeignKeyTargetting("joinedtable").elementAt(0).isSourceColumn("fk1")==false ||
					testschema.getTable("test2").getForeignKeyTargetting("joinedtable").elementAt(0).isSourceColumn("fk2")==false ||
					testschema.getTable("test2").getForeignKeyTargetting("joinedtable").elementAt(0).isTargetColumn("k1")==false ||
					testschema.getTable("test2").getForeignKeyTargetting("joinedtable").elementAt(0).isTargetColumn("k2")==false 
					)
			{
				Assert.fail("The JOIN was supposed to work properly, but the inbound fk where not fixed properly.");
			}
			// joinedtable must keep test1's (k1,k2) primary key.
			if 	(testschema.getTable("joinedtable").getPrimaryKey().isKey("k1")==false || testschema.getTable("joinedtable").getPrimaryKey().isKey("k2")==false )
			{
				Assert.fail("The JOIN was supposed to work properlu, but the primary key was not adapted properly.");
			}
			
			System.out.println("The JOIN has been applied correctly");
			if (verbose==true)
			{
				System.out.println("\n"+testschema);
			}
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Assert.fail("Something unexpected went wrong when trying to create the table");
		}
		
	}

	
	/**
	 * Test apply merge table smo.
	 * 
	 * test 
	 * 		destination table already exist
	 * 		destination table is one of the source tables
	 * 		value constraints set while foreign keys point to a source table
	 * 		value constraint combinations without inbound foreign keys
	 * 		outbound foreign keys from the source tables
	 */
	@Test
	public void testApplyMergeTableSMO()
	{
		//Destination table already exists
		this.init();
		try{
			// The output name test2 is taken, so TableExistsException is expected.
			testschema.applySMO(SMOFactory.createSMOFromString("MERGE TABLE test1,tabletomerge INTO test2"));
			Assert.fail("Error, we are trying to make an illegal MERGE, this should have generated exception.");
		}
		catch(TableExistsException c)
		{
			System.out.println("Test OK: the MERGE failed correctly");
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Assert.fail("Something unexpected went wrong when trying to create the table");
		}
		
		
		
		//Destination table is one of the input tables
		this.init();
		try{
			// Merging into test1, one of the two inputs, is expected to raise notInfPresException.
			testschema.applySMO(SMOFactory.createSMOFromString("MERGE TABLE test1,tabletomerge INTO test1"));
		}
		catch(notInfPresException c)
		{
			System.out.println("Test OK: the MERGE failed correctly");
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Assert.fail("Something unexpected went wrong when trying to create the table");
		}
		
		
		//Value constraints with foreign keys still pointing to test1
		try {
			// Condition 0 makes the inputs disjoint (k1>0 and k1<0), but test2, test3 and
			// tabletojoin still refer to test1. A merge must refuse to remove a table that others
			// reference, with InboundForeignKeyOnMergeException.
			this.setMergeValueConstraints(0);
		} catch (IntegrityConstraintsExistsException e1) {
			Assert.fail("wrong value constraint added during setup");
			e1.printStackTrace();
		}
		try{
			testschema.applySMO(SMOFactory.createSMOFromString("MERGE TABLE test1,tabletomerge INTO test5"));
			Assert.fail("Error, we are trying to make an illegal MERGE, this should have generated exception.");
		}
		catch(InboundForeignKeyOnMergeException i)
		{
			System.out.println("Test OK: the MERGE failed correctly");
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Assert.fail("Something unexpected went wrong when trying to create the table");
		}
		
		// Runs conditions 0 to 3 in turn, each on a fresh fixture. Every condition gives disjoint
		// value constraints. With all foreign keys into test1 removed, the merge into test5 must
		// succeed each time. Because init runs on every pass, test5 never already exists.
		for (int con=0; con<=3;con++)
		{
			//Each value constraint combination, without inbound foreign keys
			this.init();
			
			try {
				this.setMergeValueConstraints(con);
				// Removing the three inbound references is what separates these passes from the
				// InboundForeignKeyOnMergeException case above.
				testschema.getTable("test2").removeForeignKeysByTarget("test1");
				testschema.getTable("test3").removeForeignKeysByTarget("test1");
				testschema.getTable("tabletojoin").removeForeignKeysByTarget("test1");
			} catch (IntegrityConstraintsExistsException e1) {
				Assert.fail("wrong value constraint added during setup");
				e1.printStackTrace();
			}
			try{
				testschema.applySMO(SMOFactory.createSMOFromString("MERGE TABLE test1,tabletomerge INTO test5"));
				
			}
			catch(Exception e)
			{
				e.printStackTrace();
				Assert.fail("Something unexpected went wrong when trying to create the table");
			}
		}	

		//Foreign keys going out of the tables in merge
		this.init();
		
		// Same preparation as one loop pass with condition 0, followed by outbound foreign keys
		// from both inputs to test2.
		try {
			this.setMergeValueConstraints(0);
			testschema.getTable("test2").removeForeignKeysByTarget("test1");
			testschema.getTable("test3").removeForeignKeysByTarget("test1");
			testschema.getTable("tabletojoin").removeForeignKeysByTarget("test1");
		} catch (IntegrityConstraintsExistsException e1) {
			Assert.fail("wrong value constraint added during setup");
			e1.printStackTrace();
		}
		this.initMergeOutboungGoodFK();
		try{
			// The inputs must be gone and test5 must exist with the (k1,k2) key. The outbound
			// reference both inputs held on (k1,k2) must reappear on test5, so
			// isSourceofForeignKey must be true for k1 and k2.
			testschema.applySMO(SMOFactory.createSMOFromString("MERGE TABLE test1,tabletomerge INTO test5"));
			// tests if everyhing worked fine
			
			if (testschema.getTable("test1")!=null || testschema.getTable("tabletomerge")!=null || testschema.getTable("test5")==null )
			{
				Assert.fail("The MERGE succeeded, but the tables have not been added/removed correctly!");
			}
			if (testschema.getTable("test5") !=null)
			{
				if (testschema.getTable("test5").isInPrimaryKey("k1")==false ||
						testschema.getTable("test5").isInPrimaryKey("k2")==false
					)
				{
					Assert.fail("The MERGE succeeded, but the primary key has not been propagated correctly");
				}
	
			}
			if (testschema.getTable("test5") !=null)
			{
				if (testschema.getTable("test5").isSourceofForeignKey("k1")==false ||
						testschema.getTable("test5").isSourceofForeignKey("k2")==false
					)
				{
					Assert.fail("The MERGE succeeded, but the primary key has not been propagated correctly");
				}

			}
			System.out.println("Test Ok: the MERGE has been applied correctly");
			if (verbose==true)
			{
				System.out.println("\n"+testschema);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Assert.fail("Something unexpected went wrong when trying to create the table");
		}
		
	}

	
	/**
	 * Test apply partition table smo.
	 * 
	 * test 
	 * one of the destination table already exists
	 * the union of the partitions do not cover the original table
	 * inbound fk
	 * correct
	 */
	@Test
	public void testApplyPartitionTableSMO()
	{
		//Destination table already exists
		this.init();
		try{
			// One destination, test3, already exists, so TableExistsException is expected before
			// conditions are looked at.
			testschema.applySMO(SMOFactory.createSMOFromString("PARTITION TABLE test1 INTO test3 WITH test1.a>\"0\" ,part2 WITH test1.a<\"0\""));
			Assert.fail("Error, we are trying to make an illegal MERGE, this should have generated exception.");
		}
		catch(TableExistsException c)
		{
			System.out.println("Test OK: the PARTITION failed correctly");
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Assert.fail("Something unexpected went wrong when trying to create the table");
		}
		
		
		//The union of the partitions do not cover the original table
		this.init();
		try{
			// a>"0" and a>"3" leave every a<=0 in neither partition, so the split does not cover
			// test1. notInfPresException is expected.
			testschema.applySMO(SMOFactory.createSMOFromString("PARTITION TABLE test1 INTO part1 WITH test1.a>\"0\", part2 WITH test1.a>\"3\""));
		}
		catch(notInfPresException c)
		{
			System.out.println("Test OK: the PARTITION failed correctly");
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Assert.fail("Something unexpected went wrong when trying to create the table");
		}
		
		//inbound fk
		this.init();
		try{
			// init() restores the fixture, whatever the previous partition attempt left
			// behind. a>"0" and a<="0" together cover every value, so coverage no longer blocks
			// the split. What must block it is the foreign keys that test2, test3 and tabletojoin
			// hold on test1.
			testschema.applySMO(SMOFactory.createSMOFromString("PARTITION TABLE test1 INTO part1 WITH test1.a>\"0\", part2 WITH test1.a<=\"0\""));
			Assert.fail("Error, we are trying to make an illegal PARTITION, this should have generated exception.");
		}
		catch(InboundForeignKeyOnPartitionException i)
		{
			System.out.println("Test OK: the PARTITION failed correctly");
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Assert.fail("Something unexpected went wrong when trying to create the table");
		}
				
		// Correct and also with foreign key coming from other table
		
		this.init();
		
		// Removes every reference into test1 so that partitioning is allowed. initjoinFK then
		// gives test1 an outbound reference (k1,k2) to tabletojoin, which both partitions must
		// inherit.
		testschema.getTable("test2").removeForeignKeysByTarget("test1");
		testschema.getTable("test3").removeForeignKeysByTarget("test1");
		testschema.getTable("tabletojoin").removeForeignKeysByTarget("test1");
		this.initjoinFK();
				
		try{
			// a="0" and a!="0" put every row in exactly one partition. test1 must be replaced by
			// part1 and part2.
			testschema.applySMO(SMOFactory.createSMOFromString("PARTITION TABLE test1 INTO part1 WITH test1.a=\"0\", part2 WITH test1.a!=\"0\""));
			// tests if everyhing worked fine
			
			if (testschema.getTable("test1")!=null || testschema.getTable("part1")==null || testschema.getTable("part2")==null )
			{
				Assert.fail("The PARTITION succeeded, but the tables have not been added/removed correctly!");
			}
			if (testschema.getTable("part1") !=null)
			{
				// Both partitions must keep test1's (k1,k2) primary key.
				if (testschema.getTable("part1").isInPrimaryKey("k1")==false ||
						testschema.getTable("part1").isInPrimaryKey("k2")==false ||
						testschema.getTable("part2").isInPrimaryKey("k1")==false ||
						testschema.getTable("part2").isInPrimaryKey("k2")==false
					)
				{
					Assert.fail("The PARTITION succeeded, but the primary key has not been propagated correctly");
				}
	
			}
			if (testschema.getTable("part1") !=null)
			{
				// Both partitions must be sources of the foreign key on k1 and k2 that initjoinFK
				// placed on test1. On failure, the whole schema is added to the message.
				if (testschema.getTable("part1").isSourceofForeignKey("k1")==false ||
						testschema.getTable("part1").isSourceofForeignKey("k2")==false ||
						testschema.getTable("part2").isSourceofForeignKey("k1")==false ||
						testschema.getTable("part2").isSourceofForeignKey("k2")==false
					)
				{
					Assert.fail("The PARTITION succeeded, but the primary key has not been propagated correctly"+"\n\n"+testschema);
				}
	
			}
			System.out.println("Test Ok: the PARTITION has been applied correctly");
			
			if (verbose==true)
			{
				System.out.println("\n"+testschema);
			}
		
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Assert.fail("Something unexpected went wrong when trying to create the table");
		}
		

	
		
	}


}
