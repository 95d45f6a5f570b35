/*
 * Holds one foreign key as lists of column names plus the name of the referenced table. ICSchema
 * reads these lists and changes them in place when columns or tables are renamed, split or merged.
 */
package edu.ucla.cs.db.prism.backend.schema.integrityconstraints;

import java.util.Vector;

/**
 * A foreign key: the source columns of the owning table reference the target columns (paired by
 * position) of the target table.
 */
public class ForeignKey extends IntegrityConstraint {

	private static final long serialVersionUID = 1L;

	/**
	 * Paired by index with targetColumns. The getters return these same vectors, so a change made
	 * through them changes the key.
	 */
	private Vector<String> sourceColumns;
	private String targetTable;
	private Vector<String> targetColumns;

	public ForeignKey(String id, Vector<String> sourceColumns, String targetTable,
			Vector<String> targetColumns) {
		setId(id);
		this.sourceColumns = sourceColumns;
		this.targetTable = targetTable;
		this.targetColumns = targetColumns;
	}

	public Vector<String> getSourceColumns() {
		return sourceColumns;
	}

	public Vector<String> getTargetColumns() {
		return targetColumns;
	}

	public String getTargetTable() {
		return targetTable;
	}

	public void setTargetTable(String targetTable) {
		this.targetTable = targetTable;
	}

	/**
	 * A null list counts as empty, so these checks return false instead of failing.
	 */
	public boolean isSourceColumn(String c) {
		return sourceColumns != null && sourceColumns.contains(c);
	}

	public boolean isTargetColumn(String c) {
		return targetColumns != null && targetColumns.contains(c);
	}

	public boolean isTargetTable(String t) {
		return targetTable != null && targetTable.equals(t);
	}

	/**
	 * Gives new column vectors, so renaming columns in the copy leaves this key unchanged.
	 */
	public ForeignKey clone() {
		return new ForeignKey(getId(), new Vector<String>(sourceColumns), targetTable,
				new Vector<String>(targetColumns));
	}

	/**
	 * Same id, target table and column pairs.
	 */
	public boolean equals(IntegrityConstraint ic) {
		if (!(ic instanceof ForeignKey))
			return false;
		ForeignKey fk = (ForeignKey) ic;
		// Ids are compared through String.valueOf, so two null ids count as equal. Column order
		// matters: (a,b) does not equal (b,a).
		return String.valueOf(getId()).equals(String.valueOf(fk.getId()))
				&& targetTable.equals(fk.targetTable) && sourceColumns.equals(fk.sourceColumns)
				&& targetColumns.equals(fk.targetColumns);
	}

	/**
	 * Example: FOREIGN KEY fk1 (a,b) REFERENCES T (x,y).
	 */
	public String toString() {
		return "FOREIGN KEY " + getId() + " (" + String.join(",", sourceColumns) + ") REFERENCES "
				+ targetTable + " (" + String.join(",", targetColumns) + ")";
	}
}
