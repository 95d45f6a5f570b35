package edu.ucla.cs.db.prism.backend.marsManage;

import edu.ucla.cs.db.prism.backend.MarsMain;
import edu.ucla.cs.db.prism.backend.SQL.SQLUnionSet;
import edu.ucla.cs.db.prism.backend.ded.DEDSet;
import edu.ucla.cs.db.prism.backend.ded.DEDSetHistory;
import edu.ucla.cs.db.prism.backend.marsManage.exception.MarsConstantsSuffixException;
import edu.ucla.cs.db.prism.backend.schema.SchemaHistory;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.ICSchemaHistory;
import edu.ucla.cs.db.prism.backend.util.StreamHandler;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.PrintStream;
import java.io.StringWriter;
import java.util.Vector;

/*
 * The host side of the mars run
 */

public class MarsRunManage {
	/**
	 * Both file names are relative to the working directory, and each run overwrites them.
	 */
	final static String codiScriptFileName = "prima.codi";
	final static String marsResultFileName = "out.txt";
	final static boolean runMarsInSeparateJVM = false;
	final static boolean optionOneColumnPerDED = true;
	final static boolean optionMARSTranslate = true;

	/**
	 * Builds a codi script (schema prelude, DEDs, queries and chase commands), runs mars on it,
	 * and parses the rewritten queries. The constant and REF conversions applied before the run
	 * are undone on the result.
	 */
	public static SQLUnionSet marsRunManage(
			SQLUnionSet inputSQLUnionSet,
			SchemaHistory schemaHistory,
			DEDSetHistory dedSetHistory, int sourceVersion, 
			int sourceMinorVersion, int targetVersion, int targetMinorVersion,
			Vector<String> sourceTablesForTranslate,
			boolean backchaseFlag) {
		DEDSet dedSet = null;
		// A null dedSetHistory leaves dedSet null, so the write below throws. That exception is
		// caught and printed, and the run continues without the DEDs.
		if (dedSetHistory != null) {
			dedSet = new DEDSet();
			for (int i = 0; i < dedSetHistory.dedSets.size(); i++) {
				dedSet.deds.addAll(dedSetHistory.dedSets.get(i).deds);
			}
		}
		// prepare the codi script for mars
		// SQL constants and inequality are not accepted by mars
		// and must be converted to REF from VAR
		try {
			// Constants get a suffix before the run and have it stripped after parsing. Both calls
			// must stay paired.
			MarsSpecificFix.addSuffixToConstants(inputSQLUnionSet);
		} catch (MarsConstantsSuffixException e1) {
			e1.printStackTrace();
		}

		inputSQLUnionSet.convertFunctionToREF(targetVersion, targetMinorVersion);
		inputSQLUnionSet.convertInequalityToREF(targetVersion, targetMinorVersion);

		StringWriter codiScriptStringWriter = new StringWriter();
		BufferedWriter codiScriptBW = new BufferedWriter(codiScriptStringWriter);
		try {
			codiScriptBW.write(dedSet.toStringNoMetadata());
		} catch (Exception e) {
			e.printStackTrace();
		}

		CodiGen.writeInputQueries(inputSQLUnionSet, codiScriptBW);

		if (schemaHistory instanceof ICSchemaHistory) {
			// forward chase from the source schema to
			// source_IC
			CodiGen.writeCompileCommands(inputSQLUnionSet, codiScriptBW);
		}
		else {
			// forward chase from the source schema to
			// the default source phys_sch
			CodiGen.writeCompileCommands(inputSQLUnionSet, codiScriptBW);
		}
		
		// Each chase command gets the next index, and the print commands use the index after the
		// last chase.
		int chaseIndex = 0;
		
		if (schemaHistory instanceof ICSchemaHistory) {
			// forward chase from the source_IC to target_IC
			ICCodiGen.writeTranslateCommands(inputSQLUnionSet, codiScriptBW, chaseIndex++,
					(ICSchemaHistory) schemaHistory,
					dedSetHistory, sourceVersion, sourceMinorVersion, sourceTablesForTranslate);
		}
		else {
			// forward chase from the source phys_sch with
			// source-to-target mappings to the target phys_sch
			CodiGen.writeTranslateCommands(inputSQLUnionSet, codiScriptBW, chaseIndex++, 
					schemaHistory,
					dedSetHistory, sourceVersion, sourceMinorVersion, sourceTablesForTranslate);
		}
		//backchase
		if(backchaseFlag){
			CodiGen.writeBackchaseCommands(inputSQLUnionSet,codiScriptBW,chaseIndex++);
		}
		
		CodiGen.writePrintCommands(inputSQLUnionSet, codiScriptBW, chaseIndex);
		
		try {
			codiScriptBW.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The command part is written first because it needs the converted queries. It is then
		// placed after the schema prelude in the final script.
		String queryDEDCommands = codiScriptStringWriter.toString();
		codiScriptStringWriter = new StringWriter();
		codiScriptBW = new BufferedWriter(codiScriptStringWriter);
		
		// write the schema part
		if (schemaHistory instanceof ICSchemaHistory) {
			ICCodiGen.writeCodiPrelude((ICSchemaHistory) schemaHistory,
					dedSetHistory, inputSQLUnionSet, codiScriptBW);
		} else {
			CodiGen.writeCodiPrelude(schemaHistory, dedSetHistory,
					inputSQLUnionSet, codiScriptBW);
		}

		try {
			codiScriptBW.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		String schemaPart = codiScriptStringWriter.toString();
		
		String codiScript = schemaPart + queryDEDCommands;

		// generate codi/sql for mars
		try {
			BufferedWriter out = new BufferedWriter(new FileWriter(
					codiScriptFileName));
			out.write(codiScript);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// call mars
		marsCall();

		//parse mars's output
		Vector<String> queryNames = extractQueryNames(inputSQLUnionSet);

		// Passing null makes the parser read a single chase point, with one block per input query
		// in input order.
		SQLUnionSet rewrittenXBindQueries = MarsResultParser.getRewrittenXBind(
				marsResultFileName, queryNames, null);
		
		//replace _CONST_SUFFIX_ with nothing
		try {
			MarsSpecificFix.stripSuffixFromConstants(rewrittenXBindQueries);
		} catch (MarsConstantsSuffixException e) {
			e.printStackTrace();
		}
		
		//convert back from REF to VAR for contant and inequality
		rewrittenXBindQueries.convertREFToFunction(targetVersion, targetMinorVersion);
		rewrittenXBindQueries.convertREFToInequality(targetVersion, targetMinorVersion);
		
		return rewrittenXBindQueries;
	}

	// performing mars computation in the current JVM, with stdout redirected
	// to the result file
	private static void marsCall() {
		try {
			String[] args = { codiScriptFileName };
			PrintStream fileOut = new PrintStream(new FileOutputStream(
					marsResultFileName));
			PrintStream stdout = System.out;
			// System.out is redirected because mars writes its result to stdout.
			System.setOut(fileOut);
			try {
				MarsMain.main(args);
			} finally {
				System.setOut(stdout);
				fileOut.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// performing mars computation in a separate JVM
	private static void marsProcessExec() {
		Runtime runtime = Runtime.getRuntime();
		// The file name is appended to a single command string, so a name containing spaces would
		// be split into several arguments.
		String command = "java -jar -Xms1024M -Xmx1024M -Xss16M -Xoss16M mars-0.4.jar "
				+ codiScriptFileName;
		BufferedWriter marsResultOut, marsResultErr;
		try {
			marsResultOut = new BufferedWriter(new FileWriter(
					marsResultFileName));
			marsResultErr = new BufferedWriter(new FileWriter("error.txt"));
			Process process = runtime.exec(command);
			StreamHandler outputHandler = new StreamHandler(
					process.getInputStream(), marsResultOut, "OUTPUT");
			StreamHandler errorHandler = new StreamHandler(
					process.getErrorStream(), marsResultErr, "ERROR");
			// Both streams are drained on their own threads, so the child process cannot block on
			// a full pipe.
			outputHandler.start();
			errorHandler.start();

			try {
				process.waitFor();
			} catch (InterruptedException e) {
			}
			marsResultOut.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The returned names keep the same order as the unions in the set.
	 */
	public static Vector<String> extractQueryNames(SQLUnionSet sqlUnions) {
		Vector<String> queryNames = new Vector<String>();
		for (int i = 0; i < sqlUnions.sqlUnions.size(); i++)
			queryNames.add(sqlUnions.sqlUnions.get(i).name);
		return queryNames;
	}

}
