/*
 * Builds a small two-version example for one schema modification operation, named by a type
 * string, and times how long the rewrite engine takes on a sample query. testRewriteEngine passes
 * the same type string to three generators: an SMO sequence history, a schema history with
 * versions 1.0 and 2.0, and a one-column SELECT. The generators match the string
 * case-insensitively, so they must agree on the spelling of each name. DEDs are derived from each
 * SMO against a clone of the version 1 schema. They are then handed, with the schema history, to
 * PrimRewriteEngine, which rewrites the query and prints the result and the elapsed milliseconds.
 */
package edu.ucla.cs.db.prism.backend.oldtestmain;

import edu.ucla.cs.db.prism.backend.SQL.RelationDeclaration;
import edu.ucla.cs.db.prism.backend.SQL.SQL;
import edu.ucla.cs.db.prism.backend.SQL.SQLUnion;
import edu.ucla.cs.db.prism.backend.SQL.SelectAttribute;
import edu.ucla.cs.db.prism.backend.ded.DEDSet;
import edu.ucla.cs.db.prism.backend.ded.DEDSetHistory;
import edu.ucla.cs.db.prism.backend.exception.ErrorRewritingException;
import edu.ucla.cs.db.prism.backend.rewrite.PrimRewriteEngine;
import edu.ucla.cs.db.prism.backend.schema.Schema;
import edu.ucla.cs.db.prism.backend.schema.SchemaHistory;
import edu.ucla.cs.db.prism.backend.schema.Table;
import edu.ucla.cs.db.prism.backend.smo.SMOImpl;
import edu.ucla.cs.db.prism.backend.smo.util.Conjunctive;
import edu.ucla.cs.db.prism.backend.smo.util.Disjunctive;
import edu.ucla.cs.db.prism.backend.smo.util.Predicate;
import edu.ucla.cs.db.prism.backend.smo.util.SMOFactory;
import edu.ucla.cs.db.prism.backend.smo.util.SMOSequence;
import edu.ucla.cs.db.prism.backend.smo.util.SMOSequenceHistory;
import edu.ucla.cs.db.prism.backend.smo.util.SMOTypeUnknownException;
import edu.ucla.cs.db.prism.backend.smo.util.Term;
import edu.ucla.cs.db.prism.backend.util.Stopwatch;

import java.util.Iterator;
import java.util.Vector;

/**
 * Holds only static methods; the generated histories and query pass between them through local
 * variables in testRewriteEngine, not through fields.
 */
public class MainSMOtoDEDTest {

	public static void main(String[] args) {
		// Runs only the CREATE TABLE scenario; to try another, pass one of the names that all
		// three generators test for, such as "RENAME TABLE" or "JOIN TABLE".
		testRewriteEngine("CREATE TABLE");
	}

