/*
 * Runs one schema modification operator (SMO) case after another and prints what each produces.
 * Each test asks SMOFactory for an operator by its type string, sets source version 1.0 and target
 * 2.0, and fills in its table names, column lists or conditions. It then prints the operator,
 * followed by the SQL that getSQLDDL builds against schema version 1.0. The sample history comes
 * from generateSampleSchemaHistory, and every test builds a fresh one, so no schema objects are
 * shared between tests. The tests that take an int use it to pick a naming variant: 0 gives
 * distinct output names, while 1 or 2 reuse a source table name as one of the outputs.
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
 * Console driver holding only static methods; it keeps no fields, so each test depends on nothing
 * but its own locals.
 */
public class MainSMODMtest {
	/**
	 * Calls each test once in a fixed order, and the partition, merge, decompose and join tests
	 * once per variant 0, 1 and 2. Each test prints a dashed separator before its output, which
	 * keeps the blocks apart on the console.
	 */
	public static void main(String[] args){
		testNOP();
		testCREATETABLE();
		testDROPTABLE();
		testRENAMETABLE();
		testCOPYTABLE();
		testPARTITIONTABLE(0);
		testPARTITIONTABLE(1);
		testPARTITIONTABLE(2);
		testMERGETABLE(0);
		testMERGETABLE(1);
		testMERGETABLE(2);
		testDECOMPOSETABLE(0);
		testDECOMPOSETABLE(1);
		testDECOMPOSETABLE(2);
		testJOINTABLE(0);
		testJOINTABLE(1);
		testJOINTABLE(2);
		testADDCOLUMN();
		testRENAMECOLUMN();
		testDROPCOLUMN();
	}
	
	/**
	 * Builds a history of two schemas. Version 1.0 holds emp plus the four merge and join source
	 * tables, and version 1.1 holds only emp_joined. Every test looks up {1, 0}, so the source
	 * tables are always taken from the first schema.
	 */
	public static SchemaHistory generateSampleSchemaHistory() {
		SchemaHistory schemaHistory = new SchemaHistory();
		Schema schema = new Schema();
		
		Table table = new Table("emp");
		schema.addTable(table);
		table.addColumn("eid", "Integer");
		table.addColumn("title", "Varchar(20)");
		table.addColumn("test", "Varchar(20)");
		table.addColumn("test2", "Varchar(20)");
		table.addColumn("test3", "Varchar(20)");
		table.addColumn("test4", "Varchar(20)");
		// These two numbers are the pair that getSchemaByVersion is later given as {1, 0}.
		schema.versionID = 1;
		schema.minorVersionID = 0;
		schemaHistory.schemas.add(schema);
		
		// The two merge inputs share eid, title, test and test2. Only the first has test3 and only
		// the second has test4, so a merge meets columns that exist on just one side.
		table = new Table("emp_to_merge1");
		schema.addTable(table);
		table.addColumn("eid", "Integer");
		table.addColumn("title", "Varchar(20)");
		table.addColumn("test", "Varchar(20)");
		table.addColumn("test2", "Varchar(20)");
		table.addColumn("test3", "Varchar(20)");
		
		table = new Table("emp_to_merge2");
		schema.addTable(table);
		table.addColumn("eid", "Integer");
		table.addColumn("title", "Varchar(20)");
		table.addColumn("test", "Varchar(20)");
		table.addColumn("test2", "Varchar(20)");
		table.addColumn("test4", "Varchar(20)");
		
		// The two join inputs share only eid and test2. The columns test and test3 exist only in
		// the first table, and title and test4 only in the second.
		table = new Table("emp_to_join1");
		schema.addTable(table);
		table.addColumn("eid", "Integer");
		table.addColumn("test", "Varchar(20)");
		table.addColumn("test2", "Varchar(20)");
		table.addColumn("test3", "Varchar(20)");
		
		table = new Table("emp_to_join2");
		schema.addTable(table);
		table.addColumn("eid", "Integer");
		table.addColumn("title", "Varchar(20)");
		table.addColumn("test2", "Varchar(20)");
		table.addColumn("test4", "Varchar(20)");
		
		// Second schema at minor version 1; none of the tests here request it.
		schema = new Schema();
		schema.versionID = 1;
		schema.minorVersionID = 1;
		schemaHistory.schemas.add(schema);
		
		// emp_joined exists only in version 1.1, so in JOIN variant 0 the output name is absent
		// from the source schema 1.0 that the SQL is built against.
		table = new Table("emp_joined");
		schema.addTable(table);
		table.addColumn("eid", "Integer");
		table.addColumn("title", "Varchar(20)");
		table.addColumn("test", "Varchar(20)");
		
		return schemaHistory;
	}
	
