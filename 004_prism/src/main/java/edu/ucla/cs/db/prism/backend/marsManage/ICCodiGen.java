/*
 * Writes scripts for the chase engine as text: type declarations, per-version table schemas,
 * integrity constraints as dependencies, and Translate commands that rewrite queries step by step.
 * The prelude methods scan every schema in the history, give each distinct table one numbered
 * record type, and declare each table under a name prefixed with its version and minor version.
 * Relations with the REF prefix, gathered from dependency quantifiers and, in the file prelude,
 * from the input queries, get shared record types keyed by attribute count. Translate commands
 * chain query names, so chase step n reads the output of step n-1. The HTML prelude repeats the
 * declarations with <br> breaks for display.
 */
package edu.ucla.cs.db.prism.backend.marsManage;

import edu.ucla.cs.db.prism.backend.SQL.SQLUnionSet;
import edu.ucla.cs.db.prism.backend.ded.DED;
import edu.ucla.cs.db.prism.backend.ded.DEDSet;
import edu.ucla.cs.db.prism.backend.ded.DEDSetHistory;
import edu.ucla.cs.db.prism.backend.ded.QuantifiedDisjunctive;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.ICSchema;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.ICSchemaHistory;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.ICTable;
import edu.ucla.cs.db.prism.backend.smo.util.SMOSequenceHistory;
import edu.ucla.cs.db.prism.backend.util.REFConstant;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;

public class ICCodiGen extends CodiGen {
	
	/**
	 * Writes prelude, dependencies, input queries and chase commands into one file, in that order,
	 * so later parts can use names declared earlier; an IOException stops the remaining writes and
	 * the method returns normally.
	 */
	public static void generateOneCodiScriptMultipleQueries(
			SQLUnionSet sqlUnions, ICSchemaHistory schemaHistory,
			SMOSequenceHistory smoSequenceHistory, DEDSet deds, int numSteps,
			String codiScriptFileName) {
		
		BufferedWriter out = null;
		try {
						
			out = new BufferedWriter(new FileWriter(codiScriptFileName));
			// Runs on the unions before anything is written, so whatever it changes is seen by
			// every writer below.
			convertLessIntoRelationEncodedFunction(sqlUnions);

			// This three-argument call goes to an inherited overload, not to the four-argument
			// prelude declared below.
			writeCodiPrelude(sqlUnions, deds, out);

			out.write(deds.toStringNoMetadata());

			writeInputQueries(sqlUnions, out);	
	
			writeChaseCommandsOld(sqlUnions, numSteps, out);

			out.close();
			
		} catch (IOException e) {
		}

	}
	
