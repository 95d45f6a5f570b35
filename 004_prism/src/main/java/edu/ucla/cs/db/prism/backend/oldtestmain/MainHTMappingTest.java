/*
 * Parses a PrimaR script named by the last command-line argument, prints the parsed query and SMO
 * history, and builds a SchemaHistory. main then calls System.exit(1). The steps written after
 * that call would set single-column primary keys on versions 1 to 5 and compute a DED set per SMO.
 * They would then rewrite a fixed query with PrimaSnapshotHQueryRewriteEngine using the pairs (1,
 * 0) and (5, 0), and reshape the result text into DB2-style SQL before printing it with the
 * elapsed milliseconds.
 */
package edu.ucla.cs.db.prism.backend.oldtestmain;

import edu.ucla.cs.db.prism.backend.SQL.SQL;
import edu.ucla.cs.db.prism.backend.SQL.SQLUnion;
import edu.ucla.cs.db.prism.backend.ded.DEDSet;
import edu.ucla.cs.db.prism.backend.ded.DEDSetHistory;
import edu.ucla.cs.db.prism.backend.parser.parser.PrimaRParser;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.PrimaRScript;
import edu.ucla.cs.db.prism.backend.parser.visitor.SmoTranslateVisitor;
import edu.ucla.cs.db.prism.backend.rewrite.htable.PrimaSnapshotHQueryRewriteEngine;
import edu.ucla.cs.db.prism.backend.schema.Schema;
import edu.ucla.cs.db.prism.backend.schema.SchemaHistory;
import edu.ucla.cs.db.prism.backend.schema.Table;
import edu.ucla.cs.db.prism.backend.smo.SMOImpl;
import edu.ucla.cs.db.prism.backend.smo.util.SMOSequence;
import edu.ucla.cs.db.prism.backend.smo.util.SMOSequenceHistory;
import edu.ucla.cs.db.prism.backend.util.Stopwatch;
import edu.ucla.cs.db.prism.gui.server.DBLoader;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