	public static void testCREATETABLE() {
		// Starts as null and is assigned inside the try block, from the factory and the version
		// setters.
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
		
		smo.setTableName("emp_new");
		
		// Names and types are paired by index: eid2 with Integer, title2 with Varchar(20), test2
		// with Varchar(20). The two vectors must therefore be filled in step.
		Vector<String> columnNameList = new Vector<String>();
		Vector<String> columnTypeList = new Vector<String>();
		columnNameList.add("eid2");
		columnTypeList.add("Integer");
		columnNameList.add("title2");
		columnTypeList.add("Varchar(20)");
		columnNameList.add("test2");
		columnTypeList.add("Varchar(20)");
		smo.setColumnNameList(columnNameList);
		smo.setColumnTypeList(columnTypeList);
		
		System.out.println("-----------------------------------------");
		System.out.println(smo);
		SchemaHistory schemaHistory = generateSampleSchemaHistory();
		
		// The array is {major, minor}, matching the source version set on the operator above.
		int[] version = new int[]{1, 0};
		Schema schema = schemaHistory.getSchemaByVersion(version);
		
		// Every test passes the same second argument to getSQLDDL, so outputs differ only by
		// operator and settings.
		System.out.println(smo.getSQLDDL(schema, "wikipedia_1"));
	}
	
	/**
	 * Drops emp, the six-column table of schema 1.0.
	 */
	public static void testDROPTABLE() {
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
		
		smo.setTableName("emp");
		
		System.out.println("-----------------------------------------");
		System.out.println(smo);
		SchemaHistory schemaHistory = generateSampleSchemaHistory();
		
		int[] version = new int[]{1, 0};
		Schema schema = schemaHistory.getSchemaByVersion(version);
		
		System.out.println(smo.getSQLDDL(schema, "wikipedia_1"));
	}
	
	public static void testRENAMETABLE() {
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
		
		// For a rename, tableName is the existing table and tableName2 is its new name.
		smo.setTableName("emp");
		smo.setTableName2("emp_renamed");
		
		System.out.println("-----------------------------------------");
		System.out.println(smo);
		SchemaHistory schemaHistory = generateSampleSchemaHistory();
		
		int[] version = new int[]{1, 0};
		Schema schema = schemaHistory.getSchemaByVersion(version);
		
		System.out.println(smo.getSQLDDL(schema, "wikipedia_1"));
	}
	
	public static void testCOPYTABLE() {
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
		
		smo.setTableName("emp");
		// Copies emp under the name emp_new, which is not present in schema 1.0.
		smo.setTableName2("emp_new");
		
		System.out.println("-----------------------------------------");
		System.out.println(smo);
		SchemaHistory schemaHistory = generateSampleSchemaHistory();
		
		int[] version = new int[]{1, 0};
		Schema schema = schemaHistory.getSchemaByVersion(version);
		
		System.out.println(smo.getSQLDDL(schema, "wikipedia_1"));
	}
	
