/*
 * Produces exactly one drop-column SMO, built from the statement's column name and table name, and
 * returns it in a new list.
 */
package edu.ucla.cs.SMOsTranslator.AlterTableTranslator;

import edu.ucla.cs.SMOsTranslator.StatementTranslator;
import edu.ucla.cs.velocity.template.DropColumnTemplate;

import java.util.ArrayList;
import java.util.List;

import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.alter.table.AlterTableDropColumnStatement;

/** 
 * Translates ALTER TABLE DROP COLUMN statement in SMO 
 * 
 */
public class AlterTableDropColumnStatementTranslator implements
										StatementTranslator {

	@Override
	public List<String> translateStatement(Statement stmt) {
		
		ArrayList<String> smos = new ArrayList<String>();
		
		// The cast assumes callers route only ALTER TABLE DROP COLUMN statements here; any other
		// Statement throws ClassCastException.
		AlterTableDropColumnStatement alterDrop = (AlterTableDropColumnStatement)stmt;
		
		smos.add(DropColumnTemplate.getDropColumnSMO(alterDrop.getColumn().getColumnName(), 
														alterDrop.getTable().getName()));		
		return smos;
	}
	
}
