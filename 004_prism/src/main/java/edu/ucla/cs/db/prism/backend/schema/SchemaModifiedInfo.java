/*
 * Holds one schema version as a list of TableModifiedInfo entries, each with a modified flag, and
 * answers name lookups over that list. The base class's table store is set to null, and every
 * accessor here reads and writes tableModifiedInfos instead. schemaDifference copies this schema,
 * strips out every column the other schema also has, and then drops any table left empty.
 */
package edu.ucla.cs.db.prism.backend.schema;

import java.io.Serializable;
import java.util.Vector;

public class SchemaModifiedInfo extends Schema implements Serializable {
	static final long serialVersionUID = 0;
	public Vector<TableModifiedInfo> tableModifiedInfos;
	
	public SchemaModifiedInfo(int versionID) {
		super(versionID);
		super.setTables(null);
		this.tableModifiedInfos = new Vector<TableModifiedInfo>();
	}
	
	public SchemaModifiedInfo(SchemaModifiedInfo srcSchema) {
		super(srcSchema.versionID);
		super.setTables(null);
		tableModifiedInfos = new Vector<TableModifiedInfo>();
		for (int i = 0; i < srcSchema.size(); i ++)
			tableModifiedInfos.add(new TableModifiedInfo(srcSchema.getTable(i)));
	}

	public void addTable(TableModifiedInfo tableModifiedInfo) {
		tableModifiedInfos.add(tableModifiedInfo);
	}
	
	public TableModifiedInfo getTable(int i) {
		return tableModifiedInfos.get(i);
	}
	
	public TableModifiedInfo getTable(String tablename) {
		for (int i = 0; i < tableModifiedInfos.size(); i ++) {
			if (tableModifiedInfos.get(i).getTableName().contentEquals(tablename)) {
				return tableModifiedInfos.get(i);
			}
		}
		return null;
	}
	
	public boolean getTableModifiedFlag(String tablename) {
		int i = 0;
		while (i < tableModifiedInfos.size() && !tableModifiedInfos.get(i).getTableName().contentEquals(tablename))
			i ++;
		// Precondition: a table with this name must be present. If none matches, i ends equal to
		// size() and get throws ArrayIndexOutOfBoundsException.
		return tableModifiedInfos.get(i).tableModifiedFlag;
	}
	
	public int indexOf(String tableName) {
		for (int i = 0; i < this.size(); i ++) {
			if (tableModifiedInfos.get(i).getTableName().contentEquals(tableName)) {
				return i;
			}
		}
		return -1;
	}
	
	public boolean containsTable(String tableName) {
		if (indexOf(tableName) >= 0)
			return true;
		return false;
	}
	
	public boolean containsColumn(String tableName, String columnName) {
		int tableIndex = indexOf(tableName);
		if (tableIndex == -1)
			return false;
		
		if (getTable(tableIndex).indexOf(columnName)>=0)
			return true;
		return false;
	}
	
	public int size() {
		return tableModifiedInfos.size();
	}
	
	public String toString() {
		return tableModifiedInfos.toString();
	}
	
	/**
	 * Example: this schema has T(a,b) and U(c), and schema2 has T(b) and U(c). The result is T(a),
	 * because U lost its only column and was dropped. A table that had no columns to begin with is
	 * dropped too.
	 */
	public SchemaModifiedInfo schemaDifference(SchemaModifiedInfo schema2) {
		SchemaModifiedInfo newSchema = new SchemaModifiedInfo(this);
		for (int i = 0; i < newSchema.size(); i ++) {
			int numColumns = newSchema.getTable(i).getNumColumns();
			for (int j = 0; j < numColumns; j ++) {
				if (schema2.containsColumn(newSchema.getTable(i).getTableName(), newSchema.getTable(i).getColumn(j))) {
					newSchema.getTable(i).removeColumn(j);
					// Step back after a removal so that the column shifted into slot j is checked
					// next instead of skipped.
					j --;
					numColumns --;
				}
			}
		}
		int numTables = newSchema.size();
		for (int i = 0; i < numTables; i ++){
			if (newSchema.getTable(i).getNumColumns() == 0) {
				newSchema.tableModifiedInfos.remove(i);
				i --;
				numTables --;
			}
		}
		return newSchema;
	}
}
