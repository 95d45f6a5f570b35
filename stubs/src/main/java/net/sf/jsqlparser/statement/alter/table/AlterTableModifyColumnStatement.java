/* Stand-in for the jsqlparser library, written from this project's callers (003_cs, 004_prism). */
package net.sf.jsqlparser.statement.alter.table;

import net.sf.jsqlparser.statement.create.table.ColumnDefinition;

/** ALTER TABLE t MODIFY [COLUMN] coldef. */
public class AlterTableModifyColumnStatement extends AlterTableStatement {

	private ColumnDefinition colDef;

	public ColumnDefinition getColDef() {
		return colDef;
	}

	public void setColDef(ColumnDefinition colDef) {
		this.colDef = colDef;
	}

	public void accept(AlterTableStatementVisitor alterTableStatementVisitor) {
		alterTableStatementVisitor.visit(this);
	}

	public String toString() {
		return super.toString() + "MODIFY COLUMN " + colDef;
	}
}
