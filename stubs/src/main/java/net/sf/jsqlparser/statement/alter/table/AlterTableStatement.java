/* Stand-in for the jsqlparser library, written from this project's callers (003_cs, 004_prism). */
package net.sf.jsqlparser.statement.alter.table;

import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.StatementVisitor;

/**
 * ALTER TABLE t ...; one subclass per alteration. A visitor that is also an
 * AlterTableStatementVisitor is sent to the subclass's own visit.
 */
public abstract class AlterTableStatement implements Statement {

	private Table table;

	public Table getTable() {
		return table;
	}

	public void setTable(Table table) {
		this.table = table;
	}

	public abstract void accept(AlterTableStatementVisitor alterTableStatementVisitor);

	public void accept(StatementVisitor statementVisitor) {
		if (statementVisitor instanceof AlterTableStatementVisitor)
			accept((AlterTableStatementVisitor) statementVisitor);
		else
			statementVisitor.visit(this);
	}

	public String toString() {
		return "ALTER TABLE " + table + " ";
	}
}
