/* Stand-in for the jsqlparser library, written from this project's callers (003_cs, 004_prism). */
package net.sf.jsqlparser.schema;

import java.util.List;

/** A key of a CREATE TABLE: its kind (e.g. "PRIMARY KEY", "UNIQUE KEY", "FOREIGN KEY"), name and columns. */
public class Index {

	private String type;
	private String name;
	private List<String> columnsNames;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setColumnsNames(List<String> columnsNames) {
		this.columnsNames = columnsNames;
	}

	public String toString() {
		String cols = columnsNames.toString();
		return type + (name == null ? "" : " " + name) + " (" + cols.substring(1, cols.length() - 1) + ")";
	}
}