	/**
	 * Runs one scenario in a fixed order: build the inputs, turn every SMO into DEDs, build the
	 * engine from both histories, then rewrite and time the query. The engine is created only
	 * after the loop, so it receives a DEDSetHistory that already holds every DEDSet.
	 */
	public static void testRewriteEngine(String type) {
		// Both histories come from the same type string, so the tables the SMO names are the ones
		// that appear in the two schemas.
		SchemaHistory schemaHistory = generateSampleSchemaHistory(type);
		SMOSequenceHistory ssh = generateSMOSequenceHistory(type);
		DEDSetHistory dedSetHistory = new DEDSetHistory();
		// The outer loop walks sequences and the inner loop walks the SMOs of each one; with the
		// generator below, that is one sequence holding one SMO.
		Iterator<SMOSequence> smoIt = ssh.smoSequences.iterator();
		// Prints the whole SMO history before any DEDs are derived, so the printed operation can
		// be compared with the constraints printed after it.
		System.out.println(ssh);
		while(smoIt.hasNext())
		{
			SMOSequence ss = smoIt.next();
			Iterator<SMOImpl> sIt = ss.smos.iterator();
			while(sIt.hasNext())
			{
				SMOImpl smo = sIt.next();
				// Each SMO is evaluated against the first schema in the history, which the
				// generator adds first as version 1.0. If type matched no branch there, the
				// history has no first schema to take. Each call receives its own clone rather
				// than the instance kept in schemaHistory, which is the one the engine gets later.
				DEDSet ds = smo.getAllDEDs(schemaHistory.schemas.firstElement().clone());
				// Only prints the DEDs; getDEDs is given a second fresh clone, and its result is
				// not stored. The DEDSet kept for rewriting is the one from getAllDEDs above.
				System.out.println(smo.getDEDs(schemaHistory.schemas.firstElement().clone()));
				// DEDSets are appended in the order the SMOs are visited, sequence by sequence.
				dedSetHistory.add(ds);
				
			}
		}
		// The engine gets the same schemaHistory whose first schema was cloned above, together
		// with the DEDs gathered from every SMO.
		PrimRewriteEngine pre = new PrimRewriteEngine(schemaHistory, dedSetHistory);
		SQL inputSQL = generateSampleSQL(type);
		// The timer starts after DED generation and stops right after rewrite returns or fails, so
		// the printed time covers only the rewrite call.
		Stopwatch timer = new Stopwatch();
		timer.start();
		SQLUnion sqlUnion = null;
		try {
			// The four integers are the same 1, 0, 2, 0 used for the SMO's source and target major
			// and minor numbers and for the two schemas' versionID and minorVersionID.
			sqlUnion = pre.rewrite(inputSQL, 1, 0, 2, 0);
		} catch (ErrorRewritingException e) {
			// On failure the trace is printed and sqlUnion stays null, so the line below prints
			// "null" and a time is still reported.
			e.printStackTrace();
		}
		timer.stop();
		// Uses print, not println; the leading newline in the next string puts the timing on its
		// own line.
		System.out.print(sqlUnion);
		System.out.println("\nRewriting elapsed time: " + timer.getElapsedTime() + " ms");
	}
	
	
	/**
	 * Builds a history holding one sequence from version 1 to 2 that contains one SMO made by
	 * SMOFactory for type. It then fills in the fields that kind of operation reads: table names,
	 * column names or lists, conditions, or a default constant.
	 */
	private static SMOSequenceHistory generateSMOSequenceHistory(String type) {
		SMOSequenceHistory ssh = new SMOSequenceHistory();
		SMOSequence ss = new SMOSequence();
		// These sequence versions carry only major numbers; the SMO itself also gets minor numbers
		// of 0 below.
		ss.sourceVersion = 1;
		ss.targetVersion = 2;
		SMOImpl smo = null;
		try {
			// If the factory does not know type, the trace is printed and smo stays null for the
			// branch checks that follow.
			smo = SMOFactory.createSMO(type);
			smo.setSourceMajor(1);
			smo.setSourceMinor(0);
			smo.setTargetMajor(2);
			smo.setTargetMinor(0);
		} catch (SMOTypeUnknownException e) {
			e.printStackTrace();
		}
		// The branches are checked case-insensitively and type can equal only one of the names, so
		// at most one branch sets fields. For an unlisted name the SMO is added with only its
		// version numbers set.
		if(type.equalsIgnoreCase("RENAME COLUMN"))
		{
			smo.setTableName("emp");
			smo.setColumnName("old_col");
			smo.setColumnName2("renamed_col");
		}
		else if(type.equalsIgnoreCase("PARTITION TABLE"))
		{
			smo.setTableName("emp");
			smo.setTableName2("emp_part1");
			smo.setTableName3("emp_part2");
			// Each partition gets its own condition: one conjunct comparing emp.eid for equality
			// with a Term built from a single string, one Term value per target table.
			Disjunctive targetConditions2 = new Disjunctive();
			Disjunctive targetConditions3 = new Disjunctive();
			targetConditions2.add(new Conjunctive(new Predicate(new Term("emp","eid"), "=", new Term("const2"))));
			targetConditions3.add(new Conjunctive(new Predicate(new Term("emp","eid"), "=", new Term("const3"))));
			smo.setTargetConditions2(targetConditions2);
			smo.setTargetConditions3(targetConditions3);
		}
		else if(type.equalsIgnoreCase("MERGE TABLE"))
		{
			smo.setTableName("emp_to_merge1");
			smo.setTableName2("emp_to_merge2");
			smo.setTableName3("emp_to_merge2");
		}
		else if(type.equalsIgnoreCase("DECOMPOSE TABLE"))
		{
			smo.setTableName("emp");
			smo.setTableName2("emp_decomposed1");
			smo.setTableName3("emp_decomposed2");
			// The two attribute lists share eid and split the other columns, matching
			// emp_decomposed1 (eid, title) and emp_decomposed2 (eid, test) in the version 2
			// schema.
			Vector<String> columnNameList2 = new Vector<String>();
			columnNameList2.add("eid");
			columnNameList2.add("title");
			smo.setAttributeList2(columnNameList2);
			Vector<String> columnNameList3 = new Vector<String>();
			columnNameList3.add("eid");
			columnNameList3.add("test");
			smo.setAttributeList3(columnNameList3);
		}
		else if(type.equalsIgnoreCase("DROP TABLE"))
		{
			smo.setTableName("emp");
		}
		else if(type.equalsIgnoreCase("NOP"))
		{
			//nothing
		}
		else if(type.equalsIgnoreCase("CREATE TABLE"))
		{
			smo.setTableName("emp_created");
			// These three column names are the same ones the version 2 schema gives emp_created.
			Vector<String> v = new Vector<String>();
			v.add("a");
			v.add("b");
			v.add("c");
			smo.setColumnNameList(v);
		}
		else if(type.equalsIgnoreCase("DROP COLUMN"))
		{
			smo.setTableName("emp");
			smo.setColumnName("tobedropped");
		}
		else if(type.equalsIgnoreCase("COPY TABLE"))
		{
			smo.setTableName("emp");
			smo.setTableName2("emp_copy");
		}
		else if(type.equalsIgnoreCase("JOIN TABLE"))
		{
			smo.setTableName("emp_to_join1");
			smo.setTableName2("emp_to_join2");
			smo.setTableName3("emp_joined");
			// The join condition is one disjunct holding one conjunct with a single predicate,
			// emp_to_join1.myid = emp_to_join2.eid. Here the lists are filled through their public
			// fields, where the partition branch uses add and the Conjunctive constructor.
			Disjunctive targetConditions = new Disjunctive();
			Conjunctive o = new Conjunctive();
			Predicate p = new Predicate(new Term("emp_to_join1","myid"),"=",new Term("emp_to_join2","eid"));
			o.predicates.add(p);
			targetConditions.conjunctives.add(o);
			smo.setTargetConditions(targetConditions);
		}
		else if(type.equalsIgnoreCase("RENAME TABLE"))
		{
			smo.setTableName("emp");
			smo.setTableName2("emp2");
		}
		// A plain if rather than else if, but since ADD COLUMN equals none of the earlier names,
		// it still runs only when no other branch did.
		if(type.equalsIgnoreCase("ADD COLUMN"))
		{
			smo.setTableName("emp");
			smo.setColumnName("added_col");
			// The default constant is passed as a plain string.
			smo.setDefaultConstant("cost");
		}
		// ss is added by reference, so the SMO added to it on the next line is still visible
		// through ssh.
		ssh.smoSequences.add(ss);
		ss.smos.add(smo);
		return ssh;
	}

