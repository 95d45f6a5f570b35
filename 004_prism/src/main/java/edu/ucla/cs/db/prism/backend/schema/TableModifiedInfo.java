/*
 * Extends a table with a modified flag for the table itself and a parallel list of per-column
 * flags, where flag i belongs to column i. Columns enter only through the two-argument addColumn
 * and leave only through removeColumn. Both change the name and the flag together, so the two
 * lists keep the same length.
 */
package edu.ucla.cs.db.prism.backend.schema;

import java.io.Serializable;
import java.util.Vector;

public class TableModifiedInfo extends Table implements Serializable {
	static final long serialVersionUID = 0;
	public boolean tableModifiedFlag;
	public Vector<Boolean> columnsModifiedFlag;
	
	public TableModifiedInfo(String tableName, boolean tableModifiedFlag) {
		super(tableName);
		this.tableModifiedFlag = tableModifiedFlag;
		this.columnsModifiedFlag = new Vector<Boolean> ();
	}
	
	public TableModifiedInfo(TableModifiedInfo srcTable) {
		super(new String(srcTable.getTableName()));
		this.tableModifiedFlag = srcTable.tableModifiedFlag;
		columnsModifiedFlag = new Vector<Boolean> ();
		for (int i = 0; i < srcTable.getColumns().size(); i ++) {
			this.getColumns().add(new String((String) srcTable.getColumns().get(i)));
		}
		for (int i = 0; i < srcTable.columnsModifiedFlag.size(); i ++) {
			this.columnsModifiedFlag.add(new Boolean(srcTable.columnsModifiedFlag.get(i)));
		}
	}
	
	public void addColumn(String columnName, boolean columnModifiedFlag) {
		super.addColumn(columnName);
		columnsModifiedFlag.add(new Boolean(columnModifiedFlag));
	}
	// Ignored: columns are only added together with a modified flag.
	public void addColumn(String columnName) {
	}

	public boolean getColumnModifiedFlag(int index) {
		return columnsModifiedFlag.get(index);
	}

	public boolean getColumnModifiedFlag(String columnName) {
		int i = 0;
		while (i < super.getNumColumns() && !((String) this.getColumns().get(i)).contentEquals(columnName))
			i ++;
		// Precondition: the column must exist. With no match, i reaches the column count and get
		// throws.
		return columnsModifiedFlag.get(i);
	}

	public void removeColumn(int index) {
		this.getColumns().remove(index);
		columnsModifiedFlag.remove(index);
	}

}
