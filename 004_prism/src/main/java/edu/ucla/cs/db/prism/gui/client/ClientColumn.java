/*
 * Holds a column's name and type for serialization to the client, rendering them as "name type"
 * or, without types, just the name.
 */
package edu.ucla.cs.db.prism.gui.client;

import java.io.Serializable;

public class ClientColumn implements Serializable {
	private static final long serialVersionUID = 1L;
	public String columnName = null;
	public String colType = null;
	public ClientColumn() {
	}
	public ClientColumn(String name, String type) {
		columnName = name;
		colType = type;
	}
	public String toString()  {
		return columnName + " " + colType;
	}
	public String toStringNoTypes() {
		return columnName;
	}
}