	//partition table emp into two tables, selected by eid = const2 and eid = const3
	public static void testPARTITIONTABLE(int duplicate) {
		// duplicate selects the naming variant set below; any value other than 1 or 2 falls to the
		// distinct-name case.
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
		
		// Variant 1 makes the first output reuse the source name emp. Variant 2 makes the second
		// output reuse it. Otherwise the outputs are emp1 and emp2.
		if(duplicate == 1){
			smo.setTableName("emp");
			smo.setTableName2("emp");
			smo.setTableName3("emp2");
		}
		else if(duplicate == 2){
			smo.setTableName("emp");
			smo.setTableName2("emp1");
			smo.setTableName3("emp");
		}
		else{
			smo.setTableName("emp");
			smo.setTableName2("emp1");
			smo.setTableName3("emp2");
		}
		
		// Each output gets its own disjunction holding one conjunction of one predicate, set
		// through the setter with the matching number.
		Disjunctive targetConditions2 = new Disjunctive();
		Disjunctive targetConditions3 = new Disjunctive();
		// The two-argument Term names a table and a column; the one-argument Term carries the
		// right-hand operand.
		targetConditions2.add(new Conjunctive(new Predicate(new Term("emp", "eid"), "=", new Term("const2"))));
		targetConditions3.add(new Conjunctive(new Predicate(new Term("emp", "eid"), "=", new Term("const3"))));
		smo.setTargetConditions2(targetConditions2);
		smo.setTargetConditions3(targetConditions3);

		System.out.println("-----------------------------------------");
		System.out.println(smo);
		SchemaHistory schemaHistory = generateSampleSchemaHistory();
		
		int[] version = new int[]{1, 0};
		Schema schema = schemaHistory.getSchemaByVersion(version);
		
		System.out.println(smo.getSQLDDL(schema, "wikipedia_1"));
	}
	
	/**
	 * Merges two inputs into tableName3. Variant 1 writes the result under the first input's name,
	 * variant 2 under the second input's name, and variant 0 under the new name emp_merged.
	 */
	public static void testMERGETABLE(int duplicate) {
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
		
		if(duplicate == 1){
			smo.setTableName("emp_to_merge1");
			smo.setTableName2("emp_to_merge2");
			smo.setTableName3("emp_to_merge1");
		}
		else if(duplicate == 2){
			smo.setTableName("emp_to_merge1");
			smo.setTableName2("emp_to_merge2");
			smo.setTableName3("emp_to_merge2");
		}
		else{
			smo.setTableName("emp_to_merge1");
			smo.setTableName2("emp_to_merge2");
			smo.setTableName3("emp_merged");
		}

		System.out.println("-----------------------------------------");
		System.out.println(smo);
		SchemaHistory schemaHistory = generateSampleSchemaHistory();
		
		int[] version = new int[]{1, 0};
		Schema schema = schemaHistory.getSchemaByVersion(version);
		
		System.out.println(smo.getSQLDDL(schema, "wikipedia_1"));
	}
	
	public static void testDECOMPOSETABLE(int duplicate) {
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
		
		// Variants 1 and 2 reuse the source name emp for the first and the second output
		// respectively.
		if(duplicate == 1){
			smo.setTableName("emp");
			smo.setTableName2("emp");
			smo.setTableName3("emp_decomposed2");
		}
		else if(duplicate == 2){
			smo.setTableName("emp");
			smo.setTableName2("emp_decomposed1");
			smo.setTableName3("emp");
		}
		else{
			smo.setTableName("emp");
			smo.setTableName2("emp_decomposed1");
			smo.setTableName3("emp_decomposed2");
		}
		
		// Both attribute lists keep eid and test2. List 2 adds title and test3, and list 3 adds
		// test and test4. Together they cover all six emp columns, with eid and test2 appearing in
		// both.
		Vector<String> columnNameList2 = new Vector<String>();
		columnNameList2.add("eid"); 
		columnNameList2.add("title"); 
		columnNameList2.add("test2"); 
		columnNameList2.add("test3");
		
		smo.setAttributeList2(columnNameList2);
		
		Vector<String> columnNameList3 = new Vector<String>();
		columnNameList3.add("eid");
		columnNameList3.add("test"); 
		columnNameList3.add("test2");
		columnNameList3.add("test4");
		
		smo.setAttributeList3(columnNameList3);
		
		
		System.out.println("-----------------------------------------");
		System.out.println(smo);
		SchemaHistory schemaHistory = generateSampleSchemaHistory();
		
		int[] version = new int[]{1, 0};
		Schema schema = schemaHistory.getSchemaByVersion(version);
		
		System.out.println(smo.getSQLDDL(schema, "wikipedia_1"));
	}
	
