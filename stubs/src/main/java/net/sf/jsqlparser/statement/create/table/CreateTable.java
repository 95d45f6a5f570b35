/* Stand-in for the jsqlparser library, written from this project's callers (003_cs, 004_prism). */
package net.sf.jsqlparser.statement.create.table;

import java.util.ArrayList;
import java.util.List;

import net.sf.jsqlparser.schema.Index;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.StatementVisitor;

/** CREATE TABLE t (column definitions, keys); table options are not kept. */
public class CreateTable implements Statement {

	private Table table;
	private List<ColumnDefinition> columnDefinitions = new ArrayList<ColumnDefinition>();
	private List<Index> indexes = new ArrayList<Index>();

	public Table getTable() {
		return table;
	}

	public void setTable(Table table) {
		this.table = table;
	}

	public List<ColumnDefinition> getColumnDefinitions() {
		return columnDefinitions;
	}

	public void setColumnDefinitions(List columnDefinitions) {
		this.columnDefinitions = columnDefinitions;
	}

	public List<Index> getIndexes() {
		return indexes;
	}

	public void setIndexes(List<Index> indexes) {
		this.indexes = indexes;
	}

	public void accept(StatementVisitor statementVisitor) {
		statementVisitor.visit(this);
	}

	public String toString() {
		List<Object> items = new ArrayList<Object>(columnDefinitions);
		items.addAll(indexes);
		String body = items.toString();
		return "CREATE TABLE " + table + " (" + body.substring(1, body.length() - 1) + ")";
	}
}
