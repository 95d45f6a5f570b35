/*
 * Exercises SMO inverse generation by hand, with printed output and no assertions. Each test
 * creates one SMO of a given type through SMOFactory, sets it to move from version 1.0 to 2.0, and
 * fills in the tables, columns, functions or conditions that type uses. It then prints the SMO,
 * builds a fresh sample schema history, looks up the 1.0 schema, and prints the candidate inverses
 * computed against it together with the perfect-inverse flag. Because every test builds its own
 * SMO and history, the tests share no state, and main runs all twelve in a fixed order that
 * differs from their declaration order.
 */
package edu.ucla.cs.db.prism.backend.oldtestmain;

import edu.ucla.cs.db.prism.backend.schema.Schema;
import edu.ucla.cs.db.prism.backend.schema.SchemaHistory;
import edu.ucla.cs.db.prism.backend.schema.Table;
import edu.ucla.cs.db.prism.backend.smo.SMOImpl;
import edu.ucla.cs.db.prism.backend.smo.util.Conjunctive;
import edu.ucla.cs.db.prism.backend.smo.util.Disjunctive;
import edu.ucla.cs.db.prism.backend.smo.util.Predicate;
import edu.ucla.cs.db.prism.backend.smo.util.SMOFactory;
import edu.ucla.cs.db.prism.backend.smo.util.SMOTypeUnknownException;
import edu.ucla.cs.db.prism.backend.smo.util.Term;

import java.util.Vector;

/**
 *
 * This class test our SMO Inverse generation tool.
 * 
 */
public class MainSMOInverseTest {

	/**
	 * Tests run one after another; an exception thrown inside one test stops the ones after it.
	 */
	public static void main(String[] args) {
		testADDCOLUMN();
		testRENAMETABLE();
		testDROPCOLUMN();
		testCREATETABLE();
		testDROPTABLE();
		testNOP();
		testCOPYTABLE();
		testRENAMECOLUMN();
		testPARTITIONTABLE();
		testMERGETABLE();
		testDECOMPOSETABLE();
		testJOINTABLE();
	}
	
	
	/**
	 * Builds a two-version history. Version 1.0 holds emp plus the tables that the merge and join
	 * tests name. Version 1.1 holds only emp_joined. Every test reads the 1.0 schema, which is the
	 * source version its SMO declares.
	 */
	public static SchemaHistory generateSampleSchemaHistory(){
		
		SchemaHistory schemaHistory = new SchemaHistory();
		
		Schema schema = new Schema();
		Table table;
		
		/*
		 * EMP table
		 */

		table = new Table("emp");
		schema.addTable(table);
		
			table.addColumn("eid");
			table.addColumn("title");
			table.addColumn("test");
		
		// These two fields make this schema the one returned for the lookup key {1, 0} in the
		// tests.
		schema.versionID = 1;
		schema.minorVersionID = 0;
		schemaHistory.schemas.add(schema); 
		
		/*
		 * Tables to merge : both contain the same attributes of EMP
		 */
		
		table = new Table("emp_to_merge1");
		// Both merge inputs repeat emp's three columns (eid, title, test), so they have identical
		// layouts.
		schema.addTable(table);
		
			table.addColumn("eid");
			table.addColumn("title");
			table.addColumn("test");
			
		table = new Table("emp_to_merge2");
		schema.addTable(table);
		
			table.addColumn("eid");
			table.addColumn("title");
			table.addColumn("test");
			
		
		/*
		 * Tables to join : together they hold the attributes of EMP
		 */
			
		table = new Table("emp_to_join1");
		// The join inputs split emp's columns into (eid, title) and (eid, test). They share eid,
		// which is the equality key used by testJOINTABLE.
		schema.addTable(table);
		
			table.addColumn("eid");
			table.addColumn("title");
			
		table = new Table("emp_to_join2");
		schema.addTable(table);
		
			table.addColumn("eid");
			table.addColumn("test");
			
			
		/*
		 * Version 1.1, holding the joined table
		 */
		schema = new Schema();
		// A separate Schema object for version 1.1, so emp_joined is not part of the 1.0 schema
		// that the tests query.
		schema.versionID = 1;
		schema.minorVersionID = 1;
		schemaHistory.schemas.add(schema);
		
		table = new Table("emp_joined");
		schema.addTable(table);
		
			table.addColumn("eid");
			table.addColumn("title");
			table.addColumn("test");
			
		
		return schemaHistory;
	}
	