	@SuppressWarnings("unchecked")
	public static void testJOINTABLE(int duplicate) {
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
		
		// Variant 1 writes the join result under the first input's name, variant 2 under the
		// second's, and variant 0 under emp_joined.
		if(duplicate == 1){
			smo.setTableName("emp_to_join1");
			smo.setTableName2("emp_to_join2");
			smo.setTableName3("emp_to_join1");
		}
		else if(duplicate == 2){
			smo.setTableName("emp_to_join1");
			smo.setTableName2("emp_to_join2");
			smo.setTableName3("emp_to_join2");
		}
		else{
			smo.setTableName("emp_to_join1");
			smo.setTableName2("emp_to_join2");
			smo.setTableName3("emp_joined");
		}
		
		// Only this test and testRENAMECOLUMN set a DBMS type; the other tests leave it unset.
		smo.setTypeofDBMS("MYSQL");
		
		// Builds the condition by adding to the public predicates and conjunctives lists directly,
		// unlike the constructor form used in the partition test. The single predicate equates eid
		// in the two inputs.
		Disjunctive targetConditions = new Disjunctive();
		Conjunctive conjunctive = new Conjunctive();
		Predicate predicate = new Predicate(new Term("emp_to_join1", "eid"), "=", new Term("emp_to_join2", "eid"));
		conjunctive.predicates.add(predicate);
		targetConditions.conjunctives.add(conjunctive);
		smo.setTargetConditions(targetConditions);
		
		System.out.println("-----------------------------------------");
		System.out.println(smo);
		SchemaHistory schemaHistory = generateSampleSchemaHistory();
		
		int[] version = new int[]{1, 0};
		Schema schema = schemaHistory.getSchemaByVersion(version);
		
		System.out.println(smo.getSQLDDL(schema, "wikipedia_1"));
	}
	
	public static void testADDCOLUMN() {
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
		
		// Besides the new column's name and type, the operator is given a function name and an
		// argument list that holds the single column eid.
		smo.setFunctionName("myfunc");
		Vector<String> functionArgs = new Vector<String>();
		functionArgs.add("eid");
		smo.setFunctionArgs(functionArgs);
		
		smo.setTableName("emp");
		smo.setColumnName("added");
		smo.setColumnType("Varchar(20)");

		System.out.println("-----------------------------------------");
		System.out.println(smo);
		SchemaHistory schemaHistory = generateSampleSchemaHistory();
		
		int[] version = new int[]{1, 0};
		Schema schema = schemaHistory.getSchemaByVersion(version);
		
		System.out.println(smo.getSQLDDL(schema, "wikipedia_1"));
	}
	
	/**
	 * Drops eid, the first column of emp.
	 */
	public static void testDROPCOLUMN() {
		SMOImpl smo = null;
		try {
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
		SchemaHistory schemaHistory = generateSampleSchemaHistory();
		
		int[] version = new int[]{1, 0};
		Schema schema = schemaHistory.getSchemaByVersion(version);
		
		System.out.println(smo.getSQLDDL(schema, "wikipedia_1"));
	}
	
	public static void testRENAMECOLUMN() {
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
		// Set before the names; the DBMS type is the only setting that distinguishes this test
		// from the column rename shape used elsewhere.
		smo.setTypeofDBMS("MYSQL");
		
		smo.setTableName("emp");
		// columnName is the existing column and columnName2 its new name.
		smo.setColumnName("eid");
		smo.setColumnName2("eid_renamed");
		
		System.out.println("-----------------------------------------");
		System.out.println(smo);
		SchemaHistory schemaHistory = generateSampleSchemaHistory();
		
		int[] version = new int[]{1, 0};
		Schema schema = schemaHistory.getSchemaByVersion(version);
		
		System.out.println(smo.getSQLDDL(schema, "wikipedia_1"));
	}
	
	/**
	 * Only the four version numbers are set; no table or column names are given before printing
	 * and generating SQL.
	 */
	public static void testNOP() {
		SMOImpl smo = null;
		try {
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
		SchemaHistory schemaHistory = generateSampleSchemaHistory();
		
		int[] version = new int[]{1, 0};
		Schema schema = schemaHistory.getSchemaByVersion(version);
		
		System.out.println(smo.getSQLDDL(schema, "wikipedia_1"));
	}
}
