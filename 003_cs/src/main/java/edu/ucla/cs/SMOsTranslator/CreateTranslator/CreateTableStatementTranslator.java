/*
 * Wraps a CREATE TABLE statement into a one-element list holding the single SMO that
 * CreateTableTemplate builds from the whole parsed statement.
 */
package edu.ucla.cs.SMOsTranslator.CreateTranslator;

import edu.ucla.cs.SMOsTranslator.StatementTranslator;
import edu.ucla.cs.velocity.template.CreateTableTemplate;

import java.util.ArrayList;
import java.util.List;

import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.create.table.CreateTable;

public class CreateTableStatementTranslator implements StatementTranslator {
	
	@Override
	public List<String> translateStatement(Statement stmt) {
		
		ArrayList<String> smos = new ArrayList<String>();
		
		// Non-CreateTable input fails here with ClassCastException.
		CreateTable create = (CreateTable)stmt;
		
		smos.add(CreateTableTemplate.getCreateTableSMO(create));
		
		return smos;
	}

}
