/*
 * Offline driver for the query rewriting classes, run on hand-built data instead of a database.
 * main builds a small select with an inequality, converts it to REF form for version 1.0 and back,
 * drops tautologies, and prints each stage. testRewriteEngine pairs a three-version sample schema
 * history (1.0, 1.1, 2.0) with matching forward and backward DED sets, then times a rewrite of the
 * sample query from 2.0 to 1.0. Other helpers parse PrimaR input from fixed file paths into a
 * SmoTranslateVisitor, build a schema history from such a visitor, or echo command-line connection
 * options.
 */
package edu.ucla.cs.db.prism.backend.oldtestmain;

import edu.ucla.cs.db.prism.backend.SQL.RelationDeclaration;
import edu.ucla.cs.db.prism.backend.SQL.SQL;
import edu.ucla.cs.db.prism.backend.SQL.SQLUnion;
import edu.ucla.cs.db.prism.backend.SQL.SelectAttribute;
import edu.ucla.cs.db.prism.backend.ded.DED;
import edu.ucla.cs.db.prism.backend.ded.DEDSet;
import edu.ucla.cs.db.prism.backend.ded.DEDSetHistory;
import edu.ucla.cs.db.prism.backend.ded.QuantifiedDisjunctive;
import edu.ucla.cs.db.prism.backend.ded.Quantifier;
import edu.ucla.cs.db.prism.backend.exception.ErrorRewritingException;
import edu.ucla.cs.db.prism.backend.parser.parser.PrimaRParser;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.PrimaRScript;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.Smo;
import edu.ucla.cs.db.prism.backend.parser.visitor.SmoTranslateVisitor;
import edu.ucla.cs.db.prism.backend.rewrite.PrimRewriteEngine;
import edu.ucla.cs.db.prism.backend.schema.Schema;
import edu.ucla.cs.db.prism.backend.schema.SchemaHistory;
import edu.ucla.cs.db.prism.backend.schema.Table;
import edu.ucla.cs.db.prism.backend.smo.util.Conjunctive;
import edu.ucla.cs.db.prism.backend.smo.util.Predicate;
import edu.ucla.cs.db.prism.backend.smo.util.Term;
import edu.ucla.cs.db.prism.backend.util.Stopwatch;

import it.polimi.elet.cautils.configurator.CACmdLineParser;
import it.polimi.elet.cautils.configurator.CAConfiguration;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Vector;

public class MainREFTest {

	/**
	 * The three printouts show the same query as built, after conversion to REF form, and after
	 * conversion back with tautologies removed.
	 */
	public static void main(String[] args) {
		SQL sql = generateSampleSQL();
		System.out.println(sql.toString() + "\n");
		int targetVersion = 1;
		int targetMinorVersion = 0;
		// Both conversions are made relative to version 1.0, held in targetVersion and
		// targetMinorVersion.
		sql.convertInequalityToREF(targetVersion, targetMinorVersion);
		System.out.println(sql.toString() + "\n");
		sql.convertREFToInequality(targetVersion, targetMinorVersion);
		sql.where.removeTautologies();
		System.out.println(sql.toString() + "\n");
	}
	
	/**
	 * Rewrites the emp2 query, written against version 2.0, into version 1.0: rewrite takes the
	 * target version first and the query's own version second. Only the rewrite is timed, not
	 * building the sample data; if it throws, the trace is printed and sqlUnion prints as null.
	 */
	public static void testRewriteEngine(String[] args) {
		SchemaHistory schemaHistory = generateSampleSchemaHistory();
		DEDSetHistory dedSetHistory = generateSampleDEDSetHistory();
		System.out.println(dedSetHistory);
		PrimRewriteEngine pre = new PrimRewriteEngine(schemaHistory, dedSetHistory);
		SQL inputSQL = generateSampleSQL();
		
		Stopwatch timer = new Stopwatch();
		timer.start();
		SQLUnion sqlUnion = null;
		try {
			sqlUnion = pre.rewrite(inputSQL, 1, 0, 2, 0);
		} catch (ErrorRewritingException e) {
			e.printStackTrace();
		}
		timer.stop();
		
		System.out.print(sqlUnion);
		System.out.println("\nRewriting elapsed time: " + timer.getElapsedTime() + " ms");
	}
	
