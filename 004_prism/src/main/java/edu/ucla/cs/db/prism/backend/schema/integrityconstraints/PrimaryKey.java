package edu.ucla.cs.db.prism.backend.schema.integrityconstraints;

import java.util.Vector;

/**
 * The primary key of a table: its id and its columns.
 */
public class PrimaryKey extends IntegrityConstraint {

	private static final long serialVersionUID = 1L;

	private Vector<String> fields;

	public PrimaryKey(String id, Vector<String> fields) {
		setId(id);
		// The vector is kept as given, so later changes by the caller show up in this key. clone
		// copies it.
		this.fields = fields;
	}

	public Vector<String> getFields() {
		return fields;
	}

	public boolean isKey(String column) {
		return fields != null && fields.contains(column);
	}

	public PrimaryKey clone() {
		return new PrimaryKey(getId(), fields == null ? null : new Vector<String>(fields));
	}

	/**
	 * Same id and the same columns in any order.
	 */
	public boolean equals(IntegrityConstraint ic) {
		if (!(ic instanceof PrimaryKey))
			return false;
		PrimaryKey pk = (PrimaryKey) ic;
		// String.valueOf makes two null ids compare equal. Equal sizes plus containsAll ignore
		// column order. fields must be non-null on both sides.
		return String.valueOf(getId()).equals(String.valueOf(pk.getId()))
				&& fields.size() == pk.fields.size() && fields.containsAll(pk.fields);
	}

	public String toString() {
		return "PRIMARY KEY " + getId() + " (" + String.join(",", fields) + ")";
	}
}