	/**
	 * Builds the type and schema declarations plus constraints and writes them in a single write;
	 * a failure is printed, not thrown.
	 */
	public static void writeCodiPrelude(ICSchemaHistory schemaHistory, DEDSetHistory dedSetHistory, SQLUnionSet inputSQLUnionSet, BufferedWriter out)
	{
		String integrityConstraintsDec = "";
		
		// Collects each distinct table once across all versions, in first-seen order, so a table
		// repeated in several versions shares one record type whose number is its index here.
		ICSchema schemaForTypeDef = new ICSchema();
		for(int i = 0 ; i < schemaHistory.size(); i++)
		{
			ICSchema schema = schemaHistory.getSchema(i);
			for(int j = 0 ; j < schema.size(); j ++)
			{
				ICTable table = schema.getTable(j);
				if(!schemaForTypeDef.containsTable(table))
				{
					schemaForTypeDef.addTable(table);
				}				
			}
		}
		
		//table type
		String typeDec = "";
		
		for(int i = 0; i < schemaForTypeDef.size(); i++)
		{
			// Example: a distinct table at index 3 with columns id and name becomes "Type type3 =
			// Record [ id : <type>, name : <type> ];", with each column type taken from
			// getMarsColType.
			typeDec += "Type type" + i + " = Record [";
			ICTable table = schemaForTypeDef.getTable(i);			
			for(int j = 0 ; j < table.getNumColumns(); j ++)
			{
				typeDec += " " + table.getColumn(j) + " : " + table.getMarsColType(j);
				if(j < table.getNumColumns() - 1)
				{
					typeDec += ",";	
				}				
			}
			typeDec += " ];\n";			
		}
		typeDec += "Type relational = Record [ a0 : String, a1 : String ];\n";
		
		//simple schema declaration
		int typeIndex = -1;
		
		String schemaDec = "";
		for(int i = 0; i < schemaHistory.size(); i++)
		{
			ICSchema schema = schemaHistory.getSchema(i);
			
			for(int j = 0; j < schema.ictables.size(); j++)
			{
				ICTable table = schema.ictables.get(j);
				
				typeIndex = schemaForTypeDef.indexOf(table);
				
				String tableprefix = "";
				// The prefix starts with a space, so version 2, minor 0, table Emp is declared as
				// "Schema  v2m0_Emp"; history-table schemas use "vh" instead of "v".
				if(schema.isHTableSchema){
					tableprefix += " vh" + schema.versionID;	
				}
				else{
					tableprefix += " v" + schema.versionID;
				}
				tableprefix += "m"+schema.minorVersionID+"_";
				
				schemaDec += "Schema " + tableprefix + table.getTableName() + " : Coll { SET of type" + typeIndex + " };\n";

				// Constraints are rendered with the same prefix so they name the tables exactly as
				// declared above.
				integrityConstraintsDec += table.getConstraintsAsDEDString(tableprefix);
			}
		}
		typeIndex++;
		
		Vector<String> refRelations = new Vector<String>();
		
		// A null dependency history skips this scan, leaving only the REF relations found in the
		// input queries.
		if(dedSetHistory != null)
		{
			for(int i = 0 ; i < dedSetHistory.size(); i++)
			{
				DEDSet dedSet = dedSetHistory.dedSets.get(i);
				
				for(int j = 0 ; j < dedSet.size(); j++)
				{
				   DED ded = dedSet.deds.get(j);
				   
				   for(int k = 0 ; k < ded.globalQuantifiers.size(); k++)
				   {
					   String relationName = ded.globalQuantifiers.get(k).relation;
					   
					   // Duplicates are dropped by name, here and when query relations are merged
					   // below, so each REF relation is declared once.
					   if(REFConstant.hasREFPrefix(relationName) && !refRelations.contains(relationName))
					   {
						   refRelations.add(relationName);
					   }
				   }
				   
				   for(int k = 0 ; k < ded.thenClauses.size(); k++)
				   {
					   QuantifiedDisjunctive qd = ded.thenClauses.get(k);
					   for(int k1 = 0 ; k1 < qd.quantifiers.size(); k1++)
					   {
						   String relationName = qd.quantifiers.get(k1).relation;
						   if(REFConstant.hasREFPrefix(relationName) && !refRelations.contains(relationName))
						   {
							   refRelations.add(relationName);
						   }					   
					   }
				   }
				}		
			}			
		}
		
		Vector<String> refRelationsInQuery = REFConstant.getREFRelationNames(inputSQLUnionSet);
		for(int i = 0; i < refRelationsInQuery.size(); i++)
		{
			if(!refRelations.contains(refRelationsInQuery.get(i)))
			{
				refRelations.add(refRelationsInQuery.get(i));
			}
		}
			
		Vector<Integer> numAttrs = new Vector<Integer>();
		
		for(int i = 0 ; i < refRelations.size(); i++)
		{
			int numArg = REFConstant.getNumOfArgs(refRelations.get(i));
			
			// The attribute count is the argument count plus one; a REF relation with 2 arguments
			// is declared as type_attr_3.
			int numAttr = numArg + 1;
			
			if(!numAttrs.contains(new Integer(numAttr)))
			{
				numAttrs.add(new Integer(numAttr));
			}			
		    
		    // These declarations name types that are added to typeDec only afterwards, but typeDec
		    // is written first, so the script still declares each type before its use.
		    schemaDec += "Schema " + refRelations.get(i) + " : Coll { SET of type_attr_" + (numArg + 1) + " };\n";
		}
				
		// One record type per distinct attribute count; for 3 this gives "Type type_attr_3 =
		// Record [ a0 : String, a1 : String, a2 : String ];".
		for(int i = 0; i < numAttrs.size(); i++)
		{
			int numAttr = numAttrs.get(i).intValue();
			
			String oneTypeDec = "Type type_attr_" + numAttr + " = Record [ ";
			
			for(int j = 0 ; j < numAttr; j ++)
			{
				oneTypeDec += "a" + j + " : String";
				
				if(j < numAttr - 1)
				{
					oneTypeDec += ", ";
				}
			}
			
			oneTypeDec += " ];\n";
			
			typeDec += oneTypeDec;
		}
		
		try {
			
			// Output order is types, a blank line, schema declarations, a blank line, then
			// constraints.
			out.write(typeDec + "\n" + schemaDec + "\n"
					+ integrityConstraintsDec);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes one Translate command per union for chase step chaseIndex, run against the source
	 * tables plus all REF relations.
	 */
	public static void writeTranslateCommands(SQLUnionSet sqlUnions, BufferedWriter out, int chaseIndex, ICSchemaHistory schemaHistory, DEDSetHistory dedSetHistory, int sourceVersion, int sourceMinorVersion, 
			Vector<String> sourceTablesForTranslate)
	{
		String srcTableList = "";
		
		// A given table list is used as is; otherwise the source version's tables are named
		// "v<version>m<minor>_<table>", with no leading space and never with "vh".
		if(sourceTablesForTranslate != null)
		{
			for(int i = 0; i < sourceTablesForTranslate.size(); i ++)
			{
				srcTableList += sourceTablesForTranslate.get(i);
				if(i < sourceTablesForTranslate.size() - 1)
				{
					srcTableList += ",";
				}			
			}
		}
		else
		{
			// The schema for sourceVersion and sourceMinorVersion is dereferenced directly, so it
			// must exist in the history.
			ICSchema srcSchema=schemaHistory.getSchemaByVersion(sourceVersion, sourceMinorVersion);
			
			for(int i = 0 ; i < srcSchema.ictables.size(); i ++)
			{
				srcTableList += "v" + sourceVersion + "m" + sourceMinorVersion + "_" + srcSchema.ictables.get(i).getTableName();
				
				if(i < srcSchema.ictables.size() - 1)
				{
					srcTableList += ",";
				}
			}
		}
		
		Vector<String> refRelations = new Vector<String>();
		
		// Unlike the file prelude, this method does not null-check dedSetHistory, so callers must
		// pass one.
		for(int i = 0 ; i < dedSetHistory.size(); i++)
		{
			DEDSet dedSet = dedSetHistory.dedSets.get(i);
			
			for(int j = 0 ; j < dedSet.size(); j++)
			{
			   DED ded = dedSet.deds.get(j);
			   
			   for(int k = 0 ; k < ded.globalQuantifiers.size(); k++)
			   {
				   String relationName = ded.globalQuantifiers.get(k).relation;
				   
				   if(REFConstant.hasREFPrefix(relationName) && !refRelations.contains(relationName))
				   {
					   refRelations.add(relationName);
				   }
			   }
			   
			   for(int k = 0 ; k < ded.thenClauses.size(); k++)
			   {
				   QuantifiedDisjunctive qd = ded.thenClauses.get(k);
				   for(int k1 = 0 ; k1 < qd.quantifiers.size(); k1++)
				   {
					   String relationName = qd.quantifiers.get(k1).relation;
					   if(REFConstant.hasREFPrefix(relationName) && !refRelations.contains(relationName))
					   {
						   refRelations.add(relationName);
					   }					   
				   }
			   }
			}		
		}
		
		Vector<String> refRelationsInQuery = REFConstant.getREFRelationNames(sqlUnions);
		
		for(int i = 0; i < refRelationsInQuery.size(); i++)
		{
			if(!refRelations.contains(refRelationsInQuery.get(i)))
			{
				refRelations.add(refRelationsInQuery.get(i));
			}
		}
		
		String refList = "";
		for(int i = 0 ; i < refRelations.size(); i ++)
		{
			refList += refRelations.get(i);
			if(i < refRelations.size() - 1)
			{
				refList += ", ";
			}
		}
		// The REF list gets its leading comma only when it is non-empty; with no REF relations the
		// result is just "[v1m0_A,v1m0_B]".
		if(refList.length() > 0)
		{
			refList = ", " + refList; 
		}
		
		srcTableList = "[" + srcTableList + refList + "]";
		
		try {

			for (int i = 0; i < sqlUnions.sqlUnions.size(); i++) {

				String inputQueryName = "Q" + sqlUnions.sqlUnions.get(i).name;

				// Names chain across steps: step 0 reads Q<name>_compiled, while step 2 reads
				// Q<name>_chased1 and writes Q<name>_chased2.
				if (chaseIndex == 0) {
					inputQueryName = inputQueryName + "_compiled";
				} else {
					inputQueryName = inputQueryName + "_chased"
							+ (chaseIndex - 1);
				}

				String outputQueryName = "Q" + sqlUnions.sqlUnions.get(i).name
						+ "_" + "chased" + chaseIndex;

				out.write("Query " + outputQueryName + " = Translate "
						+ inputQueryName + " against " + srcTableList + ";\n");

			}

		} catch (IOException e) {
		}

	}
	
	/**
	 * Returns the same kind of type and schema declarations as the file prelude, separated by <br>
	 * for HTML display; every column is typed String, no constraints are included, and REF
	 * relations come only from the dependency history, not from queries.
	 */
	public static String writeHTMLCodiPrelude(ICSchemaHistory schemaHistory, DEDSetHistory dedSetHistory)
	{
		String output = "";
		
		ICSchema schemaForTypeDef = new ICSchema();
		for(int i = 0 ; i < schemaHistory.size(); i++)
		{
			ICSchema schema = schemaHistory.getSchema(i);
			for(int j = 0 ; j < schema.size(); j ++)
			{
				ICTable table = schema.getTable(j);
				if(!schemaForTypeDef.containsTable(table))
				{
					schemaForTypeDef.addTable(table);
				}				
			}
		}
		
		//table type
		String typeDec = "";
		
		for(int i = 0; i < schemaForTypeDef.size(); i++)
		{
			typeDec += "Type type" + i + " = Record [";
			ICTable table = schemaForTypeDef.getTable(i);			
			for(int j = 0 ; j < table.getNumColumns(); j ++)
			{
				typeDec += " " + table.getColumn(j) + " : String";
				if(j < table.getNumColumns() - 1)
				{
					typeDec += ",";	
				}				
			}
			typeDec += " ];<br>";			
		}
		typeDec += "Type relational = Record [ a0 : String, a1 : String ];<br>";
		
		//simple schema declaration
		int typeIndex = -1;
		
		String schemaDec = "";
		for(int i = 0; i < schemaHistory.size(); i++)
		{
			ICSchema schema = schemaHistory.getSchema(i);
			
			for(int j = 0; j < schema.ictables.size(); j++)
			{
				ICTable table = schema.ictables.get(j);
				
				typeIndex = schemaForTypeDef.indexOf(table);
				
				// No leading space here, so names read "Schema v2m0_Emp".
				if(schema.isHTableSchema){
					schemaDec += "Schema vh" + schema.versionID;
				}
				else{
					schemaDec += "Schema v" + schema.versionID;
				}
				schemaDec += "m"+schema.minorVersionID+"_" + table.getTableName() + " : Coll { SET of type" + typeIndex + " };<br>";
			}
		}
		typeIndex++;
		
		Vector<String> refRelations = new Vector<String>();
		// dedSetHistory is dereferenced without a null check in this method.
		for(int i = 0 ; i < dedSetHistory.size(); i++)
		{
			DEDSet dedSet = dedSetHistory.dedSets.get(i);
			
			for(int j = 0 ; j < dedSet.size(); j++)
			{
			   DED ded = dedSet.deds.get(j);
			   
			   for(int k = 0 ; k < ded.globalQuantifiers.size(); k++)
			   {
				   String relationName = ded.globalQuantifiers.get(k).relation;
				   
				   if(REFConstant.hasREFPrefix(relationName) && !refRelations.contains(relationName))
				   {
					   refRelations.add(relationName);
				   }
			   }
			   
			   for(int k = 0 ; k < ded.thenClauses.size(); k++)
			   {
				   QuantifiedDisjunctive qd = ded.thenClauses.get(k);
				   for(int k1 = 0 ; k1 < qd.quantifiers.size(); k1++)
				   {
					   String relationName = qd.quantifiers.get(k1).relation;
					   if(REFConstant.hasREFPrefix(relationName) && !refRelations.contains(relationName))
					   {
						   refRelations.add(relationName);
					   }					   
				   }
			   }
			}		
		}
			
		Vector<Integer> numAttrs = new Vector<Integer>();
		
		for(int i = 0 ; i < refRelations.size(); i++)
		{
			int numArg = REFConstant.getNumOfArgs(refRelations.get(i));
			
			int numAttr = numArg + 1;
			
			if(!numAttrs.contains(new Integer(numAttr)))
			{
				numAttrs.add(new Integer(numAttr));
			}			
		    
		    schemaDec += "Schema " + refRelations.get(i) + " : Coll { SET of type_attr_" + (numArg + 1) + " };<br>";
		}
				
		for(int i = 0; i < numAttrs.size(); i++)
		{
			int numAttr = numAttrs.get(i).intValue();
			
			String oneTypeDec = "Type type_attr_" + numAttr + " = Record [ ";
			
			for(int j = 0 ; j < numAttr; j ++)
			{
				oneTypeDec += "a" + j + " : String";
				
				if(j < numAttr - 1)
				{
					oneTypeDec += ", ";
				}
			}
			
			oneTypeDec += " ];<br>";
			
			typeDec += oneTypeDec;
		}
		
		// Types come first, then schema declarations, each block followed by a <br>.
		output += typeDec + "<br>" + schemaDec + "<br>";
				
		return output;
	}
	

}
