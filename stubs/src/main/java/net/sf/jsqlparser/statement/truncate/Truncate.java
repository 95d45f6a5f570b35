/* Stand-in for the jsqlparser library, written from this project's callers (003_cs, 004_prism). */
package net.sf.jsqlparser.statement.truncate;

import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.StatementVisitor;

/** TRUNCATE [TABLE] t. */
public class Truncate implements Statement {

	private Table table;

	/**
	 * Unlike jsqlparser's Truncate, this stub has no getTable or setTable.
	 */
	public Truncate(Table table) {
		this.table = table;
	}

	public void accept(StatementVisitor statementVisitor) {
		statementVisitor.visit(this);
	}

	public String toString() {
		return "TRUNCATE TABLE " + table;
	}
}