	/**
	 * Builds a query that selects one column, alias S0, from one relation declared as R0. In every
	 * branch the table and column exist in the version 2 schema built for the same type. An
	 * unlisted type returns a SQL with empty select and from lists.
	 */
	public static SQL generateSampleSQL(String type) {
		SQL sql = new SQL();
		if(type.equalsIgnoreCase("RENAME COLUMN"))
		{
			// The same R0 appears in both the select attribute and the relation declaration, which
			// ties the column to its table.
			sql.select.selectAttributes.add(new SelectAttribute("S0","R0","renamed_col"));
			sql.from.relationDeclarations.add(new RelationDeclaration("emp","R0"));
		}
		if(type.equalsIgnoreCase("PARTITION TABLE"))
		{
			sql.select.selectAttributes.add(new SelectAttribute("S0","R0","test"));
			sql.from.relationDeclarations.add(new RelationDeclaration("emp_part1","R0"));
		}
		if(type.equalsIgnoreCase("MERGE TABLE"))
		{
			sql.select.selectAttributes.add(new SelectAttribute("S0","R0","eid"));
			sql.from.relationDeclarations.add(new RelationDeclaration("emp_to_merge2","R0"));
		}
		if(type.equalsIgnoreCase("DECOMPOSE TABLE"))
		{
			sql.select.selectAttributes.add(new SelectAttribute("S0","R0","test"));
			sql.from.relationDeclarations.add(new RelationDeclaration("emp_decomposed2","R0"));
		}
		if(type.equalsIgnoreCase("DROP TABLE"))
		{
			sql.select.selectAttributes.add(new SelectAttribute("S0","R0","eid"));
			// Queries emp_to_merge1, a table that is present in both versions, rather than emp,
			// which the version 2 schema no longer has.
			sql.from.relationDeclarations.add(new RelationDeclaration("emp_to_merge1","R0"));
		}
		if(type.equalsIgnoreCase("NOP"))
		{
			sql.select.selectAttributes.add(new SelectAttribute("S0","R0","eid"));
			sql.from.relationDeclarations.add(new RelationDeclaration("emp","R0"));
		}
		if(type.equalsIgnoreCase("CREATE TABLE"))
		{
			sql.select.selectAttributes.add(new SelectAttribute("S0","R0","a"));
			sql.from.relationDeclarations.add(new RelationDeclaration("emp_created","R0"));
		}
		if(type.equalsIgnoreCase("DROP COLUMN"))
		{
			sql.select.selectAttributes.add(new SelectAttribute("S0","R0","eid"));
			sql.from.relationDeclarations.add(new RelationDeclaration("emp","R0"));
		}
		if(type.equalsIgnoreCase("COPY TABLE"))
		{
			sql.select.selectAttributes.add(new SelectAttribute("S0","R0","eid"));
			sql.from.relationDeclarations.add(new RelationDeclaration("emp_copy","R0"));
		}
		if(type.equalsIgnoreCase("RENAME TABLE"))
		{
			sql.select.selectAttributes.add(new SelectAttribute("S0","R0","eid"));
			sql.from.relationDeclarations.add(new RelationDeclaration("emp2","R0"));
		}
		if(type.equalsIgnoreCase("ADD COLUMN"))
		{
			sql.select.selectAttributes.add(new SelectAttribute("S0","R0","added_col"));
			sql.from.relationDeclarations.add(new RelationDeclaration("emp","R0"));
		}
		if(type.equalsIgnoreCase("JOIN TABLE"))
		{
			sql.select.selectAttributes.add(new SelectAttribute("S0","R0","title"));
			sql.from.relationDeclarations.add(new RelationDeclaration("emp_joined","R0"));
		}
		// Each branch adds exactly one select attribute and one relation, so the query never
		// joins.
		return sql;
	}
	



