/*
 * Labels a parsed JSqlParser statement with a fixed string by walking an instanceof chain, using
 * the same label strings as StatementLabelVisitor. Modify-column and change-column statements both
 * become ALTER_MODIFY. Any statement not matched, such as a SELECT, falls through to XXXX.
 */
package edu.ucla.cs.SMOsTranslator.Pattern;

import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.alter.table.AlterTableAddColumnStatement;
import net.sf.jsqlparser.statement.alter.table.AlterTableChangeColumnStatement;
import net.sf.jsqlparser.statement.alter.table.AlterTableDropColumnStatement;
import net.sf.jsqlparser.statement.alter.table.AlterTableModifyColumnStatement;
import net.sf.jsqlparser.statement.alter.table.AlterTableStatement;
import net.sf.jsqlparser.statement.create.table.CreateTable;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.drop.DropTable;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.update.Update;

public class StatementLabelGenerator {
	public static String getStatementLabel(Statement stmt) {
		if (stmt instanceof CreateTable)
			return "CREATE TABLE";
		else if (stmt instanceof AlterTableStatement) {
			// These column-level checks run only for statements already matched as
			// AlterTableStatement. An ALTER of any other kind leaves this block without returning
			// and so gets XXXX.
			if (stmt instanceof AlterTableModifyColumnStatement) {
				return "ALTER_MODIFY";
			} else if (stmt instanceof AlterTableDropColumnStatement) {
				return "ALTER_DROP";
			} else if (stmt instanceof AlterTableChangeColumnStatement) {
				return "ALTER_MODIFY";
			} else if (stmt instanceof AlterTableAddColumnStatement) {
				return "ALTER_ADD_COL";
			} 
		}
		else if (stmt instanceof DropTable)
			 return "DROP TABLE";
		else if (stmt instanceof Insert)
			 return "INSERT";
		else if (stmt instanceof Update)
				 return "UPDATE";
		else if (stmt instanceof Delete)
			 return "DELETE"; 
		
		return "XXXX";
	}
}
