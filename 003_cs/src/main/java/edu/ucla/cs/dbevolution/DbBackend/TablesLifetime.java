/*
 * Pairs a table record with an Integer lifetime; DbTableDAO.getTablesLifetime returns a list of
 * these from its mapped query.
 */
package edu.ucla.cs.dbevolution.DbBackend;

public class TablesLifetime {

	//fields
	private DbTable table;
	private Integer lifetime;
	
	//accessors
	public DbTable getTable() {
		return table;
	}

	public void setTable(DbTable table) {
		this.table = table;
	}

	public Integer getLifetime() {
		return lifetime;
	}

	public void setLifetime(Integer lifetime) {
		this.lifetime = lifetime;
	}
	
}
