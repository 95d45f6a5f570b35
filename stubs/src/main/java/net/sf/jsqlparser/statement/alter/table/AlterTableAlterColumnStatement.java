/* Stand-in for the jsqlparser library, written from this project's callers (003_cs, 004_prism). */
package net.sf.jsqlparser.statement.alter.table;

import net.sf.jsqlparser.schema.Column;

/** ALTER TABLE t ALTER [COLUMN] c SET DEFAULT value | DROP DEFAULT. */
public class AlterTableAlterColumnStatement extends AlterTableStatement {

	private Column column;
	private String action;

	public AlterTableAlterColumnStatement(Column column, String action) {
		this.column = column;
		this.action = action;
	}

	public void accept(AlterTableStatementVisitor alterTableStatementVisitor) {
		alterTableStatementVisitor.visit(this);
	}

	public String toString() {
		return super.toString() + "ALTER COLUMN " + column + " " + action;
	}
}
