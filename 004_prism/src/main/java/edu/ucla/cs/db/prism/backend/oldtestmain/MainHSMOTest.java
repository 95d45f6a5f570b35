/*
 * Parses a PrimaR script named by the last command-line argument into an initial schema and an SMO
 * sequence history, then builds a SchemaHistory from the two. Each SMO is paired with the schema
 * at the same position to compute its version-tagged DED set. A PrimRewriteEngine built from both
 * histories then rewrites one fixed query with the version pairs (4, 0) and (5, 0), and the result
 * and the elapsed milliseconds are printed.
 */
package edu.ucla.cs.db.prism.backend.oldtestmain;

import edu.ucla.cs.db.prism.backend.SQL.SQL;
import edu.ucla.cs.db.prism.backend.SQL.SQLUnion;
import edu.ucla.cs.db.prism.backend.ded.DEDSet;
import edu.ucla.cs.db.prism.backend.ded.DEDSetHistory;
import edu.ucla.cs.db.prism.backend.exception.ErrorRewritingException;
import edu.ucla.cs.db.prism.backend.parser.parser.PrimaRParser;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.PrimaRScript;
import edu.ucla.cs.db.prism.backend.parser.visitor.SmoTranslateVisitor;
import edu.ucla.cs.db.prism.backend.rewrite.PrimRewriteEngine;
import edu.ucla.cs.db.prism.backend.schema.Schema;
import edu.ucla.cs.db.prism.backend.schema.SchemaHistory;
import edu.ucla.cs.db.prism.backend.smo.SMOImpl;
import edu.ucla.cs.db.prism.backend.smo.util.SMOSequence;
import edu.ucla.cs.db.prism.backend.smo.util.SMOSequenceHistory;
import edu.ucla.cs.db.prism.backend.util.Stopwatch;
import edu.ucla.cs.db.prism.gui.server.DBLoader;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class MainHSMOTest {
    static Logger logger=Logger.getLogger(DBLoader.class);

	public static void main(String[] args) {

		SmoTranslateVisitor smotv = mainParse(args);
		
		
		SMOSequenceHistory ssh = smotv.smoSequenceHistory;
		
		Schema inputSchema = smotv.schema;
		
		SQL inputSQL = getSQL();
		
		SchemaHistory schemaHistory = new SchemaHistory(inputSchema, ssh);
		DEDSetHistory dedSetHistory = new DEDSetHistory();

		// The two iterators advance in lockstep, so the n-th SMO over all sequences is paired with
		// the n-th schema. If there are more SMOs than schemas, schemas.next() throws
		// NoSuchElementException.
		Iterator<SMOSequence> smoIt= ssh.smoSequences.iterator();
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
		
		PrimRewriteEngine pre = new PrimRewriteEngine(schemaHistory, dedSetHistory);
		
		
		
    	// Only the rewrite call is timed; parsing and DED computation happen before the timer
    	// starts.
    	Stopwatch timer = new Stopwatch();
    	
    	timer.start();
        SQLUnion sqlUnion = null;
		try {
			
			sqlUnion = pre.rewrite(inputSQL, 4, 0, 5, 0);
		} catch (ErrorRewritingException e) {
			e.printStackTrace();
		}
    	timer.stop();
        
		// If the rewrite threw, sqlUnion is still null and this prints "null".
		System.out.print(sqlUnion);
        
        System.out.println("\nRewriting elapsed time: " + timer.getElapsedTime() + " ms");
        
        
	}
	
	/**
	 * Reads the script file, parses it with PrimaRParser and runs SmoTranslateVisitor over the
	 * syntax tree. The caller reads the schema and SMO history from the returned visitor.
	 */
	private static SmoTranslateVisitor mainParse(String[] args)
	{


		FileInputStream input=null;

		// Arguments interpretation.
		boolean packagingTakeInputFromCommandLineArgs=true;
		String inputPrimaScriptFileName=null;
		
		//if running through a jar packaging, this will take the input scenario file for the command line args.
		try {
			// With no arguments, a message goes to stderr and the JVM exits with status 0; a
			// missing file makes it exit with status -1.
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
			// A parse failure is printed and script stays null.
			script=parser.PrimaRScript();
		} catch (Exception e) {
			e.printStackTrace();
		}

        SmoTranslateVisitor smotv=new SmoTranslateVisitor();
        script.accept(smotv);
		return smotv;
	}
	
	@SuppressWarnings("unused")
	private static SQL getSQL(){
		new SQL("SELECT S0=u.user_id FROM user_rights u;");
		new SQL("SELECT S0=c.old_flags FROM cur1 c;");
		// Only this last query is returned; the two SQL objects built before it are discarded.
		SQL q5 = new SQL("SELECT S0=R0.salary FROM empacct R0;");
		return q5;
	}
	

}
