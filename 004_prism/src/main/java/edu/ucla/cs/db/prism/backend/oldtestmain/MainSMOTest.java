/*
 * Runs each kind of schema modification operation (SMO) against a small in-memory schema and
 * prints the resulting DED set. Every test creates an SMO through SMOFactory by its type name,
 * gives it source version 1.1 and target version 1.2, and sets the table, column or condition
 * fields that type uses. It then prints the SMO, builds a fresh sample history, looks up version
 * {1, 0} and prints what getAllDEDs returns for that schema. No database is involved;
 * generateSampleSchemaHistory is the only data source, and its table names are the ones the tests
 * refer to.
 */
package edu.ucla.cs.db.prism.backend.oldtestmain;

import edu.ucla.cs.db.prism.backend.ded.DEDSet;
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
 * Each test method is static and builds its own SMO and sample history, so the tests share no
 * state and can run in any order.
 */
public class MainSMOTest {


	/**
	 * Runs all twelve tests in a fixed order; each prints a dashed separator line, then the SMO,
	 * then its DEDs.
	 */
	public static void main(String args[]) {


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
	 * Builds two schemas. Version 1.0 holds emp, emp_to_merge1 and emp_to_merge2, each with eid,
	 * title and test, plus emp_to_join1 (eid, title) and emp_to_join2 (eid, test). Version 1.1
	 * holds only emp_joined (eid, title, test).
	 */
	public static SchemaHistory generateSampleSchemaHistory() {

		SchemaHistory schemaHistory = new SchemaHistory();
		Schema schema;

		schema = new Schema();
		Table t;
		t = new Table("emp");
		schema.addTable(t);
		t.addColumn("eid");
		t.addColumn("title");
		t.addColumn("test");
		schema.versionID = 1;
		schema.minorVersionID = 0;
		// The schema object goes into the history before its remaining tables are added; the list
		// holds the same reference, so those later tables still end up in version 1.0.
		schemaHistory.schemas.add(schema);

		t = new Table("emp_to_merge1");
		schema.addTable(t);
		t.addColumn("eid");
		t.addColumn("title");
		t.addColumn("test");
		
		t = new Table("emp_to_merge2");
		schema.addTable(t);
		t.addColumn("eid");
		t.addColumn("title");
		t.addColumn("test");
		
		t = new Table("emp_to_join1");
		schema.addTable(t);
		t.addColumn("eid");
		t.addColumn("title");
		
		t = new Table("emp_to_join2");
		schema.addTable(t);
		t.addColumn("eid");
		t.addColumn("test");

		
		// Minor version 1 holds only the join result, which is separate from the tables that the
		// tests look up in version 1.0.
		schema = new Schema();
		schema.versionID = 1;
		schema.minorVersionID = 1;

		schemaHistory.schemas.add(schema);
		t = new Table("emp_joined");
		schema.addTable(t);
		t.addColumn("eid");
		t.addColumn("title");
		t.addColumn("test");
		
		return schemaHistory;
	}


	/**
	 * Renames emp to emp_renamed; tableName is the existing table and tableName2 is the new name.
	 */
	public static void testRENAMETABLE() {

		SMOImpl smo = null;

		try {
			smo = SMOFactory.createSMO("RENAME TABLE");
			smo.setSourceMajor(1);
			smo.setSourceMinor(1);
			smo.setTargetMajor(1);
			smo.setTargetMinor(2);
		} catch (SMOTypeUnknownException e) {
			e.printStackTrace();
		}

		// These setters sit outside the try block, so they run even when the factory call throws.
		smo.setTableName("emp");
		smo.setTableName2("emp_renamed");

		System.out.println("-----------------------------------------");
		System.out.println(smo);


		SchemaHistory schemaHistory = generateSampleSchemaHistory();
		// The second slot keeps Java's default 0, so the version asked for is {1, 0}, the major
		// and minor ids given to the first sample schema. The other tests build the same array.
		int[] versionNumbers = new int[2];
		versionNumbers[0] = 1;
		int[] version = versionNumbers;
		Schema schema = schemaHistory.getSchemaByVersion(version);
		DEDSet dedSet = smo.getAllDEDs(schema);
		System.out.println(dedSet);

	}




	/**
	 * Adds column "added" to emp, with its value given by the function "myfunc" applied to the
	 * argument list ["eid"].
	 */
	public static void testADDCOLUMN() {

		SMOImpl smo = null;

		try {
			smo = SMOFactory.createSMO("ADD COLUMN");
			smo.setSourceMajor(1);
			smo.setSourceMinor(1);
			smo.setTargetMajor(1);
			smo.setTargetMinor(2);
		} catch (SMOTypeUnknownException e) {
			e.printStackTrace();
		}

		smo.setFunctionName("myfunc");
		Vector<String> v = new Vector<String>();
		v.add("eid");
		smo.setFunctionArgs(v);
		smo.setTableName("emp");
		smo.setColumnName("added");

		System.out.println("-----------------------------------------");
		System.out.println(smo);


		SchemaHistory schemaHistory = generateSampleSchemaHistory();
		int[] versionNumbers = new int[2];
		versionNumbers[0] = 1;
		int[] version = versionNumbers;
		Schema schema = schemaHistory.getSchemaByVersion(version);
		DEDSet dedSet = smo.getAllDEDs(schema);
		System.out.println(dedSet);

	}

	/**
	 * Drops column eid from emp, which has it in version 1.0.
	 */
	public static void testDROPCOLUMN() {

		SMOImpl smo = null;

		try {
			smo = SMOFactory.createSMO("DROP COLUMN");
			smo.setSourceMajor(1);
			smo.setSourceMinor(1);
			smo.setTargetMajor(1);
			smo.setTargetMinor(2);
		} catch (SMOTypeUnknownException e) {
			e.printStackTrace();
		}
		smo.setTableName("emp");
		smo.setColumnName("eid");

		System.out.println("-----------------------------------------");
		System.out.println(smo);


		SchemaHistory schemaHistory = generateSampleSchemaHistory();
		int[] versionNumbers = new int[2];
		versionNumbers[0] = 1;
		int[] version = versionNumbers;
		Schema schema = schemaHistory.getSchemaByVersion(version);
		DEDSet dedSet = smo.getAllDEDs(schema);
		System.out.println(dedSet);

	}

	
	/**
	 * Creates emp_new with columns eid2, title2 and test2; neither the table nor these columns
	 * exist in the sample schema.
	 */
	public static void testCREATETABLE() {

		SMOImpl smo = null;

		try {
			smo = SMOFactory.createSMO("CREATE TABLE");
			smo.setSourceMajor(1);
			smo.setSourceMinor(1);
			smo.setTargetMajor(1);
			smo.setTargetMinor(2);
		} catch (SMOTypeUnknownException e) {
			e.printStackTrace();
		}
		smo.setTableName("emp_new");
		
		Vector<String> v = new Vector<String>();
		v.add("eid2");
		v.add("title2");
		v.add("test2");
		
		smo.setColumnNameList(v);

		System.out.println("-----------------------------------------");
		System.out.println(smo);


		SchemaHistory schemaHistory = generateSampleSchemaHistory();
		int[] versionNumbers = new int[2];
		versionNumbers[0] = 1;
		int[] version = versionNumbers;
		Schema schema = schemaHistory.getSchemaByVersion(version);		
		DEDSet dedSet = smo.getAllDEDs(schema);
		System.out.println(dedSet);

	}

	/**
	 * Drops table emp and sets no column fields, since only the table name is configured.
	 */
	public static void testDROPTABLE() {

		SMOImpl smo = null;

		try {
			smo = SMOFactory.createSMO("DROP TABLE");
			smo.setSourceMajor(1);
			smo.setSourceMinor(1);
			smo.setTargetMajor(1);
			smo.setTargetMinor(2);
		} catch (SMOTypeUnknownException e) {
			e.printStackTrace();
		}
		smo.setTableName("emp");

		
		System.out.println("-----------------------------------------");
		System.out.println(smo);


		SchemaHistory schemaHistory = generateSampleSchemaHistory();
		int[] versionNumbers = new int[2];
		versionNumbers[0] = 1;
		int[] version = versionNumbers;
		Schema schema = schemaHistory.getSchemaByVersion(version);		
		DEDSet dedSet = smo.getAllDEDs(schema);
		System.out.println(dedSet);

	}

	
	/**
	 * Sets only the four version numbers; no table, column or condition is given before getAllDEDs
	 * runs.
	 */
	public static void testNOP() {

		SMOImpl smo = null;

		try {
			smo = SMOFactory.createSMO("NOP");
			smo.setSourceMajor(1);
			smo.setSourceMinor(1);
			smo.setTargetMajor(1);
			smo.setTargetMinor(2);
		} catch (SMOTypeUnknownException e) {
			e.printStackTrace();
		}

		System.out.println("-----------------------------------------");
		System.out.println(smo);


		SchemaHistory schemaHistory = generateSampleSchemaHistory();
		int[] versionNumbers = new int[2];
		versionNumbers[0] = 1;
		int[] version = versionNumbers;
		Schema schema = schemaHistory.getSchemaByVersion(version);		
		DEDSet dedSet = smo.getAllDEDs(schema);
		System.out.println(dedSet);

	}
	
	/**
	 * Copies emp into emp_new; tableName is the source table and tableName2 is the copy.
	 */
	public static void testCOPYTABLE() {

		SMOImpl smo = null;

		try {
			smo = SMOFactory.createSMO("COPY TABLE");
			smo.setSourceMajor(1);
			smo.setSourceMinor(1);
			smo.setTargetMajor(1);
			smo.setTargetMinor(2);
		} catch (SMOTypeUnknownException e) {
			e.printStackTrace();
		}

		smo.setTableName("emp");
		smo.setTableName2("emp_new");
		
		System.out.println("-----------------------------------------");
		System.out.println(smo);


		SchemaHistory schemaHistory = generateSampleSchemaHistory();
		int[] versionNumbers = new int[2];
		versionNumbers[0] = 1;
		int[] version = versionNumbers;
		Schema schema = schemaHistory.getSchemaByVersion(version);		
		DEDSet dedSet = smo.getAllDEDs(schema);
		System.out.println(dedSet);

	}

	/**
	 * Renames emp.eid to eid_renamed; columnName is the existing column and columnName2 is the new
	 * name.
	 */
	public static void testRENAMECOLUMN() {

		SMOImpl smo = null;

		try {
			smo = SMOFactory.createSMO("RENAME COLUMN");
			smo.setSourceMajor(1);
			smo.setSourceMinor(1);
			smo.setTargetMajor(1);
			smo.setTargetMinor(2);
		} catch (SMOTypeUnknownException e) {
			e.printStackTrace();
		}

		smo.setTableName("emp");
		smo.setColumnName("eid");
		smo.setColumnName2("eid_renamed");
		
		System.out.println("-----------------------------------------");
		System.out.println(smo);


		SchemaHistory schemaHistory = generateSampleSchemaHistory();
		int[] versionNumbers = new int[2];
		versionNumbers[0] = 1;
		int[] version = versionNumbers;
		Schema schema = schemaHistory.getSchemaByVersion(version);		
		DEDSet dedSet = smo.getAllDEDs(schema);
		System.out.println(dedSet);

	}

	
	/**
	 * Splits emp into emp2 and emp3. Each condition is a disjunction holding one conjunction of
	 * one predicate, and each compares emp.eid for equality against a different single-argument
	 * Term ("const2" or "const3").
	 */
	public static void testPARTITIONTABLE() {

		SMOImpl smo = null;

		try {
			smo = SMOFactory.createSMO("PARTITION TABLE");
			smo.setSourceMajor(1);
			smo.setSourceMinor(1);
			smo.setTargetMajor(1);
			smo.setTargetMinor(2);
		} catch (SMOTypeUnknownException e) {
			e.printStackTrace();
		}

		smo.setTableName("emp");
		smo.setTableName2("emp2");
		smo.setTableName3("emp3");
		
		Disjunctive targetConditions2 = new Disjunctive(); 
		Disjunctive targetConditions3 = new Disjunctive(); 
		
		targetConditions2.add(new Conjunctive(new Predicate(new Term("emp","eid"), "=", new Term("const2")))); 
		targetConditions3.add(new Conjunctive(new Predicate(new Term("emp","eid"), "=", new Term("const3"))));
		
		// The two conditions go through the setters numbered 2 and 3, the same numbers as the
		// setTableName2 and setTableName3 calls that named emp2 and emp3.
		smo.setTargetConditions2(targetConditions2);
		smo.setTargetConditions3(targetConditions3);
		
		System.out.println("-----------------------------------------");
		System.out.println(smo);

		SchemaHistory schemaHistory = generateSampleSchemaHistory();
		int[] versionNumbers = new int[2];
		versionNumbers[0] = 1;
		int[] version = versionNumbers;
		Schema schema = schemaHistory.getSchemaByVersion(version);		
		DEDSet dedSet = smo.getAllDEDs(schema);
		System.out.println(dedSet);

	}

	
	/**
	 * Merges the two identically shaped tables from version 1.0 into emp_merged, which does not
	 * exist in the sample schema.
	 */
	public static void testMERGETABLE() {

		SMOImpl smo = null;

		try {
			smo = SMOFactory.createSMO("MERGE TABLE");
			smo.setSourceMajor(1);
			smo.setSourceMinor(1);
			smo.setTargetMajor(1);
			smo.setTargetMinor(2);
		} catch (SMOTypeUnknownException e) {
			e.printStackTrace();
		}

		// For MERGE, tableName/tableName2 are the inputs and tableName3 is the result. Both inputs
		// have the same columns: eid, title and test.
		smo.setTableName("emp_to_merge1");
		smo.setTableName2("emp_to_merge2");
		smo.setTableName3("emp_merged");

		
		System.out.println("-----------------------------------------");
		System.out.println(smo);


		SchemaHistory schemaHistory = generateSampleSchemaHistory();
		int[] versionNumbers = new int[2];
		versionNumbers[0] = 1;
		int[] version = versionNumbers;
		Schema schema = schemaHistory.getSchemaByVersion(version);		
		DEDSet dedSet = smo.getAllDEDs(schema);
		System.out.println(dedSet);

	}

	/**
	 * Splits emp into emp_decomposed1 and emp_decomposed2. eid appears in both attribute lists,
	 * and together the lists cover all three columns of emp.
	 */
	public static void testDECOMPOSETABLE() {

		SMOImpl smo = null;

		try {
			smo = SMOFactory.createSMO("DECOMPOSE TABLE");
			smo.setSourceMajor(1);
			smo.setSourceMinor(1);
			smo.setTargetMajor(1);
			smo.setTargetMinor(2);
		} catch (SMOTypeUnknownException e) {
			e.printStackTrace();
		}

		smo.setTableName("emp");
		smo.setTableName2("emp_decomposed1");
		smo.setTableName3("emp_decomposed2");

		// The list for tableName2 is set with setAttributeList2, and the list for tableName3 with
		// setAttributeList3.
		Vector<String> columnNameList2 = new Vector <String> ();
		columnNameList2.add("eid");
		columnNameList2.add("title");
		smo.setAttributeList2(columnNameList2);

		Vector<String> columnNameList3 = new Vector <String> ();
		columnNameList3.add("eid");
		columnNameList3.add("test");
		smo.setAttributeList3(columnNameList3);

		
		System.out.println("-----------------------------------------");
		System.out.println(smo);


		SchemaHistory schemaHistory = generateSampleSchemaHistory();
		int[] versionNumbers = new int[2];
		versionNumbers[0] = 1;
		int[] version = versionNumbers;
		Schema schema = schemaHistory.getSchemaByVersion(version);		
		DEDSet dedSet = smo.getAllDEDs(schema);
		System.out.println(dedSet);

	}

	/**
	 * Joins emp_to_join1 (eid, title) and emp_to_join2 (eid, test) into emp_joined, using equality
	 * on eid as the join condition.
	 */
	public static void testJOINTABLE() {

		SMOImpl smo = null;

		try {
			smo = SMOFactory.createSMO("JOIN TABLE");
			smo.setSourceMajor(1);
			smo.setSourceMinor(1);
			smo.setTargetMajor(1);
			smo.setTargetMinor(2);
		} catch (SMOTypeUnknownException e) {
			e.printStackTrace();
		}

		// For JOIN, the inputs go in tableName/tableName2 and the result in tableName3. This
		// matches the MERGE layout.
		smo.setTableName("emp_to_join1");
		smo.setTableName2("emp_to_join2");
		smo.setTableName3("emp_joined");
		
		// The condition is built by adding to the public predicates and conjunctives lists
		// directly, giving the same one-predicate shape that the partition test gets from
		// constructors.
		Disjunctive targetConditions = new Disjunctive();
		Conjunctive conjunctive = new Conjunctive();
		Predicate predicate = new Predicate(new Term("emp_to_join1", "eid"), "=", new Term("emp_to_join2", "eid"));
		conjunctive.predicates.add(predicate);
		targetConditions.conjunctives.add(conjunctive);
		
		smo.setTargetConditions(targetConditions);

		
		System.out.println("-----------------------------------------");
		System.out.println(smo);


		SchemaHistory schemaHistory = generateSampleSchemaHistory();
		int[] versionNumbers = new int[2];
		versionNumbers[0] = 1;
		int[] version = versionNumbers;
		// The lookup still uses version {1, 0}, which holds both join inputs; emp_joined is
		// defined only in version 1.1.
		Schema schema = schemaHistory.getSchemaByVersion(version);		
		DEDSet dedSet = smo.getAllDEDs(schema);
		System.out.println(dedSet);

	}
	
}
