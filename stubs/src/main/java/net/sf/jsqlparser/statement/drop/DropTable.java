/* Stand-in for the jsqlparser library, written from this project's callers (003_cs, 004_prism). */
package net.sf.jsqlparser.statement.drop;

import java.util.ArrayList;
import java.util.List;

import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.StatementVisitor;

/** DROP TABLE [IF EXISTS] t1[, t2 ...]. */
public class DropTable implements Statement {

	private ArrayList<Table> tables = new ArrayList<Table>();

	/** Every table listed, in order (an ArrayList). */
	public List<Table> getTable() {
		return tables;
	}

	public void accept(StatementVisitor statementVisitor) {
		statementVisitor.visit(this);
	}

	public String toString() {
		String list = tables.toString();
		return "DROP TABLE " + list.substring(1, list.length() - 1);
	}
}
