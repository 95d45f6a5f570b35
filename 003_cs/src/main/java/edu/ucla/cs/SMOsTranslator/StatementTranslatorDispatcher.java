/*
 * Picks the StatementTranslator for a parsed SQL statement by its runtime type: CREATE TABLE, four
 * ALTER TABLE column forms, DROP TABLE and RENAME TABLE each get their own translator. An ALTER
 * TABLE of any other form yields null, while any other statement type raises
 * UnknowStatementTranslatorException, so callers must handle both outcomes.
 */
package edu.ucla.cs.SMOsTranslator;

import edu.ucla.cs.SMOsTranslator.AlterTableTranslator.AlterTableAddColumnStatementTranslator;
import edu.ucla.cs.SMOsTranslator.AlterTableTranslator.AlterTableChangeColumnStatementTranslator;
import edu.ucla.cs.SMOsTranslator.AlterTableTranslator.AlterTableDropColumnStatementTranslator;
import edu.ucla.cs.SMOsTranslator.AlterTableTranslator.AlterTableModifyColumnStatementTranslator;
import edu.ucla.cs.SMOsTranslator.CreateTranslator.CreateTableStatementTranslator;
import edu.ucla.cs.SMOsTranslator.DropTranslator.DropTableStatementTranslator;
import edu.ucla.cs.SMOsTranslator.Rename.RenameTableStatementTranslator;
import edu.ucla.cs.db.prism.backend.schema.Schema;

import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.alter.table.AlterTableAddColumnStatement;
import net.sf.jsqlparser.statement.alter.table.AlterTableChangeColumnStatement;
import net.sf.jsqlparser.statement.alter.table.AlterTableDropColumnStatement;
import net.sf.jsqlparser.statement.alter.table.AlterTableModifyColumnStatement;
import net.sf.jsqlparser.statement.alter.table.AlterTableStatement;
import net.sf.jsqlparser.statement.create.table.CreateTable;
import net.sf.jsqlparser.statement.drop.DropTable;
import net.sf.jsqlparser.statement.rename.RenameTable;

public class StatementTranslatorDispatcher {
	public static StatementTranslator getStatementTranslator(Statement stmt, Schema schema) throws UnknowStatementTranslatorException{
		/**
		 * SQL -> SMO Generator (CREATE)
		 */
		if(stmt instanceof CreateTable)
			return new CreateTableStatementTranslator();
		else if(stmt instanceof AlterTableStatement){
			// The column forms are tested only once stmt is known to be an AlterTableStatement, so
			// an unmatched ALTER TABLE ends at the null return, not at the exception.
			if(stmt instanceof AlterTableModifyColumnStatement){
				return new AlterTableModifyColumnStatementTranslator();
			}
			else if(stmt instanceof AlterTableDropColumnStatement){
				return new AlterTableDropColumnStatementTranslator();
			}
			else if(stmt instanceof AlterTableChangeColumnStatement){
				// Change column is the only translator built with the schema; every other
				// translator is created without it.
				return new AlterTableChangeColumnStatementTranslator(schema);
			}
			else if(stmt instanceof AlterTableAddColumnStatement){
				return new AlterTableAddColumnStatementTranslator();
			}
			else 
				return null;
		}
		else if(stmt instanceof DropTable){
			return new DropTableStatementTranslator();
		} else if(stmt instanceof RenameTable) {
			return new RenameTableStatementTranslator();
		}
		else { 
			// SqlToSmoTranslator catches this, logs the statement it could not translate and moves
			// on to the next one.
			throw new UnknowStatementTranslatorException("Traduzione statement Sconosciuta");
		}
	}

}
