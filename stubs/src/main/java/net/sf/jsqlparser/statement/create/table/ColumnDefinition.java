/* Stand-in for the jsqlparser library, written from this project's callers (003_cs, 004_prism). */
package net.sf.jsqlparser.statement.create.table;

import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.datatypes.DataType;

/** A column and its type; column options (NOT NULL, DEFAULT ...) are not kept. */
public class ColumnDefinition {

	private Column columnName;
	private DataType colDataType;

	public Column getColumnName() {
		return columnName;
	}

	public void setColumnName(Column columnName) {
		this.columnName = columnName;
	}

	public DataType getColDataType() {
		return colDataType;
	}

	public void setColDataType(DataType colDataType) {
		this.colDataType = colDataType;
	}

	public String toString() {
		return columnName.getColumnName() + " " + colDataType;
	}
}