	/**
	 * Rename Table
	 */
	public static void testRENAMETABLE(){
		
		// Common pattern: createSMO throws SMOTypeUnknownException for a type string it does not
		// recognise, and the catch only prints it. The version setters sit inside the try, so they
		// are skipped when creation fails.
		SMOImpl smo = null;
		try {
			smo = SMOFactory.createSMO("RENAME TABLE");
			smo.setSourceMajor(1);
			smo.setSourceMinor(0);
			smo.setTargetMajor(2);
			smo.setTargetMinor(0);
		} catch (SMOTypeUnknownException e) {
			e.printStackTrace();
		}
		
		// RENAME TABLE uses two table names: emp, which exists in 1.0, and emp_renamed.
		smo.setTableName("emp");
		smo.setTableName2("emp_renamed");
		System.out.println("-----------------------------------------");
		System.out.println(smo);
		
		/*
		 * Test for inverse generation
		 */
		 
		SchemaHistory schemaHistory = generateSampleSchemaHistory();
		
		// The lookup key is a {major, minor} pair; {1, 0} matches the SMO's source version.
		Schema schema = schemaHistory.getSchemaByVersion(new int[]{ 1, 0 });
		// Candidate inverses depend on the schema passed in, while hasPerfectInverse is called on
		// the SMO alone, without a schema.
		System.out.println("INVERSE: " + smo.getCandidateInverses(schema));
		System.out.println("HAS PERFECT INVER: " + smo.hasPerfectInverse());
		
	}
	
	/**
	 * Add Column
	 */
	public static void testADDCOLUMN(){
		
		SMOImpl smo = null;
		try {
			smo = SMOFactory.createSMO("ADD COLUMN");
			
			smo.setSourceMajor(1);
			smo.setSourceMinor(0);
			smo.setTargetMajor(2);
			smo.setTargetMinor(0);
			
		} catch (SMOTypeUnknownException e) {
			e.printStackTrace();
		}
		
		// ADD COLUMN adds column "added" to emp through function myfunc, whose single argument is
		// the existing column eid.
		smo.setFunctionName("myfunc");
		Vector<String> v = new Vector<String>();
		v.add("eid");
		smo.setFunctionArgs(v);
		smo.setTableName("emp");
		smo.setColumnName("added");
		
		System.out.println("-----------------------------------------");
		System.out.println(smo);
		
		/*
		 * Test for inverse generation
		 */
		 
		SchemaHistory schemaHistory = generateSampleSchemaHistory();
		
		Schema schema = schemaHistory.getSchemaByVersion(new int[]{ 1, 0 });
		System.out.println("INVERSE: " + smo.getCandidateInverses(schema));
		System.out.println("HAS PERFECT INVER: " + smo.hasPerfectInverse());
		
	}
	
	/**
	 * Drop Column
	 */
	public static void testDROPCOLUMN(){
		
		SMOImpl smo = null;
		try {
			// DROP COLUMN removes eid from emp; in 1.0, emp has eid, title and test.
			smo = SMOFactory.createSMO("DROP COLUMN");
			
			smo.setSourceMajor(1);
			smo.setSourceMinor(0);
			smo.setTargetMajor(2);
			smo.setTargetMinor(0);
			
		} catch (SMOTypeUnknownException e) {
			e.printStackTrace();
		}
		
		smo.setTableName("emp");
		smo.setColumnName("eid");
		
		System.out.println("-----------------------------------------");
		System.out.println(smo);
		
		/*
		 * Test for inverse generation
		 */
		 
		SchemaHistory schemaHistory = generateSampleSchemaHistory();
		
		Schema schema = schemaHistory.getSchemaByVersion(new int[]{ 1, 0 });
		System.out.println("INVERSE: " + smo.getCandidateInverses(schema));
		System.out.println("HAS PERFECT INVER: " + smo.hasPerfectInverse());
		
	}
	