	/**
	 * For each known type, adds two schemas in order, 1.0 and then 2.0, so firstElement in
	 * testRewriteEngine returns the pre-change schema. The second schema shows the tables as they
	 * look after the SMO's change. An unlisted type returns an empty history.
	 */
	public static SchemaHistory generateSampleSchemaHistory(String type) {
		SchemaHistory schemaHistory = new SchemaHistory();
		if(type.equalsIgnoreCase("RENAME COLUMN"))
		{
			// Each schema is added to the history before its tables are created, and each table is
			// added to its schema before its columns are added.
			Schema schema = new Schema();
			schema.versionID = 1;
			schema.minorVersionID = 0;
			schemaHistory.schemas.add(schema);
			Table table = new Table("emp2");
			schema.addTable(table);
			table.addColumn("eid");
			table.addColumn("title");
			table.addColumn("test");
			table = new Table("emp");
			schema.addTable(table);
			table.addColumn("eid");
			table.addColumn("old_col");
			// Version 2 keeps emp2 unchanged and gives emp renamed_col in place of old_col,
			// matching the SMO's two column names.
			schema = new Schema();
			schema.versionID = 2;
			schema.minorVersionID = 0;
			schemaHistory.schemas.add(schema);
			table = new Table("emp");
			schema.addTable(table);
			table.addColumn("eid");
			table.addColumn("renamed_col");
			table = new Table("emp2");
			schema.addTable(table);
			table.addColumn("eid");
			table.addColumn("title");
			table.addColumn("test");
		}
		if(type.equalsIgnoreCase("PARTITION TABLE"))
		{
			// Version 1 has only emp and emp2; version 2 keeps emp and adds emp_part1 and
			// emp_part2, each with emp's three columns.
			Schema schema = new Schema();
			schema.versionID = 1;
			schema.minorVersionID = 0;
			schemaHistory.schemas.add(schema);
			Table table = new Table("emp2");
			schema.addTable(table);
			table.addColumn("eid");
			table.addColumn("title");
			table.addColumn("test");
			table = new Table("emp");
			schema.addTable(table);
			table.addColumn("eid");
			table.addColumn("title");
			table.addColumn("test");
			schema = new Schema();
			schema.versionID = 2;
			schema.minorVersionID = 0;
			schemaHistory.schemas.add(schema);
			table = new Table("emp");
			schema.addTable(table);
			table.addColumn("eid");
			table.addColumn("title");
			table.addColumn("test");
			table = new Table("emp_part1");
			schema.addTable(table);
			table.addColumn("eid");
			table.addColumn("title");
			table.addColumn("test");
			table = new Table("emp_part2");
			schema.addTable(table);
			table.addColumn("eid");
			table.addColumn("title");
			table.addColumn("test");
		}
		if(type.equalsIgnoreCase("MERGE TABLE"))
		{
			Schema schema = new Schema();
			schema.versionID = 1;
			schema.minorVersionID = 0;
			schemaHistory.schemas.add(schema);
			Table table = new Table("emp2");
			schema.addTable(table);
			table.addColumn("eid");
			table.addColumn("title");
			table.addColumn("test");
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
			// Version 2 keeps emp_to_merge2 and emp2, and emp_to_merge1 is absent.
			schema = new Schema();
			schema.versionID = 2;
			schema.minorVersionID = 0;
			schemaHistory.schemas.add(schema);
			table = new Table("emp_to_merge2");
			schema.addTable(table);
			table.addColumn("eid");
			table.addColumn("title");
			table.addColumn("test");
			table = new Table("emp2");
			schema.addTable(table);
			table.addColumn("eid");
			table.addColumn("title");
			table.addColumn("test");
		}
		if(type.equalsIgnoreCase("DECOMPOSE TABLE"))
		{
			Schema schema = new Schema();
			schema.versionID = 1;
			schema.minorVersionID = 0;
			schemaHistory.schemas.add(schema);
			Table table = new Table("emp");
			schema.addTable(table);
			table.addColumn("eid");
			table.addColumn("title");
			table.addColumn("test");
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
			// In version 2, emp is replaced by its two projections, each keeping eid, and the
			// emp_to_merge tables carry over unchanged.
			schema = new Schema();
			schema.versionID = 2;
			schema.minorVersionID = 0;
			schemaHistory.schemas.add(schema);
			table = new Table("emp_decomposed1");
			schema.addTable(table);
			table.addColumn("eid");
			table.addColumn("title");
			table = new Table("emp_decomposed2");
			schema.addTable(table);
			table.addColumn("eid");
			table.addColumn("test");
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
		}
		if(type.equalsIgnoreCase("DROP TABLE"))
		{
			Schema schema = new Schema();
			schema.versionID = 1;
			schema.minorVersionID = 0;
			schemaHistory.schemas.add(schema);
			Table table = new Table("emp");
			schema.addTable(table);
			table.addColumn("eid");
			table.addColumn("title");
			table.addColumn("test");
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
			// Version 2 is version 1 without emp.
			schema = new Schema();
			schema.versionID = 2;
			schema.minorVersionID = 0;
			schemaHistory.schemas.add(schema);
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
		}		
		if(type.equalsIgnoreCase("NOP"))
		{
			Schema schema = new Schema();
			schema.versionID = 1;
			schema.minorVersionID = 0;
			schemaHistory.schemas.add(schema);
			Table table = new Table("emp");
			schema.addTable(table);
			table.addColumn("eid");
			table.addColumn("title");
			table.addColumn("test");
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
			// The two versions list the same tables and columns, as expected when no change is
			// applied.
			schema = new Schema();
			schema.versionID = 2;
			schema.minorVersionID = 0;
			schemaHistory.schemas.add(schema);
			table = new Table("emp");
			schema.addTable(table);
			table.addColumn("eid");
			table.addColumn("title");
			table.addColumn("test");			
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
		}
		if(type.equalsIgnoreCase("CREATE TABLE"))
		{
			Schema schema = new Schema();
			schema.versionID = 1;
			schema.minorVersionID = 0;
			schemaHistory.schemas.add(schema);
			Table table = new Table("emp");
			schema.addTable(table);
			table.addColumn("eid");
			table.addColumn("title");
			table.addColumn("test");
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
			schema = new Schema();
			schema.versionID = 2;
			schema.minorVersionID = 0;
			schemaHistory.schemas.add(schema);
			table = new Table("emp");
			schema.addTable(table);
			table.addColumn("eid");
			table.addColumn("title");
			table.addColumn("test");			
			// emp_created appears only in version 2, with the three columns from the SMO's column
			// list.
			table = new Table("emp_created");
			schema.addTable(table);
			table.addColumn("a");
			table.addColumn("b");
			table.addColumn("c");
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
		}
		if(type.equalsIgnoreCase("DROP COLUMN"))
		{
			Schema schema = new Schema();
			schema.versionID = 1;
			schema.minorVersionID = 0;
			schemaHistory.schemas.add(schema);
			Table table = new Table("emp");
			schema.addTable(table);
			table.addColumn("eid");
			table.addColumn("title");
			table.addColumn("test");
			// tobedropped exists only in version 1; the version 2 emp has the other three columns.
			table.addColumn("tobedropped");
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
			schema = new Schema();
			schema.versionID = 2;
			schema.minorVersionID = 0;
			schemaHistory.schemas.add(schema);
			table = new Table("emp");
			schema.addTable(table);
			table.addColumn("eid");
			table.addColumn("title");
			table.addColumn("test");			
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
		}
		if(type.equalsIgnoreCase("COPY TABLE"))
		{
			Schema schema = new Schema();
			schema.versionID = 1;
			schema.minorVersionID = 0;
			schemaHistory.schemas.add(schema);
			Table table = new Table("emp");
			schema.addTable(table);
			table.addColumn("eid");
			table.addColumn("title");
			table.addColumn("test");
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
			schema = new Schema();
			schema.versionID = 2;
			schema.minorVersionID = 0;
			schemaHistory.schemas.add(schema);
			table = new Table("emp");
			schema.addTable(table);
			table.addColumn("eid");
			table.addColumn("title");
			table.addColumn("test");			
			// emp_copy repeats emp's columns, and emp stays in version 2 next to it.
			table = new Table("emp_copy");
			schema.addTable(table);
			table.addColumn("eid");
			table.addColumn("title");
			table.addColumn("test");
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
		}
		if(type.equalsIgnoreCase("RENAME TABLE"))
		{
			Schema schema = new Schema();
			schema.versionID = 1;
			schema.minorVersionID = 0;
			schemaHistory.schemas.add(schema);
			Table table = new Table("emp");
			schema.addTable(table);
			table.addColumn("eid");
			table.addColumn("title");
			table.addColumn("test");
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
			schema = new Schema();
			schema.versionID = 2;
			schema.minorVersionID = 0;
			schemaHistory.schemas.add(schema);
			// emp2 takes emp's place in version 2 with the same columns.
			table = new Table("emp2");
			schema.addTable(table);
			table.addColumn("eid");
			table.addColumn("title");
			table.addColumn("test");			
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
		}
		if(type.equalsIgnoreCase("ADD COLUMN"))
		{
			Schema schema = new Schema();
			schema.versionID = 1;
			schema.minorVersionID = 0;
			schemaHistory.schemas.add(schema);
			Table table = new Table("emp");
			schema.addTable(table);
			table.addColumn("eid");
			table.addColumn("title");
			table.addColumn("test");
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
			schema = new Schema();
			schema.versionID = 2;
			schema.minorVersionID = 0;
			schemaHistory.schemas.add(schema);
			table = new Table("emp");
			schema.addTable(table);
			table.addColumn("eid");
			table.addColumn("title");
			table.addColumn("test");	
			// added_col is appended after emp's existing columns and is the column the sample
			// query selects.
			table.addColumn("added_col");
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
		}
		if(type.equalsIgnoreCase("JOIN TABLE"))
		{
			Schema schema = new Schema();
			schema.versionID = 1;
			schema.minorVersionID = 0;
			schemaHistory.schemas.add(schema);
			Table table = new Table("emp_to_merge1");
			schema.addTable(table);
			table.addColumn("eid");
			table.addColumn("title");
			table.addColumn("test");
			table = new Table("emp_to_merge2");
			schema.addTable(table);
			table.addColumn("eid");
			table.addColumn("title");
			table.addColumn("test");	
			// The two join inputs share no column name: one has myid and title, the other eid and
			// test.
			table = new Table("emp_to_join1");
			schema.addTable(table);
			table.addColumn("myid");
			table.addColumn("title");
			table = new Table("emp_to_join2");
			schema.addTable(table);
			table.addColumn("eid");
			table.addColumn("test");	
			schema = new Schema();
			schema.versionID = 2;
			schema.minorVersionID = 0;
			schemaHistory.schemas.add(schema);
			
			// emp_joined holds the four columns of both join inputs, and neither input table
			// remains in version 2.
			table = new Table("emp_joined");
			schema.addTable(table);
			table.addColumn("eid");
			table.addColumn("myid");
			table.addColumn("title");
			table.addColumn("test");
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
		}
		// Types that match no branch leave schemas empty.
		return schemaHistory;
	}


}
