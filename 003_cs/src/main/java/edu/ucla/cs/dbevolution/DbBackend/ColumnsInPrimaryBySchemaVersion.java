/*
 * Pairs one DbVersion with a list of DbKeyColumnUsage rows; the setters store, and the getters
 * return, the references they are given.
 */
package edu.ucla.cs.dbevolution.DbBackend;

import java.util.List;

public class ColumnsInPrimaryBySchemaVersion {
	
	private DbVersion db;
	private List<DbKeyColumnUsage> columns;	
	
	public DbVersion getDb() {
		return db;
	}
	public void setDb(DbVersion db) {
		this.db = db;
	}
	public List<DbKeyColumnUsage> getColumns() {
		return columns;
	}
	public void setColumns(List<DbKeyColumnUsage> columns) {
		this.columns = columns;
	}
	
	
	
}
