/* Stand-in for the jsqlparser library, written from this project's callers (003_cs, 004_prism). */
package net.sf.jsqlparser.statement.delete;

import java.util.ArrayList;
import java.util.List;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.StatementVisitor;

/** DELETE FROM t [alias] [WHERE cond]. */
public class Delete implements Statement {

	private ArrayList<Table> tables = new ArrayList<Table>();
	private Expression where;

	public Table getTable() {
		return tables.get(0);
	}

	/** The tables deleted from (an ArrayList). */
	public List<Table> getTables() {
		return tables;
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
		return "DELETE FROM " + tables.get(0) + (where == null ? "" : " WHERE " + where);
	}
}
