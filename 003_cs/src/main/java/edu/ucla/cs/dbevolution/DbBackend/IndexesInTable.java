/*
 * Pairs one DbTable with its list of constraint records, the same shape as one entry of the map
 * getTablesWithForeignKeys returns.
 */
package edu.ucla.cs.dbevolution.DbBackend;

import java.util.List;

public class IndexesInTable {
	private DbTable table;
	private List<DbTableConstraints> indexes;
	
	public DbTable getTable() {
		return table;
	}
	public void setTable(DbTable table) {
		this.table = table;
	}
	public List<DbTableConstraints> getIndexes() {
		return indexes;
	}
	public void setIndexes(List<DbTableConstraints> indexes) {
		this.indexes = indexes;
	}
}
