/*
 * Turns an ALTER TABLE ADD COLUMN statement into SMO strings. It takes the table name and all of
 * the statement's column definitions and hands them to AddColumnTemplate in one call, passing null
 * as the third argument.
 */
package edu.ucla.cs.SMOsTranslator.AlterTableTranslator;

import edu.ucla.cs.SMOsTranslator.StatementTranslator;
import edu.ucla.cs.velocity.template.AddColumnTemplate;

import java.util.List;

import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.alter.table.AlterTableAddColumnStatement;

public class AlterTableAddColumnStatementTranslator implements StatementTranslator {

	@Override
	public List<String> translateStatement(Statement stmt) {
		
		AlterTableAddColumnStatement addColumn = (AlterTableAddColumnStatement)stmt;		
		String tableName = addColumn.getTable().getName();
		
		return AddColumnTemplate.getAddColumnsSMOs(addColumn.getColumnDefinitions(), tableName, null);
	}	

}
