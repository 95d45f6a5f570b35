/*
 * Runs a script-driven query rewrite and reports the results. main records a timestamp and the
 * option flags in a PrimaExperimentResult. primaEntryPoint then parses the script named by the
 * last argument, builds a SchemaHistory from the translated schema and SMO history, and handles
 * each compute command in turn. For every command, the named SQL union is looked up, DEDs are
 * derived from the SMOs and composed toward the command's target version, the DED history is
 * serialized to disk, and the rewrite engine prints the rewritten query. Timings and the target
 * version flow back through the shared result object, which main prints according to the output
 * flags.
 */
package edu.ucla.cs.db.prism.backend.oldtestmain;

import edu.ucla.cs.db.prism.backend.SQL.SQL;
import edu.ucla.cs.db.prism.backend.SQL.SQLUnion;
import edu.ucla.cs.db.prism.backend.compose.DEDComposition;
import edu.ucla.cs.db.prism.backend.ded.DEDSet;
import edu.ucla.cs.db.prism.backend.ded.DEDSetHistory;
import edu.ucla.cs.db.prism.backend.exception.ErrorRewritingException;
import edu.ucla.cs.db.prism.backend.parser.parser.PrimaRParser;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.ComputeCommand;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.PrimaRScript;
import edu.ucla.cs.db.prism.backend.parser.visitor.SmoTranslateVisitor;
import edu.ucla.cs.db.prism.backend.restructure.CommandRestructureException;
import edu.ucla.cs.db.prism.backend.restructure.ComputeCommandRestructure;
import edu.ucla.cs.db.prism.backend.rewrite.PrimRewriteEngine;
import edu.ucla.cs.db.prism.backend.schema.Schema;
import edu.ucla.cs.db.prism.backend.schema.SchemaHistory;
import edu.ucla.cs.db.prism.backend.smo.SMOImpl;
import edu.ucla.cs.db.prism.backend.smo.util.SMOSequence;
import edu.ucla.cs.db.prism.backend.smo.util.SMOSequenceHistory;
import edu.ucla.cs.db.prism.backend.util.PrimaExperimentResult;
import edu.ucla.cs.db.prism.backend.util.Stopwatch;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

/**
 * Main Entry for PRIMA.
 * Takes a script input file, parses it and processes each compute command.
 *
 **/
public class MainScriptInput {

	static final boolean packagingTakeInputFromCommandLineArgs = true;
	
	/**
	 * Option flags default to false and are static state. The per-command step and main read them,
	 * and parseCommandLineArguments copies them into the result record.
	 */
	static boolean optionSmoPruningFlag = false;
	static boolean optionSmoCompressFlag = false;
	static boolean optionShowRewrittenXQueryOnly = false;
	static boolean optionSourceVersionPruning = false;
	static boolean optionUnionOfJoin = false;
	static boolean optionDBOutput = false;
	
	final static boolean debuggingSkipChaseAndUsePreviousMarsResult	= false;
	final static boolean debuggingShowTargetSchemaVersion 				= false;
	final static boolean debuggingShowSMOsUsed 						= false;
	final static boolean debuggingShowQueryFootprintSchemaHistory		= false;
	
	final static String inputPrimaScriptFileName = "sample-0.pri";

	/**
	 * The output flags are checked in order. The rewritten query text wins over the DB-friendly
	 * dump, and an empty line is printed when no text was stored. With neither flag set, only an
	 * empty line is printed.
	 */
	public static void main(String[] args) {
		PrimaExperimentResult expResult = new PrimaExperimentResult();
		expResult.exp_timestamp = new Date();
		
		// Runs before primaEntryPoint so that the result record already holds the option settings
		// for this run.
		parseCommandLineArguments(args, expResult);
		
		primaEntryPoint(args, expResult); // results are returned to the caller through expResult
		
		if ( optionShowRewrittenXQueryOnly ) {
			if ( null != expResult.rewritten_query_text ) {
				System.out.println (expResult.rewritten_query_text);
			}
			else {
				System.out.println ("");
			}
		} else if ( optionDBOutput ) {
			System.out.println (expResult.toStringDBFriendly());
		} else {
			System.out.println ("");
		}
	}

	/**
	 * The parse time field covers both reading the script and building the schema history, because
	 * the preprocessing stopwatch is added onto that same field. Commands run one after another
	 * against the same visitor and schema history, and the total timer wraps all of it.
	 */
	private static void primaEntryPoint(String[] args,
			PrimaExperimentResult expResult) {
		Stopwatch primaTotalTimer = new Stopwatch();
		Stopwatch primaInputParseTimer = new Stopwatch();
		Stopwatch primaPreprocessingTimer = new Stopwatch();
		
		primaTotalTimer.start();
		
		primaInputParseTimer.start();
		SmoTranslateVisitor smotv = mainParse(args);
		expResult.prima_input_parse_time = primaInputParseTimer.stop();
		
		primaPreprocessingTimer.start();
		SchemaHistory schemaHistory = mainGlobalPreprocessing(smotv);
		expResult.prima_input_parse_time += primaPreprocessingTimer.stop();
		
		for(int i=0;i<smotv.computeCommandSequence.size();i++){
			perCommandPreprocessingExecution(smotv, schemaHistory, smotv.computeCommandSequence.get(i), 
					expResult);
		}
		
		expResult.prima_total_time = primaTotalTimer.stop();
	}

