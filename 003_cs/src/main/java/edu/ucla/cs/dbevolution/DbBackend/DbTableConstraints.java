/*
 * Reads rows of the evolution database's TABLE_CONSTRAINTS table (name prefixed by
 * ApplicationParameters.getHeaderEvolutionTables()) and wraps each as a DbTableConstraints record,
 * setting only the columns the query selects. One query lists the tables that have a primary key
 * in schemas matching a pattern. The other groups foreign-key constraint names by table across
 * every schema whose name starts with the configured base name. Each call opens its own connection
 * through DbUtil.connect and closes it after the rows are read.
 */
package edu.ucla.cs.dbevolution.DbBackend;

import edu.ucla.cs.dbevolution.ApplicationParameters;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Mirrors one TABLE_CONSTRAINTS row; the static queries fill only TABLE_NAME or CONSTRAINT_NAME
 * and leave the other fields null.
 */
public class DbTableConstraints {
	//TABLE specific columns

	private String CONSTRAINT_CATALOG;//	null
	private String CONSTRAINT_SCHEMA;//	null
	private String CONSTRAINT_NAME;//	PRIMARY
	private String TABLE_SCHEMA;//	db_wordpress_27_28
	private String TABLE_NAME;//	comments
	private String CONSTRAINT_TYPE;//	PRIMARY KEY
	
	/**
	 * Returns one record per distinct table with a constraint named PRIMARY in a schema matching
	 * db, which is a LIKE pattern, so "db_x%" covers every stored version of db_x. On an
	 * SQLException the trace is printed and the records read so far are returned, so a failure can
	 * look like an empty or short result.
	 */
	public static ArrayList<DbTableConstraints> getTablesWithKeys(String db) throws SQLException {
		
		String sql = "	SELECT DISTINCT table_name " + 
				"		FROM "+ApplicationParameters.getHeaderEvolutionTables()+"TABLE_CONSTRAINTS " +
				"		WHERE 	table_schema like ? AND " +
				"				constraint_name like 'PRIMARY'";
		DbTableConstraints table = null;
		PreparedStatement pStmt = null;
		ResultSet rs = null;
		Connection conn = null;
		ArrayList<DbTableConstraints> tables = new ArrayList<DbTableConstraints>();
		try {
			conn = DbUtil.connect(ApplicationParameters.getDbevolution());
			pStmt = conn.prepareStatement(sql);
			pStmt.setString(1, db);
			rs = pStmt.executeQuery();
			if (rs!=null){
				while (rs.next()){
					table = new DbTableConstraints();
					table.setTABLE_NAME(rs.getString(1));
					tables.add(table);
				}
			}
			conn.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return tables;
	}
	
	//Groups the foreign key constraint names of the schemas matching the base name by table.
	public static HashMap<DbTable,List<DbTableConstraints>> getTablesWithForeignKeys(String db) throws SQLException {
		
		// The grouping below relies on rows of one table arriving together, so they are ordered by
		// table_name; DISTINCT lists a constraint once, not once per version that has it.
		String sql = "	SELECT DISTINCT table_name, constraint_name " + 
				"		FROM "+ApplicationParameters.getHeaderEvolutionTables()+"TABLE_CONSTRAINTS " +
				"		WHERE 	table_schema like ? AND " +
				"				constraint_type like 'FOREIGN%' " +		
				"		ORDER BY table_name";
		
		
		// Keys are new DbTable objects holding only the table name; each value holds records with
		// only CONSTRAINT_NAME set.
		HashMap<DbTable,List<DbTableConstraints>> indexInTable = new HashMap<DbTable, List<DbTableConstraints>>();
	
		ArrayList<DbTableConstraints> dbStats=null;
		DbTable dbTable = null;
		DbTableConstraints dbStat =null;
		PreparedStatement pStmt = null;
		ResultSet rs = null;
		Connection conn = null;
		String currentDbTableName = null;
		String currentIndexName = null;
		try {
			conn = DbUtil.connect(ApplicationParameters.getDbevolution());
			pStmt = conn.prepareStatement(sql);
			// The pattern comes from the configured base name followed by %, not from the db
			// argument, so it matches every stored version of that database.
			pStmt.setString(1, ApplicationParameters.getDbbasename()+"%");
			rs = pStmt.executeQuery();
			// An empty result gives the empty map.
			if (rs!=null && rs.next()){
				// The first row opens the first group; the last group is stored after the loop,
				// because no change of table follows it.
				String tempDbTableName = rs.getString(1);
				String tempIndexName = rs.getString(2);
				dbStat = new DbTableConstraints();
				dbStat.setCONSTRAINT_NAME(tempIndexName);
				dbStats = new ArrayList<DbTableConstraints>();
				dbStats.add(dbStat);
				while (rs.next()) {
					currentDbTableName = rs.getString(1);
					currentIndexName = rs.getString(2);
					// Example: rows (a, fk1), (a, fk2), (b, fk3) add fk2 to a's list here; on b
					// the else branch stores a -> [fk1, fk2] and starts b's list with fk3, which
					// is stored after the loop.
					if (currentDbTableName.equals(tempDbTableName)) {						
						dbStat = new DbTableConstraints();
						dbStat.setCONSTRAINT_NAME(currentIndexName);
						dbStats.add(dbStat);
					} else {
						dbTable = new DbTable();
						dbTable.setTABLE_NAME(tempDbTableName);
						indexInTable.put(dbTable, dbStats);
						
						tempDbTableName = currentDbTableName;
						dbStat = new DbTableConstraints();
						dbStat.setCONSTRAINT_NAME(currentIndexName);
						dbStats = new ArrayList<DbTableConstraints>();
						dbStats.add(dbStat);
					}
				}
				dbTable = new DbTable();
				dbTable.setTABLE_NAME(tempDbTableName);
				indexInTable.put(dbTable, dbStats);
			}
			conn.close();
		} catch (SQLException sEx) {
			sEx.printStackTrace();
			throw sEx;
		}
		return indexInTable;
	}

	public String getCONSTRAINT_CATALOG() {
		return CONSTRAINT_CATALOG;
	}

	public void setCONSTRAINT_CATALOG(String constraint_catalog) {
		CONSTRAINT_CATALOG = constraint_catalog;
	}

	public String getCONSTRAINT_SCHEMA() {
		return CONSTRAINT_SCHEMA;
	}

	public void setCONSTRAINT_SCHEMA(String constraint_schema) {
		CONSTRAINT_SCHEMA = constraint_schema;
	}

	public String getCONSTRAINT_NAME() {
		return CONSTRAINT_NAME;
	}

	public void setCONSTRAINT_NAME(String constraint_name) {
		CONSTRAINT_NAME = constraint_name;
	}

	public String getTABLE_SCHEMA() {
		return TABLE_SCHEMA;
	}

	public void setTABLE_SCHEMA(String table_schema) {
		TABLE_SCHEMA = table_schema;
	}

	public String getTABLE_NAME() {
		return TABLE_NAME;
	}

	public void setTABLE_NAME(String table_name) {
		TABLE_NAME = table_name;
	}

	public String getCONSTRAINT_TYPE() {
		return CONSTRAINT_TYPE;
	}

	public void setCONSTRAINT_TYPE(String constraint_type) {
		CONSTRAINT_TYPE = constraint_type;
	}
}
