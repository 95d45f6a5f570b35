/* Stand-in for the jsqlparser library, written from this project's callers (003_cs, 004_prism). */
package net.sf.jsqlparser.schema;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.ExpressionVisitor;
import net.sf.jsqlparser.statement.select.ColumnReferenceVisitor;

/**
 * A column reference [table.]name. The table is never null: an unqualified column has a Table
 * without a name. A qualifier is printed through the table's alias when it has one.
 */
public class Column implements Expression {

	private Table table = new Table();
	private String columnName;

	public Column() {
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public Table getTable() {
		return table;
	}

	public void setTable(Table table) {
		this.table = table;
	}

	public void accept(ExpressionVisitor expressionVisitor) {
		expressionVisitor.visit(this);
	}

	public void accept(ColumnReferenceVisitor columnReferenceVisitor) {
		columnReferenceVisitor.visit(this);
	}

	public String toString() {
		if (table == null)
			return columnName;
		if (table.getAlias() != null && !table.getAlias().isEmpty())
			return table.getAlias() + "." + columnName;
		if (table.getName() != null)
			return table.getWholeTableName() + "." + columnName;
		return columnName;
	}
}
