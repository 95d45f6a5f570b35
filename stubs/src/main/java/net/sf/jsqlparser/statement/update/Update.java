/* Stand-in for the jsqlparser library, written from this project's callers (003_cs, 004_prism). */
package net.sf.jsqlparser.statement.update;

import java.util.ArrayList;
import java.util.List;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.StatementVisitor;

/** UPDATE t1 [a1][, t2 [a2] ...] SET col = expr[, ...] [WHERE cond]. */
public class Update implements Statement {

	private ArrayList<Table> tables = new ArrayList<Table>();
	private ArrayList<Column> columns = new ArrayList<Column>();
	private ArrayList<Expression> expressions = new ArrayList<Expression>();
	private Expression where;

	/** The first table updated. */
	public Table getTable() {
		// Unlike jsqlparser's Update, this stub has no setters for table, columns or expressions,
		// so callers fill the returned lists.
		return tables.get(0);
	}

	/** Every table updated, in order (an ArrayList). */
	public List<Table> getTables() {
		return tables;
	}

	/** The SET columns (Column elements), in order. */
	public List getColumns() {
		return columns;
	}

	/** The SET values, parallel to getColumns(). */
	public List getExpressions() {
		return expressions;
	}

	public Expression getWhere() {
		return where;
	}

	public void setWhere(Expression where) {
		this.where = where;
	}

	public void accept(StatementVisitor statementVisitor) {
		statementVisitor.visit(this);
	}

	public String toString() {
		String list = tables.toString();
		StringBuilder b = new StringBuilder("UPDATE ").append(list.substring(1, list.length() - 1)).append(" SET ");
		for (int i = 0; i < columns.size(); i++)
			b.append(i > 0 ? ", " : "").append(columns.get(i)).append(" = ").append(expressions.get(i));
		return b.append(where == null ? "" : " WHERE " + where).toString();
	}
}
