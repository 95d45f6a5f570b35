package edu.ucla.cs.db.prism.backend.schema;

import java.io.Serializable;
import java.util.Vector;

/**
 * A table of a schema version: its name, its columns with a parallel list of column types (a type
 * may be null when unknown) and the columns of its primary key.
 */
public class Table implements Serializable {

	static final long serialVersionUID = 0;

	protected String tableName;
	private Vector<String> columns = new Vector<String>();
	/**
	 * colTypes is kept parallel to columns by addColumn and removeColumn. setColumns and
	 * setColTypes can make the lengths differ, so readers by index check colTypes.size() first.
	 */
	private Vector<String> colTypes = new Vector<String>();
	private Vector<String> primaryKeys = new Vector<String>();

	public Table() {
	}

	public Table(String tableName) {
		this.tableName = tableName;
	}

	/**
	 * Copy constructor: new column, type and key lists with the same entries.
	 */
	public Table(Table src) {
		this.tableName = src.getTableName();
		this.columns = new Vector<String>(src.getColumns());
		this.colTypes = new Vector<String>(src.getColTypes());
		// A null key list on the source leaves the copy with an empty key list.
		if (src.getPrimaryKeysColumns() != null)
			this.primaryKeys = new Vector<String>(src.getPrimaryKeysColumns());
	}

	public Table clone() {
		// The result is always a plain Table.
		return new Table(this);
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public Vector<String> getColumns() {
		return columns;
	}

	public void setColumns(Vector<String> columns) {
		this.columns = columns;
	}

	public Vector<String> getColTypes() {
		return colTypes;
	}

	public void setColTypes(Vector<String> colTypes) {
		this.colTypes = colTypes;
	}

	public String getColumn(int i) {
		return columns.get(i);
	}

	/**
	 * The type of the named column, or null when the column or its type is unknown.
	 */
	public String getColType(String column) {
		int i = indexOf(column);
		if (i < 0 || i >= colTypes.size())
			return null;
		return colTypes.get(i);
	}

	/**
	 * The MARS record type of column i: Int for integer SQL types, String otherwise.
	 */
	public String getMarsColType(int i) {
		// A column with no type entry, or a null type, counts as String.
		String type = i < colTypes.size() ? colTypes.get(i) : null;
		if (type != null) {
			String t = type.trim().toLowerCase();
			// Matching is on the trimmed, lowercased prefix, so "INT(11)", "integer" and "bigint
			// unsigned" give Int, while "decimal(10,2)" or "varchar(20)" give String.
			if (t.startsWith("int") || t.startsWith("bigint") || t.startsWith("smallint")
					|| t.startsWith("tinyint") || t.startsWith("mediumint"))
				return "Int";
		}
		return "String";
	}

	public int getNumColumns() {
		return columns.size();
	}

	public int indexOf(String column) {
		return columns.indexOf(column);
	}

	public boolean hasColumn(String column) {
		return columns.contains(column);
	}

	/**
	 * Adds a column of unknown (null) type at the end.
	 */
	public void addColumn(String column) {
		addColumn(column, null);
	}

	public void addColumn(String column, String type) {
		columns.add(column);
		colTypes.add(type);
	}

	/**
	 * Removes the column, its type and its place in the primary key.
	 */
	public void removeColumn(String column) {
		int i = indexOf(column);
		if (i < 0)
			return;
		columns.remove(i);
		// The type list may be shorter than the column list; only an existing type entry is
		// removed.
		if (i < colTypes.size())
			colTypes.remove(i);
		if (primaryKeys != null)
			primaryKeys.remove(column);
	}

	/**
	 * The column names separated by commas, e.g. "eid,title".
	 */
	public String getColumnsString() {
		String str = "";
		for (int i = 0; i < columns.size(); i++) {
			if (i > 0)
				str += ",";
			str += columns.get(i);
		}
		return str;
	}

	/**
	 * The columns as a select list over the alias t, each output named like its column, e.g.
	 * "eid=t.eid, title=t.title".
	 */
	public String getColumnsStringMars() {
		String str = "";
		for (int i = 0; i < columns.size(); i++) {
			if (i > 0)
				str += ", ";
			// The alias "t" is fixed: the caller must name the table t in the FROM clause.
			str += columns.get(i) + "=t." + columns.get(i);
		}
		return str;
	}

	public void setPrimaryKeys(Vector<String> primaryKeys) {
		this.primaryKeys = primaryKeys;
	}

	public Vector<String> getPrimaryKeysColumns() {
		return primaryKeys;
	}

	public boolean isInPrimaryKey(String column) {
		return primaryKeys != null && primaryKeys.contains(column);
	}

	/**
	 * The alphabetically least column of the primary key, or null without a key.
	 */
	public String getLeastPrimaryKeyColumn() {
		Vector<String> key = getPrimaryKeysColumns();
		if (key == null || key.isEmpty())
			return null;
		String least = key.get(0);
		for (String c : key)
			if (c.compareTo(least) < 0)
				least = c;
		return least;
	}

	/**
	 * The column of that name, or null when the table has none.
	 */
	public String getColumnByName(String column) {
		int i = indexOf(column);
		return i < 0 ? null : columns.get(i);
	}

	/**
	 * Same columns with the same types, in any order.
	 */
	public boolean hasSameSignature(Table t) {
		if (t == null || t.getNumColumns() != getNumColumns())
			return false;
		for (int i = 0; i < getNumColumns(); i++) {
			String c = getColumn(i);
			if (!t.hasColumn(c))
				return false;
			String type = getColType(c), type2 = t.getColType(c);
			// Types compare ignoring case; a null type equals only a null type.
			if (type == null ? type2 != null : !type.equalsIgnoreCase(type2))
				return false;
		}
		return true;
	}

	/**
	 * Same name (ignoring case) and the same columns in the same order.
	 */
	public boolean equals(Object o) {
		if (!(o instanceof Table))
			return false;
		Table t = (Table) o;
		// Types and keys are not compared. A table with a null name equals no table, itself
		// included.
		return tableName != null && tableName.equalsIgnoreCase(t.getTableName())
				&& columns.equals(t.getColumns());
	}

	public int hashCode() {
		// The hash uses the lowercased name, matching the case-insensitive name test of equals.
		return tableName == null ? 0 : tableName.toLowerCase().hashCode();
	}

	/**
	 * "name (col1, col2)" plus a newline.
	 */
	public String toString() {
		return tableName + " (" + String.join(", ", columns) + ")\n";
	}
}