	/**
	 * Create Table
	 */
	public static void testCREATETABLE(){
		
		SMOImpl smo = null;
		try {
			smo = SMOFactory.createSMO("CREATE TABLE");
			
			smo.setSourceMajor(1);
			smo.setSourceMinor(0);
			smo.setTargetMajor(2);
			smo.setTargetMinor(0);
			
		} catch (SMOTypeUnknownException e) {
			e.printStackTrace();
		}
		// CREATE TABLE defines emp_new with three columns, none of which exist anywhere in the 1.0
		// schema.
		smo.setTableName("emp_new");
		Vector<String> v = new Vector<String>();
		v.add("eid2");
		v.add("title2");
		v.add("test2");
		
		smo.setColumnNameList(v);
		System.out.println("-----------------------------------------");
		System.out.println(smo);
		
		/*
		 * Test for inverse generation
		 */
		 
		SchemaHistory schemaHistory = generateSampleSchemaHistory();
		
		Schema schema = schemaHistory.getSchemaByVersion(new int[]{ 1, 0 });
		System.out.println("INVERSE: " + smo.getCandidateInverses(schema));
		System.out.println("HAS PERFECT INVER: " + smo.hasPerfectInverse());
		
	}
	
	/**
	 * DropTable
	 */
	public static void testDROPTABLE(){
		
		SMOImpl smo = null;
		try {
			smo = SMOFactory.createSMO("DROP TABLE");
			
			smo.setSourceMajor(1);
			smo.setSourceMinor(0);
			smo.setTargetMajor(2);
			smo.setTargetMinor(0);
			
		} catch (SMOTypeUnknownException e) {
			e.printStackTrace();
		}
		
		// DROP TABLE targets emp, whose columns in 1.0 are eid, title and test.
		smo.setTableName("emp");
		
		System.out.println("-----------------------------------------");
		System.out.println(smo);
		
		/*
		 * Test for inverse generation
		 */
		 
		SchemaHistory schemaHistory = generateSampleSchemaHistory();
		
		Schema schema = schemaHistory.getSchemaByVersion(new int[]{ 1, 0 });
		System.out.println("INVERSE: " + smo.getCandidateInverses(schema));
		System.out.println("HAS PERFECT INVER: " + smo.hasPerfectInverse());
		
	}
	
	
	/**
	 * NOP
	 */
	public static void testNOP(){
		
		SMOImpl smo = null;
		try {
			// NOP gets only its version numbers, with no table or column set.
			smo = SMOFactory.createSMO("NOP");
			
			smo.setSourceMajor(1);
			smo.setSourceMinor(0);
			smo.setTargetMajor(2);
			smo.setTargetMinor(0);
			
		} catch (SMOTypeUnknownException e) {
			e.printStackTrace();
		}
		
		System.out.println("-----------------------------------------");
		System.out.println(smo);
		
		/*
		 * Test for inverse generation
		 */
		 
		SchemaHistory schemaHistory = generateSampleSchemaHistory();
		
		Schema schema = schemaHistory.getSchemaByVersion(new int[]{ 1, 0 });
		System.out.println("INVERSE: " + smo.getCandidateInverses(schema));
		System.out.println("HAS PERFECT INVER: " + smo.hasPerfectInverse());
		
	}
	
	/**
	 * CopyTable
	 */
	public static void testCOPYTABLE(){
		
		SMOImpl smo = null;
		try {
			smo = SMOFactory.createSMO("COPY TABLE");
			
			smo.setSourceMajor(1);
			smo.setSourceMinor(0);
			smo.setTargetMajor(2);
			smo.setTargetMinor(0);
			
		} catch (SMOTypeUnknownException e) {
			e.printStackTrace();
		}
		
		// COPY TABLE uses emp and emp_new, and emp_new is not in the 1.0 schema.
		smo.setTableName("emp");
		smo.setTableName2("emp_new");
		
		System.out.println("-----------------------------------------");
		System.out.println(smo);
		
		/*
		 * Test for inverse generation
		 */
		 
		SchemaHistory schemaHistory = generateSampleSchemaHistory();
		
		Schema schema = schemaHistory.getSchemaByVersion(new int[]{ 1, 0 });
		System.out.println("INVERSE: " + smo.getCandidateInverses(schema));
		System.out.println("HAS PERFECT INVER: " + smo.hasPerfectInverse());
		
	}
	
