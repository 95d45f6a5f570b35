/*
 * Holds two lists of TablesPerStatement, one for single-table statements and one for multi-table
 * statements. Both start as null, and the getters return the stored lists directly.
 */
package edu.ucla.cs.SMOsTranslator.Optimization;

import edu.ucla.cs.SMOsTranslator.TablesPerStatement;

import java.util.ArrayList;

/**
 * 
 * Make separation between single and multiple table statements 
 * 
 */
public class StatementsSeparator {

	private ArrayList<TablesPerStatement> singleTableStatements = null;
	
	private ArrayList<TablesPerStatement> multipleTableStatements = null;
	
	
	public ArrayList<TablesPerStatement> getSingleTableStatements() {
		return singleTableStatements;
	}
	public ArrayList<TablesPerStatement> getMultipleTableStatements() {
		return multipleTableStatements;
	}
	
	
}