	/**
	 * The script path is always the last argument, so any options placed before it are ignored
	 * here. With no arguments, the usage text is printed and the process exits with status 0; a
	 * path that cannot be opened exits with -1.
	 */
	private static SmoTranslateVisitor mainParse(String [] args) {
		FileInputStream input=null;
		try {
			if ( args.length > 0 ){
				String filename = args[args.length - 1];
				input= new FileInputStream(filename);
			}
			else {
				usage();
				System.exit(0);
			}
			
		} catch (FileNotFoundException e) {
			System.out.println ("Error: input file is not found.");
			System.exit(-1);
		}
		PrimaRParser parser = new PrimaRParser(input);
		
		PrimaRScript script=null;
		try {
			script=parser.PrimaRScript();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		// The visitor walks the parsed tree, and later steps read the schema, SMO sequence
		// history, SQL unions, compute commands and version interval set from its fields.
		SmoTranslateVisitor smotv = new SmoTranslateVisitor();
		script.accept(smotv);
		
		return smotv;
	}

	/**
	 * Pairs the script's schema with its SMO sequence history. SetEndTime is applied to the
	 * version interval set once, before any command is processed.
	 */
	private static SchemaHistory mainGlobalPreprocessing(SmoTranslateVisitor smotv) {
		SchemaHistory schemaHistory = new SchemaHistory(smotv.schema,
				smotv.smoSequenceHistory);
		smotv.versionIntervalSet.SetEndTime();

		return schemaHistory;
	}

	/**
	 * Resolves the command's query name against the declared SQL unions by exact String.equals
	 * match. If the name is not declared, the process ends with exit code 0.
	 */
	private static void perCommandPreprocessingExecution(SmoTranslateVisitor smotv,
			SchemaHistory schemaHistory, ComputeCommand computeCommand,
			PrimaExperimentResult expResult) {
		Stopwatch primaPreprocessingTimer = new Stopwatch();
		primaPreprocessingTimer.start();
		
		String inputQueryName = ComputeCommandRestructure.getInputQueryName(computeCommand);
		SQLUnion sqlUnion = null;
		
		for(int j=0;j<smotv.sqlUnionSet.sqlUnions.size();j++){
			if(smotv.sqlUnionSet.sqlUnions.get(j).name.equals(inputQueryName)){
				sqlUnion = smotv.sqlUnionSet.sqlUnions.get(j);
				break;
			}
		}
		if(sqlUnion==null){
			System.err.println("Used query "+inputQueryName+" is not declared");
			System.exit(0);
		}
		
		SQLUnion inputSQLUnion = null;
		for(int j=0;j<smotv.sqlUnionSet.sqlUnions.size();j++){
			if(smotv.sqlUnionSet.sqlUnions.get(j).name.equals(inputQueryName)){
				inputSQLUnion = smotv.sqlUnionSet.sqlUnions.get(j);
				break;
			}
		}
		
		// Only the first SQL in the found union is rewritten. With the union-of-join option set, a
		// missing union ends the process.
		SQL inputSQL = null;
		if(optionUnionOfJoin && inputSQLUnion==null){
			System.err.println("unionofjoin option requires translated XBind query also for "+inputQueryName);
			System.exit(0);
		}
		else if(inputSQLUnion!=null)
		{	
			//TODO: make it general for Union of SQs
			inputSQL = inputSQLUnion.sqls.get(0);
		}
		
		// The query's schema version becomes the rewrite target, and only the first of the
		// computed source versions is used as the rewrite source.
		int targetVersion = ComputeCommandRestructure.getInputQuerySchemaVersion(computeCommand);
		expResult.target_version = targetVersion;
		Vector<Integer> sourceVersions = null;
		try {
			sourceVersions = ComputeCommandRestructure.getSourceSchemaVersions(
					computeCommand, schemaHistory,smotv.smoSequenceHistory);
		} catch (CommandRestructureException e) {
			e.printStackTrace();
		}
		
		// A new DED set history is built from the SMO history for every command, so the
		// composition done for one command starts from fresh DED sets.
		DEDSetHistory dedSetHistory = getDEDSetHistory(schemaHistory,smotv.smoSequenceHistory);
		DEDComposition dedComposeEngine = new DEDComposition (schemaHistory, dedSetHistory);
		// Forward DEDs are composed toward the script's target version.
		dedComposeEngine.composeAllMajorVersionsToTargetVersionForwardDEDs(targetVersion);
		
		System.out.println("Finished DED composition task");
		
		// The composed DED history is serialized to javaDump.obj in the working directory before
		// the query is rewritten.
		writeObject (dedSetHistory, "javaDump.obj" );
		
		// The source version is passed as a major version only; runRewriteEngine supplies minor
		// version 0 on both sides.
		runRewriteEngine(schemaHistory, dedSetHistory, inputSQL,sourceVersions.get(0).intValue(), targetVersion);
	}

	/**
	 * Rewrites inputSQL from sourceVersion.0 to targetVersion.0 and times only the rewrite call.
	 * It prints the elapsed milliseconds, then the resulting union. On ErrorRewritingException,
	 * the stack trace is printed and the union printed is null.
	 */
	public static void runRewriteEngine(SchemaHistory schemaHistory, DEDSetHistory dedSetHistory, SQL inputSQL,
			int sourceVersion, int targetVersion) {
		PrimRewriteEngine pre = new PrimRewriteEngine (schemaHistory, dedSetHistory);
		Stopwatch timer=new Stopwatch();
		timer.start();
		SQLUnion sqlUnion=null;
		try {
			sqlUnion=pre.rewrite(inputSQL, sourceVersion, 0, targetVersion, 0);
		} catch (ErrorRewritingException e) {
			e.printStackTrace();
		}
		timer.stop();
		System.out.println("\nRewriting elapsed time: "+timer.getElapsedTime()+" ms");
		
		System.out.print(sqlUnion);
	}
	
	/**
	 * Fills in fixed dataset and query identifiers, plus the four optimization flags as they stand
	 * in the static options at call time.
	 */
	private static void parseCommandLineArguments(String[] args,
			PrimaExperimentResult expResult) {
		expResult.dataset_id = "fake_data_set0";
		expResult.query_id = "fake_query0";
		expResult.optimize_source_version_prune = optionSourceVersionPruning;
		expResult.optimize_union_of_join = optionUnionOfJoin;
		expResult.optimize_smo_prune = optionSmoPruningFlag;
		expResult.optimize_smo_compress = optionSmoCompressFlag;
	}

	/**
	 * mainParse prints this text and exits when no arguments are given.
	 */
	public static void usage() {
		System.out.println("Usage: java -jar prima-0.7.jar [options] PRIMA-script-filename");
		System.out.println("Options:");
		System.out.println("\t\t-qid=[query_id] : query id");
		System.out.println("\t\t-did=[dataset_id] : dataset id");
		System.out.println("\t\t-vp : source Version Prune optimization");
		System.out.println("\t\t-uj : Union-of-Join optimization on input SQL when possible");
		System.out.println("\t\t-sp : Smo Prune optimization");
		System.out.println("\t\t-sc : Smo Compression optimization");
		System.out.println("\t\t-sq : Show the rewritten Query only");
		System.out.println("\t\t-db : output results in DB-friendly way");
	}
	
	/**
	 * Walks the SMO sequences in order and takes the next schema from the history for each SMO, so
	 * schemas are matched to SMOs one-for-one by position. If there are fewer schemas than SMOs,
	 * schemas.next() throws NoSuchElementException. Each DED set is stamped with its SMO's major
	 * and minor source and target versions. For example, sequences of 3 and 2 SMOs consume the
	 * first 5 schemas and add 5 DED sets.
	 */
	public static DEDSetHistory getDEDSetHistory(SchemaHistory schemaHistory,SMOSequenceHistory ssh){
		DEDSetHistory dedSetHistory = new DEDSetHistory();
		Iterator<SMOSequence> smoIt = ssh.smoSequences.iterator();
		Iterator<Schema> schemas = schemaHistory.schemas.iterator();
		while(smoIt.hasNext()){
			SMOSequence ss = smoIt.next();
			Iterator<SMOImpl> sIt = ss.smos.iterator();
			while(sIt.hasNext()){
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
		return dedSetHistory;
	}
	
	
	/**
	 * Writes the object with Java serialization, replacing any existing file of that name. Since
	 * the per-command step always passes the same name, each command overwrites the previous dump.
	 * If the object graph is not Serializable, the IOException is reported and the file may be
	 * left partly written.
	 */
	public static void writeObject(Object object, String filename) {
	    File theFile  = new File(filename);
	    ObjectOutputStream objStream = null;
	    try {
	        FileOutputStream outStream = new FileOutputStream(theFile);
	        objStream = new ObjectOutputStream(outStream);
	        objStream.writeObject(object);
	        objStream.close();
	    }
	    catch (IOException e){
	        System.err.println("Things not going as planned.");
	        e.printStackTrace();
	    }        
	}
	
	/**
	 * Returns the deserialized object, or null after printing the error when the file is missing,
	 * unreadable or names a class that cannot be loaded.
	 */
	public static Object readObject(String filename) {
		Object object = null;
	    File theFile  = new File(filename);
	    ObjectInputStream objStream = null;
	    try {
	        FileInputStream inStream = new FileInputStream(theFile);
	        objStream = new ObjectInputStream(inStream);
	        object = objStream.readObject();
	        objStream.close();
	    }
	    catch (Exception e){
	        System.err.println("Things not going as planned.");
	        e.printStackTrace();
	    }
	    return object;
	}
}