	/**
	 * The DEDs below name relations as v1_emp, v1m1_empx and v2_emp2, a pattern that pairs each
	 * with its table and version in this history.
	 */
	public static SchemaHistory generateSampleSchemaHistory() {
		// schema 1.0: 		emp(eid, title, test)
		// schema 1.1: 		empx(eid, title, test)
		// schema 2.0: 		emp2(eid, title)
		SchemaHistory schemaHistory = new SchemaHistory();
		
		// initialize schema 1.0
		Schema schema = new Schema();
		schema.versionID = 1;
		schema.minorVersionID = 0;
		schemaHistory.schemas.add(schema);
		Table table = new Table("emp");
		schema.addTable(table);
		table.addColumn("eid");
		table.addColumn("title");
		table.addColumn("test");

		// initialize schema 1.1
		schema = new Schema();
		schema.versionID = 1;
		schema.minorVersionID = 1;
		schemaHistory.schemas.add(schema);
		table = new Table("empx");
		schema.addTable(table);
		table.addColumn("eid");
		table.addColumn("title");
		table.addColumn("test");
		
		// initialize schema 2.0
		schema = new Schema();
		schema.versionID = 2;
		schema.minorVersionID = 0;
		schemaHistory.schemas.add(schema);
		table = new Table("emp2");
		schema.addTable(table);
		table.addColumn("eid");
		table.addColumn("title");
		
		return schemaHistory;
	}
	
