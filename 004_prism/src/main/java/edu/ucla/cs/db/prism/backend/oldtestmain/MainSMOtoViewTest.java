/*
 * Builds one schema-modification operator of each kind through SMOFactory, fills in its table,
 * column and condition settings, and prints the operator followed by the SQL view text that
 * getSQLView returns for it. Every test method follows the same path: create the operator by its
 * type name, set the same source and target version numbers, set the fields its kind uses, then
 * build a fresh sample schema history and look up the schema for version {1, 0}. No state is
 * shared between tests, since each builds its own operator and its own history. Output goes only
 * to standard output, with a dashed separator line before each case.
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

public class MainSMOtoViewTest {

	/**
	 * Runs all twelve cases in sequence; the order here differs from the declaration order below
	 * and only affects the order of the printed output, because each case is self-contained.
	 */
	public static void main(String[] args) {
		testADDCOLUMN();
		testCOPYTABLE();
		testCREATETABLE();
		testRENAMETABLE();
		testDROPCOLUMN ();
		testDROPTABLE();
		testNOP();
		testRENAMECOLUMN();		
		testPARTITIONTABLE();
		testMERGETABLE();
		testDECOMPOSETABLE();
		testJOINTABLE();
	}
	
	/**
	 * Builds the two-entry history that every test uses as input. The first schema, version 1.0,
	 * holds emp plus the source tables for the merge and join cases; the second, version 1.1,
	 * holds only emp_joined, whose columns eid, title and test are the union of emp_to_join1 (eid,
	 * test) and emp_to_join2 (eid, title).
	 */
	public static SchemaHistory generateSampleSchemaHistory(){
		SchemaHistory schemaHistory = new SchemaHistory();
		Schema schema = new Schema();
		Table table;
		
		table = new Table("emp");
		schema.addTable(table);
		table.addColumn("eid");
		table.addColumn("title");
		table.addColumn("test");
		
		// These are the major and minor numbers that the tests' lookup array {1, 0} corresponds
		// to.
		schema.versionID = 1;
		schema.minorVersionID = 0;
		schemaHistory.schemas.add(schema);
		
		// The same schema object that was just added to the history keeps receiving tables, so the
		// merge and join source tables also belong to version 1.0.
		table = new Table("emp_to_merge1");
		schema.addTable(table);
		table.addColumn("eid");
		table.addColumn("title");
		table.addColumn("test");
		
		table = new Table("emp_to_merge2");
		schema.addTable(table);
		table.addColumn("eid");
		table.addColumn("title");
		table.addColumn("test");
		
		table = new Table("emp_to_join1");
		schema.addTable(table);
		table.addColumn("eid");
		table.addColumn("test");
		
		table = new Table("emp_to_join2");
		schema.addTable(table);
		table.addColumn("eid");
		table.addColumn("title");
		
		
		// A new Schema starts the second history entry; from here on table refers only to tables
		// of version 1.1.
		schema = new Schema();
		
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
	 * Renames emp, a table of the version 1.0 sample schema, to emp_renamed, a name not present in
	 * either sample schema.
	 */
	public static void testRENAMETABLE(){
		
		SMOImpl smo = null;
		// The version setters sit inside the try so they run only after the factory has returned
		// an operator; every case uses source 2.2 and target 2.1.
		try {
			smo = SMOFactory.createSMO("RENAME TABLE");
			smo.setSourceMajor(2);
			smo.setSourceMinor(2);
			smo.setTargetMajor(2);
			smo.setTargetMinor(1);
		} catch (SMOTypeUnknownException e) {
			e.printStackTrace();
		}
		smo.setTableName("emp");
		smo.setTableName2("emp_renamed");
		
		System.out.println ("-----------------------------------------");
		System.out.println (smo);
		SchemaHistory schemaHistory = generateSampleSchemaHistory();
		// A new int array is zero-filled, so after the next line the requested version is {1, 0},
		// the same major and minor numbers as the first sample schema.
		int[] versionNumbers = new int[2];
		versionNumbers[0] = 1;
		
		int[] version = versionNumbers;
		Schema schema = schemaHistory.getSchemaByVersion(version);
		// The same pair of names, wikipedia_1 and wikipedia_2, is passed to getSQLView in every
		// case.
		System.out.println (smo.getSQLView(schema, "wikipedia_1", "wikipedia_2"));
	}
	
	
	/**
	 * Adds a column named added to emp, giving the operator the function name myfunc and a
	 * one-element argument list holding the existing column eid.
	 */
	public static void testADDCOLUMN(){

		SMOImpl smo = null;
		try {
			smo = SMOFactory.createSMO("ADD COLUMN");
			smo.setSourceMajor(2);
			smo.setSourceMinor(2);
			smo.setTargetMajor(2);
			smo.setTargetMinor(1);
		} catch (SMOTypeUnknownException e) {
			e.printStackTrace();
		}
		smo.setFunctionName("myfunc");
		@SuppressWarnings("unchecked")
		Vector<String> v = new Vector<String>();
		v.add("eid");
		smo.setFunctionArgs(v);
		smo.setTableName("emp");
		smo.setColumnName("added");
		
		System.out.println ("-----------------------------------------");
		System.out.println (smo);
		SchemaHistory schemaHistory = generateSampleSchemaHistory();
		int[] versionNumbers = new int[2];
		versionNumbers[0] = 1;
		
		int[] version = versionNumbers;
		Schema schema = schemaHistory.getSchemaByVersion(version);
		System.out.println (smo.getSQLView(schema, "wikipedia_1", "wikipedia_2"));
	}
	
	/**
	 * Drops eid, one of the three columns of emp in the version 1.0 sample schema.
	 */
	public static void testDROPCOLUMN(){
		
		SMOImpl smo = null;
		try {
			smo = SMOFactory.createSMO("DROP COLUMN");
			smo.setSourceMajor(2);
			smo.setSourceMinor(2);
			smo.setTargetMajor(2);
			smo.setTargetMinor(1);
		} catch (SMOTypeUnknownException e) {
			e.printStackTrace();
		}
		smo.setTableName("emp");
		smo.setColumnName("eid");
		
		System.out.println ("-----------------------------------------");
		System.out.println (smo);
		SchemaHistory schemaHistory = generateSampleSchemaHistory();
		int[] versionNumbers = new int[2];
		versionNumbers[0] = 1;
		
		int[] version = versionNumbers;
		Schema schema = schemaHistory.getSchemaByVersion(version);
		System.out.println (smo.getSQLView(schema, "wikipedia_1", "wikipedia_2"));
		
	}
	
	/**
	 * Creates emp_new with columns eid2, title2 and test2; neither the table name nor any of these
	 * column names appears in the sample schema.
	 */
	public static void testCREATETABLE(){
		
		SMOImpl smo = null;
		try {
			smo = SMOFactory.createSMO("CREATE TABLE");
			smo.setSourceMajor(2);
			smo.setSourceMinor(2);
			smo.setTargetMajor(2);
			smo.setTargetMinor(1);
		} catch (SMOTypeUnknownException e) {
			e.printStackTrace();
		}
		smo.setTableName("emp_new");
		@SuppressWarnings("unchecked")
		Vector<String> v = new Vector<String>();
		v.add("eid2");
		v.add("title2");
		v.add("test2");
		smo.setColumnNameList(v);
		
		System.out.println ("-----------------------------------------");
		System.out.println (smo);
		SchemaHistory schemaHistory = generateSampleSchemaHistory();
		int[] versionNumbers = new int[2];
		versionNumbers[0] = 1;
		
		int[] version = versionNumbers;
		Schema schema = schemaHistory.getSchemaByVersion(version);
		System.out.println (smo.getSQLView(schema, "wikipedia_1", "wikipedia_2"));
	}
	
	/**
	 * Drops emp; only the table name is set, as the operator needs no column data here.
	 */
	public static void testDROPTABLE(){
		
		SMOImpl smo = null;
		try {
			smo = SMOFactory.createSMO("DROP TABLE");
			smo.setSourceMajor(2);
			smo.setSourceMinor(2);
			smo.setTargetMajor(2);
			smo.setTargetMinor(1);
		} catch (SMOTypeUnknownException e) {
			e.printStackTrace();
		}
		smo.setTableName("emp");
		
		System.out.println ("-----------------------------------------");
		System.out.println (smo);
		SchemaHistory schemaHistory = generateSampleSchemaHistory();
		int[] versionNumbers = new int[2];
		versionNumbers[0] = 1;
		
		int[] version = versionNumbers;
		Schema schema = schemaHistory.getSchemaByVersion(version);
		System.out.println (smo.getSQLView(schema, "wikipedia_1", "wikipedia_2"));
	}

	/**
	 * Only the type and the version numbers are set, so this case shows the output of an operator
	 * with no table, column or condition fields filled in.
	 */
	public static void testNOP(){
		
		SMOImpl smo = null;
		try {
			smo = SMOFactory.createSMO("NOP");
			smo.setSourceMajor(2);
			smo.setSourceMinor(2);
			smo.setTargetMajor(2);
			smo.setTargetMinor(1);
		} catch (SMOTypeUnknownException e) {
			e.printStackTrace();
		}
		System.out.println ("-----------------------------------------");
		System.out.println (smo);
		SchemaHistory schemaHistory = generateSampleSchemaHistory();
		int[] versionNumbers = new int[2];
		versionNumbers[0] = 1;
		
		int[] version = versionNumbers; 
		Schema schema = schemaHistory.getSchemaByVersion(version);
		System.out.println (smo.getSQLView(schema, "wikipedia_1", "wikipedia_2"));
	}

	
	/**
	 * Copies emp into emp_new, so the target keeps emp's columns eid, title and test under a new
	 * table name.
	 */
	public static void testCOPYTABLE(){
		
		SMOImpl smo = null;
		try {
			smo = SMOFactory.createSMO("COPY TABLE");
			smo.setSourceMajor(2);
			smo.setSourceMinor(2);
			smo.setTargetMajor(2);
			smo.setTargetMinor(1);
		} catch (SMOTypeUnknownException e) {
			e.printStackTrace();
		}
		smo.setTableName("emp");
		smo.setTableName2("emp_new");
		
		System.out.println ("-----------------------------------------");
		System.out.println (smo);
		SchemaHistory schemaHistory = generateSampleSchemaHistory();
		int[] versionNumbers = new int[2];
		versionNumbers[0] = 1;
		
		int[] version = versionNumbers;
		Schema schema = schemaHistory.getSchemaByVersion(version);
		System.out.println (smo.getSQLView(schema, "wikipedia_1", "wikipedia_2"));
	}
	
	/**
	 * Renames column eid of emp to eid_renamed; setColumnName holds the old name and
	 * setColumnName2 the new one.
	 */
	public static void testRENAMECOLUMN(){
		
		SMOImpl smo = null;
		try {
			smo = SMOFactory.createSMO("RENAME COLUMN");
			smo.setSourceMajor(2);
			smo.setSourceMinor(2);
			smo.setTargetMajor(2);
			smo.setTargetMinor(1);
		} catch (SMOTypeUnknownException e) {
			e.printStackTrace();
		}
		smo.setTableName("emp");
		smo.setColumnName("eid");
		smo.setColumnName2("eid_renamed");
		
		System.out.println ("-----------------------------------------");
		System.out.println (smo);
		SchemaHistory schemaHistory = generateSampleSchemaHistory();
		int[] versionNumbers = new int[2];
		versionNumbers[0] = 1;
		
		int[] version = versionNumbers;
		Schema schema = schemaHistory.getSchemaByVersion(version);
		System.out.println (smo.getSQLView(schema, "wikipedia_1", "wikipedia_2"));
	}
	
	/**
	 * Splits emp into emp2 and emp3, each chosen by its own condition on emp.eid.
	 */
	public static void testPARTITIONTABLE(){
		
		SMOImpl smo = null;
		try {
			smo = SMOFactory.createSMO("PARTITION TABLE");
			smo.setSourceMajor(2);
			smo.setSourceMinor(2);
			smo.setTargetMajor(2);
			smo.setTargetMinor(1);
		} catch (SMOTypeUnknownException e) {
			e.printStackTrace();
		}
		smo.setTableName("emp");
		smo.setTableName2("emp2");
		smo.setTableName3("emp3");
		
		// Each target gets its own condition: a disjunction holding one conjunction with a single
		// predicate, emp.eid = const2 for emp2 and emp.eid = const3 for emp3, where the right side
		// is a one-argument Term.
		Disjunctive targetConditions2 = new Disjunctive();
		Disjunctive targetConditions3 = new Disjunctive();
		
		targetConditions2.add(new Conjunctive(new Predicate(new Term("emp", "eid"), "=", new Term("const2"))));
		targetConditions3.add(new Conjunctive(new Predicate(new Term("emp", "eid"), "=", new Term("const3"))));
		
		smo.setTargetConditions2(targetConditions2);
		smo.setTargetConditions3(targetConditions3);
		
		System.out.println ("-----------------------------------------");
		System.out.println (smo);
		SchemaHistory schemaHistory = generateSampleSchemaHistory();
		int[] versionNumbers = new int[2];
		versionNumbers[0] = 1;
		
		int[] version = versionNumbers;
		Schema schema = schemaHistory.getSchemaByVersion(version);
		System.out.println (smo.getSQLView(schema, "wikipedia_1", "wikipedia_2"));
	}
	
	/**
	 * Merges two source tables that have identical columns eid, title and test in version 1.0 into
	 * emp_merged, a name that is absent from the sample schema.
	 */
	public static void testMERGETABLE(){
		
		SMOImpl smo = null;
		try {
			smo = SMOFactory.createSMO("MERGE TABLE");
			smo.setSourceMajor(2);
			smo.setSourceMinor(2);
			smo.setTargetMajor(2);
			smo.setTargetMinor(1);
		} catch (SMOTypeUnknownException e) {
			e.printStackTrace();
		}
		smo.setTableName("emp_to_merge1");
		smo.setTableName2("emp_to_merge2");
		smo.setTableName3("emp_merged");
	
		
		System.out.println ("-----------------------------------------");
		System.out.println (smo);
		SchemaHistory schemaHistory = generateSampleSchemaHistory();
		int[] versionNumbers = new int[2];
		versionNumbers[0] = 1;
		
		int[] version = versionNumbers;
		Schema schema = schemaHistory.getSchemaByVersion(version);
		System.out.println (smo.getSQLView(schema, "wikipedia_1", "wikipedia_2"));
	}

	/**
	 * Splits emp by columns into emp_decomposed1 and emp_decomposed2; attribute list 2 belongs to
	 * table name 2 and list 3 to table name 3.
	 */
	public static void testDECOMPOSETABLE(){
		
		SMOImpl smo = null;
		try {
			smo = SMOFactory.createSMO("DECOMPOSE TABLE");
			smo.setSourceMajor(2);
			smo.setSourceMinor(2);
			smo.setTargetMajor(2);
			smo.setTargetMinor(1);
		} catch (SMOTypeUnknownException e) {
			e.printStackTrace();
		}
		smo.setTableName("emp");
		smo.setTableName2("emp_decomposed1");
		smo.setTableName3("emp_decomposed2");
		
		// The two attribute lists together cover all three columns of emp and share only eid,
		// which therefore appears in both output tables.
		@SuppressWarnings("unchecked")
		Vector<String> columnNameList2 = new Vector<String>();
		columnNameList2.add("eid");
		columnNameList2.add("title");
		
		smo.setAttributeList2(columnNameList2);
		
		@SuppressWarnings("unchecked")
		Vector<String> columnNameList3 = new Vector<String>();
		columnNameList3.add("eid");
		columnNameList3.add("test");
		
		smo.setAttributeList3(columnNameList3);
	
		
		System.out.println ("-----------------------------------------");
		System.out.println (smo);
		SchemaHistory schemaHistory = generateSampleSchemaHistory();
		int[] versionNumbers = new int[2];
		versionNumbers[0] = 1;
		
		int[] version = versionNumbers;
		Schema schema = schemaHistory.getSchemaByVersion(version);
		System.out.println (smo.getSQLView(schema, "wikipedia_1", "wikipedia_2"));
	}
	
	/**
	 * Joins emp_to_join1 and emp_to_join2 into emp_joined, the one table of version 1.1, whose
	 * columns match the union of the two sources.
	 */
	public static void testJOINTABLE(){
		
		SMOImpl smo = null;
		try {
			smo = SMOFactory.createSMO("JOIN TABLE");
			smo.setSourceMajor(2);
			smo.setSourceMinor(2);
			smo.setTargetMajor(2);
			smo.setTargetMinor(1);
		} catch (SMOTypeUnknownException e) {
			e.printStackTrace();
		}
		smo.setTableName("emp_to_join1");
		smo.setTableName2("emp_to_join2");
		smo.setTableName3("emp_joined");
		
		// Builds the same Disjunctive, Conjunctive, Predicate nesting as the partition case, but
		// by adding to the public conjunctives and predicates collections directly instead of
		// through constructors and add; the predicate equates eid across the two source tables.
		Disjunctive targetConditions = new Disjunctive();
		Conjunctive conjunctive = new Conjunctive();
		Predicate predicate = new Predicate(new Term("emp_to_join1", "eid"), "=", new Term("emp_to_join2", "eid"));
		
		conjunctive.predicates.add(predicate);
		targetConditions.conjunctives.add(conjunctive);
		smo.setTargetConditions(targetConditions);
		
		System.out.println ("-----------------------------------------");
		System.out.println (smo);
		SchemaHistory schemaHistory = generateSampleSchemaHistory();
		int[] versionNumbers = new int[2];
		versionNumbers[0] = 1;
		
		int[] version = versionNumbers;
		Schema schema = schemaHistory.getSchemaByVersion(version);
		System.out.println (smo.getSQLView(schema, "wikipedia_1", "wikipedia_2"));
	}
	
}
