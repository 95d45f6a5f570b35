/*
 * Serializable view of one schema version: its name, major and minor version, validity interval
 * and tables, each table paired by index with a modification marker. It renders markup for the
 * main view and for popups, where the marker becomes part of each table's tag name.
 */
package edu.ucla.cs.db.prism.gui.client;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Vector;

public class ClientSchema implements Serializable {
	private static final long serialVersionUID = 1L;
	String schemaName = null;
	/**
	 * Versions stay -1 unless set by the full constructor.
	 */
	int majorVersion = -1;
	int minorVersion = -1;
	String tstart = "";
	String tend = "";
	
	/**
	 * tables and modifiedVector must stay the same length and order, since popups read them by
	 * shared index; both are null after the no-argument constructor.
	 */
	Vector<ClientTable> tables = null;
	Vector<String> modifiedVector = null;
	
	public String error = null;
	
	public ClientSchema() {
	}
	
	public ClientSchema(String schemaName, int major, int minor, String tstart, String tend) {
		this.schemaName = schemaName;
		this.majorVersion = major;
		this.minorVersion = minor;
		this.tstart = tstart;
		this.tend = tend;
		tables = new Vector<ClientTable>();
		modifiedVector = new Vector<String>();
	}
	
	/**
	 * Entries with any marker other than "u" go to the front of both lists and "u" entries to the
	 * back, keeping the two lists aligned; a null marker throws.
	 */
	public void addTable(ClientTable t, String modified) {
		if (!modified.equals("u")) {
			tables.add(0,t);
			modifiedVector.add(0,modified);
		} else {
			tables.add(t);
			modifiedVector.add(modified);
		}
	}
	
	public void reorder() {
	}
	
	public String toString() {
		// An error message replaces all output, and a schema without a name renders as a
		// placeholder.
		if (error != null) return error;
		if (schemaName == null) return "_ empty schema _";
		String out = "<h3>" + schemaName + "</h3> Validity from: " + tstart + " to: " + tend + "<br><br><schema> "; 
		Iterator<ClientTable> it = tables.iterator();
		while (it.hasNext()) {
			Object o = it.next();
			out += "<table>" + o.toString() + "</table>" + "<br>";
		}
		out += "</schema>";
		return out;
	}
	
	public String toPopupString() {
		if (schemaName == null) return "_ empty schema _";
		String out = "<pschema>";
		for (int i = 0; i < tables.size(); i++) {
			Object o = tables.elementAt(i);
			Object mod = modifiedVector.elementAt(i);
			// A table with marker "a" is wrapped in <ptable_a> and </ptable_a>.
			out += "<ptable_" + mod.toString() + ">" + o.toString() + "</ptable_" + mod.toString() + ">" + "<br>";
		}
		out += "</pschema>";
		return out;
	}
	
	public String toPopupStringNoTypes() {
		if (schemaName == null) return "_ empty schema _";
		String out = "<pschema>";
		for (int i = 0; i < tables.size(); i++) {
			Object o = tables.elementAt(i);
			Object mod = modifiedVector.elementAt(i);
			out += "<ptable_" + mod.toString() + ">" + ((ClientTable)o).toStringNoTypes() + "</ptable_" + mod.toString() + ">" + "<br>";
		}
		out += "</pschema>";
		return out;
	}
}