	/**
	 * Rename column
	 */
	public static void testRENAMECOLUMN(){
		
		SMOImpl smo = null;
		try {
			smo = SMOFactory.createSMO("RENAME COLUMN");
			
			smo.setSourceMajor(1);
			smo.setSourceMinor(0);
			smo.setTargetMajor(2);
			smo.setTargetMinor(0);
			
		} catch (SMOTypeUnknownException e) {
			e.printStackTrace();
		}

		// RENAME COLUMN uses emp's column eid and the name eid_renamed.
		smo.setTableName("emp");
		smo.setColumnName("eid");
		smo.setColumnName2("eid_renamed");
		
		System.out.println("-----------------------------------------");
		System.out.println(smo);
		
		/*
		 * Test for inverse generation
		 */
		 
		SchemaHistory schemaHistory = generateSampleSchemaHistory();
		
		Schema schema = schemaHistory.getSchemaByVersion(new int[]{ 1, 0 });
		System.out.println("INVERSE: " + smo.getCandidateInverses(schema));
		System.out.println("HAS PERFECT INVER: " + smo.hasPerfectInverse());
		
	}
	
	/**
	 * Test Partition
	 */
	public static void testPARTITIONTABLE(){
		
		SMOImpl smo = null;
		try {
			smo = SMOFactory.createSMO("PARTITION TABLE");
			
			smo.setSourceMajor(1);
			smo.setSourceMinor(0);
			smo.setTargetMajor(2);
			smo.setTargetMinor(0);

		} catch (SMOTypeUnknownException e) {
			e.printStackTrace();
		}
		
		smo.setTableName("emp");
		
		smo.setTableName2("emp2");
		smo.setTableName3("emp3");
		
		// PARTITION TABLE splits emp into emp2 and emp3. Each output gets its own condition: a
		// Disjunctive holding one Conjunctive with one predicate.
		Disjunctive targetConditions2 = new Disjunctive();
		Disjunctive targetConditions3 = new Disjunctive();
		
		Predicate predicate;
		
		// The left term names emp's column eid; the right term is built from the single string
		// "const2", and "const3" below for emp3.
		predicate = new Predicate(new Term("emp", "eid"), "=", new Term("const2"));
		targetConditions2.add(new Conjunctive(predicate));
		
		predicate = new Predicate(new Term("emp", "eid"), "=", new Term("const3"));
		targetConditions3.add(new Conjunctive(predicate));
		
		smo.setTargetConditions2(targetConditions2);
		smo.setTargetConditions3(targetConditions3);
		
		System.out.println("-----------------------------------------");
		System.out.println(smo);
		
		/*
		 * Test for inverse generation
		 */
		 
		SchemaHistory schemaHistory = generateSampleSchemaHistory();
		
		Schema schema = schemaHistory.getSchemaByVersion(new int[]{ 1, 0 });
		System.out.println("INVERSE: " + smo.getCandidateInverses(schema));
		System.out.println("HAS PERFECT INVERSE: " + smo.hasPerfectInverse());
		
	}

