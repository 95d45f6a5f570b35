/*
 * A DbTable that also carries a list of DbTableConstraints records.
 */
package edu.ucla.cs.dbevolution.DbBackend;

import java.util.List;

public class DbTableExtended  extends DbTable {
	private List<DbTableConstraints> indexes;

	public List<DbTableConstraints> getIndexes() {
		return indexes;
	}

	public void setIndexes(List<DbTableConstraints> indexes) {
		this.indexes = indexes;
	}
}
