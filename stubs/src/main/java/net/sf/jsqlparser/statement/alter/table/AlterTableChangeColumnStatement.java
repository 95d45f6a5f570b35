/* Stand-in for the jsqlparser library, written from this project's callers (003_cs, 004_prism). */
package net.sf.jsqlparser.statement.alter.table;

import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.create.table.ColumnDefinition;

/** ALTER TABLE t CHANGE [COLUMN] old new_coldef. */
public class AlterTableChangeColumnStatement extends AlterTableStatement {

	private Column columnOld;
	private ColumnDefinition newColumnDefinition;

	public AlterTableChangeColumnStatement(Column columnOld, ColumnDefinition newColumnDefinition) {
		this.columnOld = columnOld;
		this.newColumnDefinition = newColumnDefinition;
	}

	public Column getColumnOld() {
		return columnOld;
	}

	public ColumnDefinition getNewColumnDefinition() {
		return newColumnDefinition;
	}

	public void accept(AlterTableStatementVisitor alterTableStatementVisitor) {
		alterTableStatementVisitor.visit(this);
	}

	public String toString() {
		return super.toString() + "CHANGE COLUMN " + columnOld + " " + newColumnDefinition;
	}
}
