/* Stand-in for the jsqlparser library, written from this project's callers (003_cs, 004_prism). */
package net.sf.jsqlparser.statement.alter.table;

import java.util.ArrayList;

/** ALTER TABLE t ADD [COLUMN] coldef [, ADD [COLUMN] coldef ...] or ADD [COLUMN] (coldef, ...). */
public class AlterTableAddColumnStatement extends AlterTableStatement {

	private ArrayList columnDefinitions = new ArrayList();

	public ArrayList getColumnDefinitions() {
		return columnDefinitions;
	}

	public void accept(AlterTableStatementVisitor alterTableStatementVisitor) {
		alterTableStatementVisitor.visit(this);
	}

	public String toString() {
		StringBuilder b = new StringBuilder(super.toString());
		for (int i = 0; i < columnDefinitions.size(); i++)
			b.append(i > 0 ? ", " : "").append("ADD COLUMN ").append(columnDefinitions.get(i));
		return b.toString();
	}
}