	/**
	 * Builds a hand-made DED set history with forward and backward
	 * rename DEDs between the sample schema versions.
	 */
	private static DEDSetHistory generateSampleDEDSetHistory() {	
		// Each DEDSet is added to the history first and filled in afterwards through the same
		// reference.
		DEDSetHistory dedSetHistory = new DEDSetHistory();
		DEDSet dedSet = null;
		DED ded = null;
		Quantifier q1 = null;
		QuantifiedDisjunctive tc1 = null;
		Conjunctive c1 = null;
		Predicate p1 = null;
		
		// schema change: 1.0 - 1.1
		dedSet = new DEDSet();
		dedSetHistory.add(dedSet);
		// The version fields tie the set to the 1.0 to 1.1 step.
		dedSet.sourceVersion = 1;
		dedSet.minorSourceVersion = 0;
		dedSet.targetVersion = 1;
		dedSet.minorTargetVersion = 1;

		ded = new DED();
		dedSet.add(ded);
		ded.dedName = "RENAME_TABLE_emp_C";
		ded.chaseDEDFlag = true;
		// for all
		q1 = new Quantifier("all", "R0", "v1_emp");
		ded.globalQuantifiers.quantifiers.add(q1);
		// exists
		tc1 = new QuantifiedDisjunctive();
		ded.thenClauses.add(tc1);			
			q1 = new Quantifier("some", "R1", "v1m1_empx");
			tc1.quantifiers.add(q1);
			// predicates
			c1 = new Conjunctive();
			tc1.disjunctive.add(c1);
			
			c1.predicates = new Vector<Predicate>();
			p1 = new Predicate();
			c1.predicates.add(p1);
			p1.term1 = new Term("R0", "eid");
			p1.term2 = new Term("R1", "eid");
			p1.op = "=";
			
			p1 = new Predicate();
			c1.predicates.add(p1);
			p1.term1 = new Term("R0", "title");
			p1.term2 = new Term("R1", "title");
			p1.op = "=";
		ded.chaseDEDFlag = true;
		
		// Source and target relation lists repeat the relations used by the for-all and exists
		// parts.
		ded.sourceRelations = new Vector<String>();
		ded.sourceRelations.add("v1_emp");
		ded.targetRelations = new Vector<String>();
		ded.targetRelations.add("v1m1_empx");

		
		//add backward DED as well
		ded = new DED();
		dedSet.add(ded);
		// Backward DED mirrors the forward one with the two relations swapped and chaseDEDFlag set
		// to false.
		ded.dedName = "RENAME_TABLE_emp_BC";
		ded.chaseDEDFlag = false;
		// for all
		q1 = new Quantifier("all", "R0", "v1m1_empx");
		ded.globalQuantifiers.quantifiers.add(q1);
		// exists
		tc1 = new QuantifiedDisjunctive();
		ded.thenClauses.add(tc1);			
			q1 = new Quantifier("some", "R1", "v1_emp");
			tc1.quantifiers.add(q1);
			// predicates
			c1 = new Conjunctive();
			tc1.disjunctive.add(c1);
			
			c1.predicates = new Vector<Predicate>();
			p1 = new Predicate();
			c1.predicates.add(p1);
			p1.term1 = new Term("R0", "eid");
			p1.term2 = new Term("R1", "eid");
			p1.op = "=";
			
			p1 = new Predicate();
			c1.predicates.add(p1);
			p1.term1 = new Term("R0", "title");
			p1.term2 = new Term("R1", "title");
			p1.op = "=";
		ded.chaseDEDFlag = false;
		
		ded.sourceRelations = new Vector<String>();
		ded.sourceRelations.add("v1m1_empx");
		ded.targetRelations = new Vector<String>();
		ded.targetRelations.add("v1_emp");
		
		// schema change: 1.1 - 2.0
		dedSet = new DEDSet();
		dedSetHistory.add(dedSet);
		// Second step, 1.1 to 2.0; emp2 has only eid and title, so the two equalities cover every
		// column of the target table.
		dedSet.sourceVersion = 1;
		dedSet.minorSourceVersion = 1;
		dedSet.targetVersion = 2;
		dedSet.minorTargetVersion = 0;

		ded = new DED();
		dedSet.add(ded);
		// Reuses the DED names of the first set; the two sets differ only in their version fields
		// and relations.
		ded.dedName = "RENAME_TABLE_emp_C";
		ded.chaseDEDFlag = true;
		// for all
		q1 = new Quantifier("all", "R0", "v1m1_empx");
		ded.globalQuantifiers.quantifiers.add(q1);
		// exists
		tc1 = new QuantifiedDisjunctive();
		ded.thenClauses.add(tc1);			
			q1 = new Quantifier("some", "R1", "v2_emp2");
			tc1.quantifiers.add(q1);
			// predicates
			c1 = new Conjunctive();
			tc1.disjunctive.add(c1);
			
			c1.predicates = new Vector<Predicate>();
			p1 = new Predicate();
			c1.predicates.add(p1);
			p1.term1 = new Term("R0", "eid");
			p1.term2 = new Term("R1", "eid");
			p1.op = "=";
			
			p1 = new Predicate();
			c1.predicates.add(p1);
			p1.term1 = new Term("R0", "title");
			p1.term2 = new Term("R1", "title");
			p1.op = "=";
		ded.chaseDEDFlag = true;
		
		ded.sourceRelations = new Vector<String>();
		ded.sourceRelations.add("v1m1_empx");
		ded.targetRelations = new Vector<String>();
		ded.targetRelations.add("v2_emp2");
		
		//add backward DEDs as well...
		ded = new DED();
		dedSet.add(ded);
		// Backward DED from v2_emp2 to v1m1_empx, again with chaseDEDFlag false.
		ded.dedName = "RENAME_TABLE_emp_BC";
		ded.chaseDEDFlag = false;
		// for all
		q1 = new Quantifier("all", "R0", "v2_emp2");
		ded.globalQuantifiers.quantifiers.add(q1);
		// exists
		tc1 = new QuantifiedDisjunctive();
		ded.thenClauses.add(tc1);			
			q1 = new Quantifier("some", "R1", "v1m1_empx");
			tc1.quantifiers.add(q1);
			// predicates
			c1 = new Conjunctive();
			tc1.disjunctive.add(c1);
			
			c1.predicates = new Vector<Predicate>();
			p1 = new Predicate();
			c1.predicates.add(p1);
			p1.term1 = new Term("R0", "eid");
			p1.term2 = new Term("R1", "eid");
			p1.op = "=";
			
			p1 = new Predicate();
			c1.predicates.add(p1);
			p1.term1 = new Term("R0", "title");
			p1.term2 = new Term("R1", "title");
			p1.op = "=";
		ded.chaseDEDFlag = false;
		
		ded.sourceRelations = new Vector<String>();
		ded.sourceRelations.add("v2_emp2");
		ded.targetRelations = new Vector<String>();
		ded.targetRelations.add("v1m1_empx");
		
		return dedSetHistory;
	}
	
