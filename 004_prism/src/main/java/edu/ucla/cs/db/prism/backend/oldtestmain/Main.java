/*
 * Exercises the PRIMA backend by hand. main parses one hard-coded ALTER TABLE statement as an ICMO
 * and restructures it. If that throws, it instead times a query rewrite over a hand-built schema
 * and DED history, then parses a script file into an SMO history and prints it. The sample
 * builders produce three schema versions (1.0, 1.1 and 2.0) and two DED sets, one for each step
 * between them. Each set holds a chase and a backchase constraint, so testRewriteEngine can ask
 * for a rewrite between versions 1.0 and 2.0.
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
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.Icmo;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.PrimaRScript;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.Smo;
import edu.ucla.cs.db.prism.backend.parser.visitor.SmoTranslateVisitor;
import edu.ucla.cs.db.prism.backend.restructure.IcmoRestructure;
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
import java.io.StringReader;
import java.util.Vector;

/**
 * Old test driver for the PRIMA parser, the ICMO restructuring
 * and the query rewrite engine.
 *
 */

public class Main {

    public static void main(String[] args) {
        StringReader input = null;
        // This fixed statement is the parser's only input; nothing from the command line reaches
        // it.
        input= new StringReader("ALTER TABLE ABC DROP PRIMARY KEY \"PRIMARY\"");
        PrimaRParser parser = new PrimaRParser(input);
        Icmo icmo = null;
        try {
            // An exception of any kind from parsing or restructuring lands in the catch below, and
            // that catch is the only path that runs the rewrite and script tests.
            icmo = parser.Icmo();
            IcmoRestructure.restructure(icmo);
            System.out.println("I reached uptil here");
        } catch (Exception e) {
            e.printStackTrace();
            // on a parse failure run the rewrite and script tests instead
            Stopwatch timer = new Stopwatch();
            // This timer spans the whole testRewriteEngine call, including building the samples
            // and printing, so its total is at least the rewrite time that method reports on its
            // own.
            timer.start();
            testRewriteEngine(args);
            timer.stop();

            System.out.println("Total elapsed time: " + timer.getElapsedTime() + " ms");

            // Null is passed because parsePRIMAScript never reads its argument and always opens
            // its fixed input file.
            SmoTranslateVisitor smotv = parsePRIMAScript(null);
            System.out.println(smotv.smoSequenceHistory);
            // The visitor's schema and its SMO sequence history together build the version history
            // printed next.
            SchemaHistory schemaHistory =
                    new SchemaHistory(smotv.schema,smotv.smoSequenceHistory );
            System.out.println(schemaHistory);
            return;
        }
    }

    public static void testRewriteEngine(String[] args) {
        // Both histories are built from literals below, and they must agree. The DED relations
        // carry version prefixes matching the schemas: v1_emp for emp in 1.0, v1m1_empx for empx
        // in 1.1, and v2_emp2 for emp2 in 2.0.
        SchemaHistory schemaHistory = generateSampleSchemaHistory();
        DEDSetHistory dedSetHistory = generateSampleDEDSetHistory();
        System.out.println(dedSetHistory);

        // test the rewrite engine
        PrimRewriteEngine pre = new PrimRewriteEngine(schemaHistory,dedSetHistory);
        SQL inputSQL = generateSampleSQL();

        // rewrite the query
        Stopwatch timer = new Stopwatch();
        timer.start();
        SQLUnion sqlUnion = null;

        try {
            // The four numbers name versions 1.0 and 2.0, the first and last in the sample
            // history. The sample query reads emp2, which exists only in version 2.0.
            sqlUnion = pre.rewrite(inputSQL, 1, 0, 2, 0);
        } catch (ErrorRewritingException e) {
            // On a rewrite failure the trace is printed and sqlUnion stays null, so the print
            // below outputs "null".
            e.printStackTrace();
        }
        timer.stop();

        System.out.print(sqlUnion);

        System.out.println("\nRewriting elapsed time: " + timer.getElapsedTime() + " ms");
    }

