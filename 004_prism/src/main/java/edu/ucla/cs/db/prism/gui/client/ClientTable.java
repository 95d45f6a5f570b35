/*
 * Holds a table for display and renders it as markup: addColumn keeps the columns and their flags
 * in two parallel vectors, and toString walks both by index to wrap each column in a tag named
 * after its flag, then appends the constraints.
 */
package edu.ucla.cs.db.prism.gui.client;

import java.io.Serializable;
import java.util.Vector;

/**
 * A table as the screens show it: its columns, each flagged as added ("a"),
 * unchanged ("u") or removed ("r") against the starting schema, and its
 * integrity constraints.
 */
public class ClientTable implements Serializable {
	private static final long serialVersionUID = 1L;
	String tableName = null;
	Vector<ClientColumn> columns = new Vector<ClientColumn>();
	/**
	 * Same length and order as columns; addColumn is the only method here that appends to either,
	 * and toString reads both with the same index.
	 */
	Vector<String> modifiedVector = new Vector<String>();
	Vector<String> constraints = new Vector<String>();

	public ClientTable() {
	}

	public ClientTable(String name) {
		tableName = name;
	}

	public void addColumn(ClientColumn c, String modified) {
		columns.add(c);
		modifiedVector.add(modified);
	}

	public void addConstraints(Vector<String> constraints) {
		if (constraints != null)
			this.constraints.addAll(constraints);
	}

	public String toString() {
		return toString(true);
	}

	public String toStringNoTypes() {
		return toString(false);
	}

	/**
	 * For table t with column id flagged "u" and column name flagged "a" this gives
	 * <tname>t</tname>(<pcolumn_u>…</pcolumn_u>, <pcolumn_a>…</pcolumn_a>), followed by one
	 * <br><constraint>…</constraint> per constraint.
	 */
	private String toString(boolean types) {
		String out = "<tname>" + tableName + "</tname>(";
		for (int i = 0; i < columns.size(); i++) {
			String mod = modifiedVector.elementAt(i);
			ClientColumn c = columns.elementAt(i);
			out += (i > 0 ? ", " : "") + "<pcolumn_" + mod + ">"
					+ (types ? c.toString() : c.toStringNoTypes()) + "</pcolumn_" + mod + ">";
		}
		out += ")";
		for (int i = 0; i < constraints.size(); i++)
			out += "<br><constraint>" + constraints.elementAt(i) + "</constraint>";
		return out;
	}
}
