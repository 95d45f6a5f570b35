/* Stand-in for the jsqlparser library, written from this project's callers (003_cs, 004_prism). */
package net.sf.jsqlparser.statement.select;

import net.sf.jsqlparser.schema.Table;

/** The select item "table.*". */
public class AllTableColumns implements SelectItem {

	private Table table;

	public AllTableColumns(Table table) {
		this.table = table;
	}

	public Table getTable() {
		return table;
	}

	public void accept(SelectItemVisitor selectItemVisitor) {
		selectItemVisitor.visit(this);
	}

	public String toString() {
		return table.getWholeTableName() + ".*";
	}
}