public class MainHTMappingTest {
	static Logger logger=Logger.getLogger(DBLoader.class);
	public static void main(String[] args) {

		SmoTranslateVisitor smotv = mainParse(args);


		SMOSequenceHistory ssh = smotv.smoSequenceHistory;

		Schema inputSchema = smotv.schema;

		SQL inputSQL = getSQL();



		System.out.println(inputSQL);
		System.out.println(ssh);

		SchemaHistory schemaHistory = new SchemaHistory(inputSchema, ssh);
		// Terminates the JVM with status 1, so nothing below this line runs.
		System.exit(1);
		// Keys are declared before the DED loop, so getAllDEDs sees tables that already carry
		// their primary keys.
		declarePrimaryKeys(schemaHistory);
		DEDSetHistory dedSetHistory = new DEDSetHistory();

		Iterator<SMOSequence> smoIt= ssh.smoSequences.iterator();
		// SMOs and schemas are consumed in lockstep: the n-th SMO is paired with the n-th schema
		// of the history.
		Iterator<Schema> schemas = schemaHistory.schemas.iterator();
		while(smoIt.hasNext())
		{
			SMOSequence ss = smoIt.next();
			Iterator<SMOImpl> sIt = ss.smos.iterator();
			while(sIt.hasNext())
			{
				Schema currentSchema = schemas.next();
				SMOImpl smo = sIt.next();
				DEDSet ds = smo.getAllDEDs(currentSchema);
				ds.sourceVersion = smo.getSourceMajor();
				ds.minorSourceVersion = smo.getSourceMinor();
				ds.targetVersion = smo.getTargetMajor();
				ds.minorTargetVersion = smo.getTargetMinor();
				dedSetHistory.add(ds);
			}
		}

		PrimaSnapshotHQueryRewriteEngine pre = new PrimaSnapshotHQueryRewriteEngine(schemaHistory, dedSetHistory);



		Stopwatch timer = new Stopwatch();

		timer.start();
		SQLUnion sqlUnion = null;
		sqlUnion = pre.rewrite(inputSQL, 1, 0, 5, 0);
		timer.stop();

		boolean db2FriendlyOuptut=true;
		String sqlUnionString = sqlUnion.toString();
		if(db2FriendlyOuptut)
		{
			// Double quotes become single quotes, so a literal written as "10004" in the input
			// query is emitted as '10004'.
			sqlUnionString=sqlUnionString.replace('"', '\'');
			// Only the labels S0= through S3= are stripped, so any label from S4= upward would
			// stay in the output.
			sqlUnionString = sqlUnionString.replace("S0=", "");
			sqlUnionString = sqlUnionString.replace("S1=", "");
			sqlUnionString = sqlUnionString.replace("S2=", "");
			sqlUnionString = sqlUnionString.replace("S3=", "");

			// Each table-name prefix gets a version prefix, for example empacct_salary becomes
			// v2empacct_salary. These are plain substring replacements and also apply wherever the
			// text appears elsewhere in the query.
			sqlUnionString = sqlUnionString.replace("job_", "v1job_");
			sqlUnionString = sqlUnionString.replace("empacct_", "v2empacct_");
			sqlUnionString = sqlUnionString.replace("engineerpersonnel_", "v1engineerpersonnel_");
			sqlUnionString = sqlUnionString.replace("otherpersonnel_", "v1otherpersonnel_");
			sqlUnionString = sqlUnionString.replace("dept_", "v3dept_");
			sqlUnionString = sqlUnionString.replace("managerno", "mgrno");
			// A newline, a semicolon and a newline are appended so that the printed query ends as
			// a terminated statement.
			sqlUnionString = sqlUnionString + "\n;\n";
		}
		System.out.println("final rewritten query on H-table:\n"+sqlUnionString);

		System.out.println("\nRewriting elapsed time: " + timer.getElapsedTime() + " ms");


	}
	/**
	 * Same argument handling as in the other test mains: the last argument names the script, no
	 * arguments exits with status 0, and a missing file exits with status -1.
	 */
	private static SmoTranslateVisitor mainParse(String[] args)
	{


		FileInputStream input=null;

		// Arguments interpretation.
		boolean packagingTakeInputFromCommandLineArgs=true;
		String inputPrimaScriptFileName=null;

		//if running through a jar packaging, this will take the input scenario file for the command line args.
		try {
			if(packagingTakeInputFromCommandLineArgs && args.length>0)
			{
				String filename=args[args.length-1];//the last argument is the input file
				input=new FileInputStream(filename);
			}
			else if(!packagingTakeInputFromCommandLineArgs)
			{
				input=new FileInputStream(inputPrimaScriptFileName);
			}
			else
			{
				System.err.println("inputfile name not provided");
				System.exit(0);
			}
		} catch (FileNotFoundException e) {
			System.out.println("Error: input file is not found.");
			System.exit(-1);
		}

		PrimaRParser parser=new PrimaRParser(input);
		PrimaRScript script=null;
		try {
			script=parser.PrimaRScript();
		} catch (Exception e) {
			e.printStackTrace();
		}

		SmoTranslateVisitor smotv=new SmoTranslateVisitor();
		script.accept(smotv);
		return smotv;
	}