	/**
	 * Test MERGE
	 */
	public static void testMERGETABLE(){
		
		SMOImpl smo = null;
		try {
			smo = SMOFactory.createSMO("MERGE TABLE");
			
			smo.setSourceMajor(1);
			smo.setSourceMinor(0);
			smo.setTargetMajor(2);
			smo.setTargetMinor(0);

		} catch (SMOTypeUnknownException e) {
			e.printStackTrace();
		}
		
		// MERGE TABLE combines emp_to_merge1 and emp_to_merge2, which have identical columns in
		// 1.0, into emp_merged, which is not in 1.0.
		smo.setTableName("emp_to_merge1");
		smo.setTableName2("emp_to_merge2");
		smo.setTableName3("emp_merged");
		
		System.out.println("-----------------------------------------");
		System.out.println(smo);
		
		
		/*
		 * Test for inverse generation
		 */
		 
		SchemaHistory schemaHistory = generateSampleSchemaHistory();
		
		Schema schema = schemaHistory.getSchemaByVersion(new int[]{ 1, 0 });
		System.out.println("INVERSE: " + smo.getCandidateInverses(schema));
		System.out.println("HAS PERFECT INVER: " + smo.hasPerfectInverse());
		
	}

	/**
	 * Test Decompose Table
	 */
	public static void testDECOMPOSETABLE(){
		
		SMOImpl smo = null;
		try {
			smo = SMOFactory.createSMO("DECOMPOSE TABLE");
			
			smo.setSourceMajor(1);
			smo.setSourceMinor(0);
			smo.setTargetMajor(2);
			smo.setTargetMinor(0);

		} catch (SMOTypeUnknownException e) {
			e.printStackTrace();
		}
		
		smo.setTableName("emp");
		smo.setTableName2("emp_decomposed1");
		smo.setTableName3("emp_decomposed2");
		
		// emp_decomposed1 keeps (eid, title) and emp_decomposed2 keeps (eid, test). Both lists
		// repeat eid, and together they cover all three columns of emp.
		Vector<String> columnNameList2 = new Vector<String>();
		columnNameList2.add("eid");
		columnNameList2.add("title");
		
		smo.setAttributeList2(columnNameList2);
		
		Vector<String> columnNameList3 = new Vector<String>();
		columnNameList3.add("eid");
		columnNameList3.add("test");
		
		smo.setAttributeList3(columnNameList3);
		
		System.out.println("-----------------------------------------");
		System.out.println(smo);
		/*
		 * Test for inverse generation
		 */
		 
		SchemaHistory schemaHistory = generateSampleSchemaHistory();
		
		Schema schema = schemaHistory.getSchemaByVersion(new int[]{ 1, 0 });
		System.out.println("INVERSE: " + smo.getCandidateInverses(schema));
		System.out.println("HAS PERFECT INVER: " + smo.hasPerfectInverse());
		
	}
	
	/**
	 * Test join 
	 */
	public static void testJOINTABLE(){
		
		SMOImpl smo = null;
		try {
			smo = SMOFactory.createSMO("JOIN TABLE");
			
			smo.setSourceMajor(1);
			smo.setSourceMinor(0);
			smo.setTargetMajor(2);
			smo.setTargetMinor(0);

		} catch (SMOTypeUnknownException e) {
			e.printStackTrace();
		}
		
		// JOIN TABLE names emp_joined as the third table. In the sample history emp_joined exists
		// only in 1.1, while inverses are computed on 1.0.
		smo.setTableName("emp_to_join1");
		smo.setTableName2("emp_to_join2");
		smo.setTableName3("emp_joined");
		
		Disjunctive targetConditions = new Disjunctive();
		
		// The condition is built by adding directly to the public predicates and conjunctives
		// lists rather than through constructors. The result is one conjunct, emp_to_join1.eid =
		// emp_to_join2.eid.
		Conjunctive conjunctive = new Conjunctive();
		Predicate predicate = new Predicate(new Term("emp_to_join1", "eid"), "=", new Term("emp_to_join2", "eid"));
		
		conjunctive.predicates.add(predicate);
		targetConditions.conjunctives.add(conjunctive);
		
		smo.setTargetConditions(targetConditions);
		
		System.out.println("-----------------------------------------");
		System.out.println(smo);
		
		/*
		 * Test for inverse generation
		 */
		 
		SchemaHistory schemaHistory = generateSampleSchemaHistory();
		
		Schema schema = schemaHistory.getSchemaByVersion(new int[]{ 1, 0 });
		System.out.println("INVERSE: " + smo.getCandidateInverses(schema));
		System.out.println("HAS PERFECT INVER: " + smo.hasPerfectInverse());
		
	}
}