    //generate a simpler schema history
    public static SchemaHistory generateSampleSchemaHistory() {
        // Each version holds one table. Version 1.0 has emp(eid, title, test), 1.1 has empx with
        // the same columns, and 2.0 has emp2 with only eid and title.
        SchemaHistory schemaHistory = new SchemaHistory();
        Schema schema = new Schema();
        schema.versionID = 1;
        schema.minorVersionID= 0;
        schemaHistory.schemas.add(schema);
        Table table = new Table("emp");
        schema.addTable(table);
        table.addColumn("eid"); table.addColumn("title"); table.addColumn("test");
        schema = new Schema();
        schema.versionID = 1;
        schema.minorVersionID= 1;
        schemaHistory.schemas.add(schema);
        table = new Table("empx");
        schema.addTable(table);
        table.addColumn("eid"); table.addColumn("title"); table.addColumn("test");

        schema = new Schema();
        schema.versionID = 2;
        schema.minorVersionID= 0;
        schemaHistory.schemas.add(schema);
        table = new Table("emp2");
        schema.addTable(table);
        // The test column is absent from 2.0, which is why every DED below equates only eid and
        // title.
        table.addColumn("eid"); table.addColumn("title");
        return schemaHistory;
    }

    //generate a simpler DEDSet history: two table renames, each with a chase and a backchase DED
    private static DEDSetHistory generateSampleDEDSetHistory() {
        // Every DED here has the same shape: for all R0 in the source relation, some R1 exists in
        // the target relation with R0.eid = R1.eid and R0.title = R1.title. The chase DED maps the
        // older version forward, and the backchase DED maps the newer one back.
        DEDSetHistory dedSetHistory = new DEDSetHistory();
        DEDSet dedSet = new DEDSet();
        dedSetHistory.add(dedSet);
        // The version fields tie this set to the step from 1.0 to 1.1.
        dedSet.sourceVersion = 1;
        dedSet.minorSourceVersion = 0;
        dedSet.targetVersion = 1;
        dedSet.minorTargetVersion = 1;
        DED ded = new DED();
        dedSet.add(ded);
        ded.dedName = "RENAME_TABLE_emp_C";
        ded.chaseDEDFlag = true;
        Quantifier q1 = new Quantifier("all", "R0", "v1_emp");
        ded.globalQuantifiers.quantifiers.add(q1);
        QuantifiedDisjunctive tc1 = new QuantifiedDisjunctive();
        ded.thenClauses.add(tc1);
        q1 = new Quantifier("some", "R1", "v1m1_empx");
        tc1.quantifiers.add(q1);
        Conjunctive c1 = new Conjunctive();
        tc1.disjunctive.add(c1);
        c1.predicates = new Vector<Predicate>();
        Predicate p1 = new Predicate();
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
        // sourceRelations and targetRelations repeat the relations named by the global and the
        // existential quantifier, in that order.
        ded.sourceRelations = new Vector<String>();
        ded.sourceRelations.add("v1_emp");
        ded.targetRelations = new Vector<String>();
        ded.targetRelations.add("v1m1_empx");

        // The backchase DED swaps the roles, with the universal quantifier over v1m1_empx and the
        // existential one over v1_emp.
        ded = new DED();
        dedSet.add(ded);
        ded.dedName = "RENAME_TABLE_emp_BC";
        ded.chaseDEDFlag = false;
        q1 = new Quantifier("all", "R0", "v1m1_empx");
        ded.globalQuantifiers.quantifiers.add(q1);
        tc1 = new QuantifiedDisjunctive();
        ded.thenClauses.add(tc1);
        q1 = new Quantifier("some", "R1", "v1_emp");
        tc1.quantifiers.add(q1);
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

        // The second set covers the step from 1.1 to 2.0, so chaining both sets links v1_emp to
        // v2_emp2 through v1m1_empx.
        dedSet = new DEDSet();
        dedSetHistory.add(dedSet);
        dedSet.sourceVersion = 1;
        dedSet.minorSourceVersion = 1;
        dedSet.targetVersion = 2;
        dedSet.minorTargetVersion = 0;
        ded = new DED();
        dedSet.add(ded);
        ded.dedName = "RENAME_TABLE_emp_C";
        ded.chaseDEDFlag = true;
        q1 = new Quantifier("all", "R0", "v1m1_empx");
        ded.globalQuantifiers.quantifiers.add(q1);
        tc1 = new QuantifiedDisjunctive();
        ded.thenClauses.add(tc1);
        q1 = new Quantifier("some", "R1", "v2_emp2");
        tc1.quantifiers.add(q1);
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
        ded = new DED();
        dedSet.add(ded);
        ded.dedName = "RENAME_TABLE_emp_BC";
        ded.chaseDEDFlag = false;
        q1 = new Quantifier("all", "R0", "v2_emp2");
        ded.globalQuantifiers.quantifiers.add(q1);
        tc1 = new QuantifiedDisjunctive();
        ded.thenClauses.add(tc1);
        q1 = new Quantifier("some", "R1", "v1m1_empx");
        tc1.quantifiers.add(q1);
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

    // SELECT S0=R0.eid FROM emp2 R0
    public static SQL generateSampleSQL() {
        // The query is assembled directly in the select and from lists with no parsing. The
        // attribute triple reads as output name S0, variable R0 and column eid, matching the
        // comment above.
        SQL sql = new SQL();
        sql.select.selectAttributes.add(new SelectAttribute("S0", "R0", "eid"));
        sql.from.relationDeclarations.add(new RelationDeclaration("emp2", "R0"));
        return sql;
    }

    public static SmoTranslateVisitor parsePRIMAScript(String[] args) {
        FileInputStream input = null;
        // The relative path resolves against the working directory, and args is never read.
        String inputFileName = "input/wikiall-20080128.txt";
        try {
            input = new FileInputStream(inputFileName);
        } catch (FileNotFoundException e) {
            System.out.println("Error: input file is not found.");
            // A missing file ends the whole process with status -1 rather than returning to the
            // caller.
            System.exit(-1);
        }

        PrimaRParser parser = new PrimaRParser(input);
        PrimaRScript script = null;

        try {
            // If parsing fails, the trace is printed, script stays null and the accept call below
            // throws.
            script = parser.PrimaRScript();
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        SmoTranslateVisitor smotv = new SmoTranslateVisitor();
        // The visitor walks the parsed script and fills the fields callers read afterwards, such
        // as schema, smoSequenceHistory and versionIntervalSet.
        script.accept(smotv);
        return smotv;
    }

    public static SmoTranslateVisitor parseSMO(String[] args) {
        FileInputStream input = null;
        // This works like parsePRIMAScript but reads a single SMO from a different fixed file.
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
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        SmoTranslateVisitor smotv = new SmoTranslateVisitor();
        smo.accept(smotv);
        return smotv;
    }

    private static SchemaHistory mainGlobalPreprocessing(SmoTranslateVisitor smotv) {
        // Inverses are computed on the SMO history before it is handed to the SchemaHistory
        // constructor, and the version intervals get their end time only after the schema history
        // is built.
        smotv.smoSequenceHistory.computeInverse();
        SchemaHistory schemaHistory = new SchemaHistory(smotv.schema, smotv.smoSequenceHistory );
        smotv.versionIntervalSet.SetEndTime();
        return schemaHistory;
    }

    /**
     * Parses the connection arguments and prints them.
     */
    public static void parseArgs(String[] args) {
        CACmdLineParser par = null;

        try {
            // If getInstance throws, par stays null and the first addStringParameter call fails.
            par = CACmdLineParser.getInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }

        //Registering parameters
        par.addStringParameter('h', "host");
        par.addStringParameter('m', "metadbname");
        par.addStringParameter('u', "username");
        par.addStringParameter('p', "password");


        //Parsing
        CAConfiguration conf = par.parse(args);

        //Retrieve values
        String host = (String)conf.getParameterValue("host");
        String metadbname = (String)conf.getParameterValue("metadbname");
        //User
        String username = (String)conf.getParameterValue("username");
        String password = (String)conf.getParameterValue("password");

        System.out.println("PRIM is about to be executed with the follwing parameters:");
        System.out.println("  - host: " + host);
        System.out.println("  - user: " + username);
        // A password that was given prints as four stars, and a missing one prints as null.
        System.out.println("  - pass: " + (password != null ? "****" : null));
        System.out.println("  - metadb: " + metadbname);
    }
}