	/**
	 * Replaces each listed table's primary-key list with a new empty vector, then adds one key
	 * column through getPrimaryKeysColumns. Every version from 1.0 to 5.0 must exist in the
	 * history, and each named table must exist in its version.
	 */
	private static void declarePrimaryKeys(SchemaHistory h){
		Schema schema = null;
		Table table = null;
		//V1
		schema = h.getSchemaByVersion(1, 0);
		table = schema.getTable("engineerpersonnel");
		table.setPrimaryKeys(new Vector<String>());
		table.getPrimaryKeysColumns().add("empno");
		table = schema.getTable("otherpersonnel");
		table.setPrimaryKeys(new Vector<String>());
		table.getPrimaryKeysColumns().add("empno");
		table = schema.getTable("job");
		table.setPrimaryKeys(new Vector<String>());
		table.getPrimaryKeysColumns().add("title");
		//V2
		schema = h.getSchemaByVersion(2, 0);
		table = schema.getTable("empacct");
		table.setPrimaryKeys(new Vector<String>());
		table.getPrimaryKeysColumns().add("empno");
		table = schema.getTable("job");
		table.setPrimaryKeys(new Vector<String>());
		table.getPrimaryKeysColumns().add("title");
		//V3
		schema = h.getSchemaByVersion(3, 0);
		table = schema.getTable("empacct");
		table.setPrimaryKeys(new Vector<String>());
		table.getPrimaryKeysColumns().add("empno");
		table = schema.getTable("job");
		table.setPrimaryKeys(new Vector<String>());
		table.getPrimaryKeysColumns().add("title");
		table = schema.getTable("dept");
		table.setPrimaryKeys(new Vector<String>());
		table.getPrimaryKeysColumns().add("deptno");
		//V4
		schema = h.getSchemaByVersion(4, 0);
		table = schema.getTable("empacct");
		table.setPrimaryKeys(new Vector<String>());
		table.getPrimaryKeysColumns().add("empno");
		table = schema.getTable("job");
		table.setPrimaryKeys(new Vector<String>());
		table.getPrimaryKeysColumns().add("title");
		table = schema.getTable("dept");
		table.setPrimaryKeys(new Vector<String>());
		table.getPrimaryKeysColumns().add("deptno");
		table = schema.getTable("empbio");
		table.setPrimaryKeys(new Vector<String>());
		table.getPrimaryKeysColumns().add("empno");
		//V5
		schema = h.getSchemaByVersion(5, 0);
		table = schema.getTable("empacct");
		table.setPrimaryKeys(new Vector<String>());
		table.getPrimaryKeysColumns().add("empno");
		table = schema.getTable("dept");
		table.setPrimaryKeys(new Vector<String>());
		table.getPrimaryKeysColumns().add("deptno");
		table = schema.getTable("empbio");
		table.setPrimaryKeys(new Vector<String>());
		table.getPrimaryKeysColumns().add("empno");
	}

	/**
	 * Several candidate queries are built but only expQ6Final is returned. It is a self-join of
	 * empacct_deptno on deptno that keeps rows whose empno values differ.
	 */
	private static SQL getSQL(){
		new SQL("SELECT S0=u.user_id FROM user_rights u;");
		new SQL("SELECT S0=c.old_flags FROM cur1 c;");
		new SQL("SELECT S0=R0.salary  FROM empacct_salary R0;");
		// expected Q5 (modified)
		new SQL("SELECT S0=R0.salary, S1=R1.deptno  FROM empacct_salary R0, empacct_deptno R1  WHERE R0.empno = R1.empno;");
		new SQL("SELECT S0=R0.salary FROM empacct_salary R0 WHERE R0.empno = \"10004\" ");
		new SQL("SELECT S0=R0.empno FROM empacct_salary R0 WHERE R0.salary > \"60000\" ");

		new SQL("SELECT S0=R0.salary FROM empacct_salary R0 WHERE R0.empno = \"10004\" ");
		new SQL("SELECT S0=R0.empno FROM empacct_salary R0 WHERE R0.salary > \"60000\" ");

		// expected ProSe
		new SQL("SELECT S0=R1.managerno FROM empacct_deptno R0, dept_managerno R1 WHERE R0.empno = \"10004\" and R0.deptno = R1.deptno ");
		// expected Q6 on the generated H-table
		SQL expQ6Final = new SQL("SELECT R0.deptno FROM empacct_deptno R0, empacct_deptno R1 WHERE R0.deptno = R1.deptno and R0.empno != R1.empno ");
		// expected Q8
		new SQL("SELECT S0=R0.empno, S1=R0.salary, S2=R1.title, S3=R2.deptno FROM empacct_salary R0, empacct_title R1, empacct_deptno R2 WHERE R0.empno = \"10004\"   and R0.empno = R1.empno and R1.empno = R2.empno ");
		return expQ6Final;
	}

}
