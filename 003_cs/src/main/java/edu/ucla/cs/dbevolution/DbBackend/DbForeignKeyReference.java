/*
 * Builds foreign key definitions from key-column-usage rows, each holding a constraint name, a
 * table, a referenced table and two column-name lists. getForeignKeyDefinition walks the rows in
 * list order and keeps adding columns to the current group while the constraint name and table
 * name stay the same. When either name changes, it closes that group and starts a new one. The
 * rows for one constraint and table must therefore be adjacent, or that constraint yields several
 * entries. Each group takes its referenced table name from its first row only.
 */
package edu.ucla.cs.dbevolution.DbBackend;

import java.util.ArrayList;
import java.util.List;

public class DbForeignKeyReference {

	private String fkeyName;
	private String tableName;
	/**
	 * Index i of columnNames pairs with index i of referencedColumnNames, because each row appends
	 * to both lists.
	 */
	private List<String> columnNames;
	private String referencedTableName;
	private List<String> referencedColumnNames;
	
	public String getFkeyName() {
		return fkeyName;
	}
	
	public void setFkeyName(String fkeyName) {
		this.fkeyName = fkeyName;
	}
	
	public String getTableName() {
		return tableName;
	}
	
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
	
	public List<String> getColumnNames() {
		return columnNames;
	}
	
	public void setColumnNames(List<String> columnNames) {
		this.columnNames = columnNames;
	}
	
	public String getReferencedTableName() {
		return referencedTableName;
	}
	
	public void setReferencedTableName(String referencedTableName) {
		this.referencedTableName = referencedTableName;
	}
	
	public List<String> getReferencedColumnNames() {
		return referencedColumnNames;
	}
	
	public void setReferencedColumnNames(List<String> referencedColumnNames) {
		this.referencedColumnNames = referencedColumnNames;
	}

	
	/**
	 * This static method groups key column usages into foreign key definitions, one per constraint and table.
	 * @param  keyColumns		 a List of DbKeyColumnUsage rows.
	 * @return <code>ArrayList</code> of <code>DbForeignKeyReference</code> 
	 */
	public static ArrayList<DbForeignKeyReference> getForeignKeyDefinition( List<DbKeyColumnUsage> keyColumns){
		
		String constraint_name = null;
		String table_name = null;
		String column_name = null;
		String referenced_table_name = null;
		String referenced_column_name = null;
		
		String temp_constraint_name = null;
		String temp_table_name = null;
		String temp_column_name = null;
		String temp_referenced_table_name = null;
		String temp_referenced_column_name = null;

		
		ArrayList<DbForeignKeyReference> keys = new ArrayList<DbForeignKeyReference>();
		// The first group object is created before the size check; on empty input it is never
		// added.
		DbForeignKeyReference fkey = new DbForeignKeyReference();
		ArrayList<String> columnNames = null; 
		ArrayList<String> referencedColumnNames = null;
		DbKeyColumnUsage keyColumnTemp = null;
		// An empty list gives an empty result.
		if(keyColumns.size() > 0){
			//read the first foreign key.
			DbKeyColumnUsage keyColumn = keyColumns.get(0);
			// The first row seeds the current group, and its constraint and table names become the
			// key that every later row is compared against.
			constraint_name = keyColumn.getCONSTRAINT_NAME();
			table_name = keyColumn.getTABLE_NAME();
			column_name = keyColumn.getCOLUMN_NAME();
			referenced_table_name = keyColumn.getREFERENCED_TABLE_NAME();
			referenced_column_name = keyColumn.getREFERENCED_COLUMN_NAME();
			
			columnNames = new ArrayList<String>();
			referencedColumnNames = new ArrayList<String>();
			fkey.setFkeyName(constraint_name);
			fkey.setTableName(table_name);
			fkey.setReferencedTableName(referenced_table_name);
			columnNames.add(column_name);
			referencedColumnNames.add(referenced_column_name);
			//loop through the remaining keys.
			for(int i = 1 ; i < keyColumns.size(); i++){
				
				// The loop calls equals on each row's constraint and table names, so those names
				// must not be null.
				keyColumnTemp = keyColumns.get(i);
				temp_constraint_name = keyColumnTemp.getCONSTRAINT_NAME();
				temp_table_name = keyColumnTemp.getTABLE_NAME();
				temp_column_name = keyColumnTemp.getCOLUMN_NAME();
				temp_referenced_table_name = keyColumnTemp.getREFERENCED_TABLE_NAME();
				temp_referenced_column_name = keyColumnTemp.getREFERENCED_COLUMN_NAME();
				
				//check if the keys' equal saved so far.
				if(temp_constraint_name.equals(constraint_name) && temp_table_name.equals(table_name)){
					// A matching row adds one column pair; for example, rows (fk1,t,a→x) then
					// (fk1,t,b→y) give [a,b] and [x,y]. The row's referenced table name is ignored
					// in this branch.
					referencedColumnNames.add(temp_referenced_column_name);
					columnNames.add(temp_column_name);
				}else{
					//not the same key constraint: have read all columns
					fkey.setReferencedColumnNames(referencedColumnNames);
					// The finished group receives its lists before it is stored; a fresh object
					// and fresh lists follow, so stored groups share no list.
					fkey.setColumnNames(columnNames);
					keys.add(fkey);
					
					//reset variables to read the next set of keys.
					fkey = new DbForeignKeyReference();
					columnNames = new ArrayList<String>();
					referencedColumnNames = new ArrayList<String>();
					// Only these two names are carried forward, since they alone decide whether
					// later rows join this group.
					constraint_name = temp_constraint_name;
					table_name = temp_table_name;
					
					columnNames.add(temp_column_name);
					referencedColumnNames.add(temp_referenced_column_name);
					fkey.setFkeyName(temp_constraint_name);
					fkey.setTableName(temp_table_name);
					fkey.setReferencedTableName(temp_referenced_table_name);

				}
			}
			//add the last key read.
			fkey.setReferencedColumnNames(referencedColumnNames);
			// The loop never closes the last group, so it is stored here; a single input row gives
			// one entry with one-element lists.
			fkey.setColumnNames(columnNames);
			keys.add(fkey);
			return keys;
		}else{
			// Empty input returns an empty list rather than null.
			return keys;
		}
	}
	
}