	/**
	 * Builds a select of R0.eid, labelled S0, from emp2 aliased R0, with one conjunct R0.eid <
	 * R0.title; that inequality is what main turns into REF form and back.
	 */
	public static SQL generateSampleSQL() {
		SQL sql = new SQL();
		sql.select.selectAttributes.add(new SelectAttribute("S0", "R0", "eid"));
		
		sql.from.relationDeclarations.add(new RelationDeclaration("emp2", "R0"));

		Conjunctive conjunctive = new Conjunctive();
		sql.where.conjunctives.add(conjunctive);
		
		conjunctive.add(new Predicate("R0", "eid", "<", "R0", "title"));
		return sql;
	}
	
	/**
	 * Reads a whole PrimaR script from a fixed path relative to the working directory, ending the
	 * process with status -1 if the file is missing, then walks the parse tree with a
	 * SmoTranslateVisitor and returns that visitor.
	 */
	public static SmoTranslateVisitor parsePRIMAScript(String[] args) {
		FileInputStream input = null;
		String inputFileName = "input/wikiall-20080128.txt";
		try {
			input = new FileInputStream(inputFileName);
		} catch (FileNotFoundException e) {
			System.out.println("Error: input file is not found.");
			System.exit(-1);
		}
		
		PrimaRParser parser = new PrimaRParser(input);
		PrimaRScript script = null;
		try {
			script = parser.PrimaRScript();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		SmoTranslateVisitor smotv = new SmoTranslateVisitor();
		script.accept(smotv);
		return smotv;
	}
	
	/**
	 * Same as parsePRIMAScript, but reads input/smo.txt and parses a single Smo production instead
	 * of a full script.
	 */
	public static SmoTranslateVisitor parseSMO(String[] args) {
		FileInputStream input = null;
		String inputFileName = "input/smo.txt";
		try {
			input = new FileInputStream(inputFileName);
		} catch (FileNotFoundException e) {
			System.out.println("Error: input file is not found.");
			System.exit(-1);
		}
		
		PrimaRParser parser = new PrimaRParser(input);
		Smo smo = null;
		try {
			smo = parser.Smo();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		SmoTranslateVisitor smotv = new SmoTranslateVisitor();
		smo.accept(smotv);
		return smotv;
	}
	
	/**
	 * Computes the inverse SMOs, builds the schema history and sets the end time.
	 */
    private static SchemaHistory mainGlobalPreprocessing(SmoTranslateVisitor smotv){
     
        // smo sequence history preprocessing
        smotv.smoSequenceHistory.computeInverse();
       
        // schema history initialization
        SchemaHistory schemaHistory = new SchemaHistory(smotv.schema, smotv.smoSequenceHistory);
       
        // set end time
        smotv.versionIntervalSet.SetEndTime();
           
        // The returned history is built from the SMO sequence history after computeInverse has run
        // on it.
        return schemaHistory; 
    }
    
    /**
     * Registers four string options, parses args and prints the host, user, password and meta
     * database name; nothing is returned or stored.
     */
    public static void parseArgs(String[] args)
	{
		CACmdLineParser par = null;
		try {
			par = CACmdLineParser.getInstance();
		}
		catch (InstantiationException e) {e.printStackTrace();} 

		par.addStringParameter('h', "host");
		par.addStringParameter('m', "metadbname");
		par.addStringParameter('u', "username");
		par.addStringParameter('p', "password");

		CAConfiguration conf = par.parse(args);
		
		String host = (String) conf.getParameterValue("host");

		String metadbname = (String) conf.getParameterValue("metadbname");
		
		String username = (String) conf.getParameterValue("username");
		String password = (String) conf.getParameterValue("password");
		
		System.out.println("PRIM is about to be executed with the follwing parameters:");
		System.out.println("  - host: " + host);
		System.out.println("  - user: " + username);
		// A given password is shown as asterisks; a missing one prints as null.
		System.out.println("  - pass: " + (password != null ? "********" : null));
		System.out.println("  - metadb: " + metadbname);
	}
}
