/*
 * Rewrites a column type change as three SMOs on the same table: add a temporary column with the
 * new type, drop the original, then rename the temporary column back. It first looks up
 * foreign-key references to the column at the base revision. An SQL failure during that lookup
 * prints the stack trace and exits the process with status -1.
 */
package edu.ucla.cs.SMOsTranslator.AlterTableTranslator;

import edu.ucla.cs.SMOsTranslator.StatementTranslator;
import edu.ucla.cs.dbevolution.ApplicationParameters;
import edu.ucla.cs.dbevolution.DbBackend.DbKeyColumnUsage;
import edu.ucla.cs.velocity.template.AddColumnTemplate;
import edu.ucla.cs.velocity.template.DropColumnTemplate;
import edu.ucla.cs.velocity.template.RenameColumnTemplate;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.alter.table.AlterTableModifyColumnStatement;

/** 
 * Translates ALTER TABLE MODIFY COLUMN statement in SMO 
 * 
 */
public class AlterTableModifyColumnStatementTranslator implements StatementTranslator {

		
	@Override
	public List<String> translateStatement(Statement st) {

		AlterTableModifyColumnStatement stmt = (AlterTableModifyColumnStatement)st;
				
		//retrieve the  table name and column name

		String tableName = stmt.getTable().getName();
		String columnName = stmt.getColDef().getColumnName().getColumnName();

		List<DbKeyColumnUsage> keyColumns = null;
		try {
			keyColumns = DbKeyColumnUsage.getFKeyReferencesByColumn(columnName,
					tableName, ApplicationParameters.getBaseRevision());
		} catch (SQLException sqlEx) {

			sqlEx.printStackTrace();
			System.exit(-1);
		}
		// check if the column is referenced by another table
		List<String> smos = new ArrayList<String>();
		// When the lookup returns null, the generated SMOs are copied one by one; otherwise the
		// same generated list is added in a single call.
		if (keyColumns == null) {

			for (String smo : this.generateModifyColumnSmos(stmt)) {

				smos.add(smo);
			}

			return smos;

		}
				
		smos.addAll(this.generateModifyColumnSmos(stmt));
										
		return smos;
	}
	
	private List<String> generateModifyColumnSmos(AlterTableModifyColumnStatement stmt) {
	
		ArrayList<String> smos = new ArrayList<String>();
		
		String tableName = stmt.getTable().getName();
		String columnName = stmt.getColDef().getColumnName().getColumnName();
		
		// The temporary name is the column name plus _t, so a column price becomes price_t during
		// the rewrite.
		String newColumnName = columnName + "_t";
		
		String oldColumnName = columnName;
		
		String asFunction = " AS id(" + oldColumnName + ")";
		
		// Order matters here. The added column's AS id(old) clause names the old column, so it
		// must come before the drop. The rename must come after the drop so that the original name
		// is free.
		smos.add(AddColumnTemplate.getAddColumnSMO(newColumnName, stmt.getColDef().getColDataType().toString(), 
				tableName, asFunction));
		
		smos.add(DropColumnTemplate.getDropColumnSMO(oldColumnName, tableName));
		
		smos.add(RenameColumnTemplate.getRenameColumnSMO(newColumnName, oldColumnName, tableName));
				
		return smos;
	}
	
}
