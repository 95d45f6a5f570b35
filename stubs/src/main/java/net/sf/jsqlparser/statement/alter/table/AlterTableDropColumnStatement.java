/* Stand-in for the jsqlparser library, written from this project's callers (003_cs, 004_prism). */
package net.sf.jsqlparser.statement.alter.table;

import net.sf.jsqlparser.schema.Column;

/** ALTER TABLE t DROP [COLUMN] c. */
public class AlterTableDropColumnStatement extends AlterTableStatement {

	private Column column;

	public AlterTableDropColumnStatement(Column column) {
		this.column = column;
	}

	public Column getColumn() {
		return column;
	}

	public void accept(AlterTableStatementVisitor alterTableStatementVisitor) {
		alterTableStatementVisitor.visit(this);
	}

	public String toString() {
		return super.toString() + "DROP COLUMN " + column;
	}
}
