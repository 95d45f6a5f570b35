/* Stand-in for the jsqlparser library, written from this project's callers (003_cs, 004_prism). */
package net.sf.jsqlparser.statement.insert;

import java.util.ArrayList;
import java.util.List;

import net.sf.jsqlparser.expression.operators.relational.ItemsList;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.StatementVisitor;
import net.sf.jsqlparser.statement.select.SubSelect;

/** INSERT [INTO] t [(columns)] VALUES (...) | SELECT .... */
public class Insert implements Statement {

	private Table table;
	private ArrayList<Column> columns;
	private ItemsList itemsList;

	public Table getTable() {
		return table;
	}

	public void setTable(Table table) {
		this.table = table;
	}

	/** The listed columns (an ArrayList), or null when the statement lists none. */
	public List<Column> getColumns() {
		return columns;
	}

	public void setColumns(ArrayList<Column> columns) {
		this.columns = columns;
	}

	/** An ExpressionList for VALUES, a SubSelect for SELECT. */
	public ItemsList getItemsList() {
		return itemsList;
	}

	public void setItemsList(ItemsList itemsList) {
		this.itemsList = itemsList;
	}

	public void accept(StatementVisitor statementVisitor) {
		statementVisitor.visit(this);
	}

	public String toString() {
		String cols = "";
		if (columns != null) {
			cols = columns.toString();
			cols = " (" + cols.substring(1, cols.length() - 1) + ")";
		}
		String rows = itemsList instanceof SubSelect ? " " + ((SubSelect) itemsList).getSelectBody() : " VALUES " + itemsList;
		return "INSERT INTO " + table + cols + rows;
	}
}
