/* Stand-in for the jsqlparser library, written from this project's callers (003_cs, 004_prism). */
package net.sf.jsqlparser.statement.rename;

import java.util.LinkedHashMap;
import java.util.Map;

import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.StatementVisitor;

/** RENAME TABLE a TO b[, c TO d ...]: each old table mapped to its new name, in written order. */
public class RenameTable implements Statement {

	private Map<Table, String> tableRenames = new LinkedHashMap<Table, String>();

	public Map<Table, String> getTableRenames() {
		return tableRenames;
	}

	/** StatementVisitor has no visit for a rename, so there is nothing to call. */
	public void accept(StatementVisitor statementVisitor) {
	}

	public String toString() {
		StringBuilder b = new StringBuilder("RENAME TABLE ");
		String sep = "";
		for (Map.Entry<Table, String> e : tableRenames.entrySet()) {
			b.append(sep).append(e.getKey()).append(" TO ").append(e.getValue());
			sep = ", ";
		}
		return b.toString();
	}
}
