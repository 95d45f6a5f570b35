/*
 * Holds the columns of one index-statistics row and offers a static lookup of index columns across
 * schema versions. getColumnsInIndex joins a STATISTICS table with the evolution table, filters by
 * three LIKE patterns, and walks the ordered rows once. It collects consecutive rows that share a
 * schema into a list of DbColumn, each carrying only a column name. Each list is stored under a
 * new DbVersion keyed by that schema name. The instance getters and setters are plain storage, and
 * the static method does not use them.
 */
package edu.ucla.cs.dbevolution.DbBackend;

import edu.ucla.cs.dbevolution.ApplicationParameters;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class DbStatistics {

	
	/**
	 * These mirror the statistics columns one to one; getColumnsInIndex reads only table_schema
	 * and column_name and never builds a DbStatistics.
	 */
	private String TABLE_CATALOG;
	private String TABLE_SCHEMA;
	private String TABLE_NAME;
	private int NON_UNIQUE;
	private String INDEX_SCHEMA;
	private String INDEX_NAME;
	private int SEQ_IN_INDEX;
	private String COLUMN_NAME;
	private String COLLATION;
	private int CARDINALITY;
	private int SUB_PART;
	private String PACKED;
	private String NULLABLE;
	private String INDEX_TYPE;
	private String COMMENT;
	
	/**This method returns the columns that are part of the index provided
	 * as parameter, grouped by database version, for the databases and
	 * tables matching the given expressions.
	 * 
	 * @param dbName SQL LIKE expression for schema names
	 * @param tableName SQL LIKE expression for table names
	 * @param indexName SQL LIKE expression for index names
	 * @return The columns of the index for each DB version
	 * @throws SQLException
	 */
	public static LinkedHashMap<DbVersion,List<DbColumn>> getColumnsInIndex(String dbName, String tableName, String indexName) throws SQLException{
		// The table names are built by prefixing with ApplicationParameters values, so the prefix
		// must end where "STATISTICS" can follow it directly. The join on schema_unique_name
		// restricts results to schemas that appear in the evolution table. Sorting by tstart and
		// then table_schema keeps every schema's rows adjacent.
		String sql = "	SELECT table_schema, column_name "
				+ "		FROM " + ApplicationParameters.getHeaderEvolutionTables() + "STATISTICS AS s, "
				+ ApplicationParameters.getEvolutionTable() + " d "
				+ "		WHERE 	d.schema_unique_name = s.table_schema AND s.table_schema LIKE ? AND "
				+ "				s.table_name like ? AND "
				+ "				s.index_name like ? "
				+ "		ORDER BY d.tstart, s.table_schema";
		// A LinkedHashMap keeps insertion order, so iterating the result yields versions in the
		// tstart order of the query.
		LinkedHashMap<DbVersion,List<DbColumn>> columnsInIndex = new LinkedHashMap<>();
		ArrayList<DbColumn> dbColumns=null;
		DbColumn dbColumn=null;
		DbVersion db=null;
		PreparedStatement pStmt=null;
		ResultSet rs=null;
		Connection conn=null;
		String currentColumnName=null;
		String currentDbVersion=null;
		
		try{
			conn = DbUtil.connect(ApplicationParameters.getDbevolution());
			pStmt = conn.prepareStatement(sql);
			pStmt.setString(1, dbName);
			pStmt.setString(2, tableName);
			pStmt.setString(3, indexName);
			rs = pStmt.executeQuery();
			// The first row seeds the running group before the loop starts, so the loop only has
			// to decide whether each later row continues that group or starts a new one. With no
			// rows the map is returned empty.
			if(rs!=null && rs.next()){
				String tempDbVersion=rs.getString(1);
				String tempColumnName=rs.getString(2);
				dbColumn = new DbColumn();
				dbColumn.setCOLUMN_NAME(tempColumnName);
				dbColumns = new ArrayList<>();
				dbColumns.add(dbColumn);
				
				// consecutive rows of the same schema are grouped together
				while(rs.next()){
					currentDbVersion=(rs.getString(1));
					currentColumnName=rs.getString(2);
					// Rows come ordered by the start of their version, so the rows of one schema
					// arrive together and the versions in order.
					if(currentDbVersion.equals(tempDbVersion)){
						dbColumn = new DbColumn();
						dbColumn.setCOLUMN_NAME(currentColumnName);
						dbColumns.add(dbColumn);
					}
					else{
						// When the schema changes, the finished group is stored under the previous
						// schema name, and a new list is started with the current row. For
						// example, rows (s1,a),(s1,b),(s2,c) store s1 to [a,b] here and leave [c]
						// pending for s2.
						db=new DbVersion();
						db.setSchemaName(tempDbVersion);
						columnsInIndex.put(db, dbColumns);
						tempDbVersion=currentDbVersion;
						dbColumn = new DbColumn();
						dbColumn.setCOLUMN_NAME(currentColumnName);
						dbColumns = new ArrayList<DbColumn>();
						dbColumns.add(dbColumn);
					}
				}
				// The loop only stores a group when the next schema begins, so the last group must
				// be stored here after it ends; without this step the final schema's columns would
				// be missing from the result.
				db=new DbVersion();
				db.setSchemaName(tempDbVersion);
				columnsInIndex.put(db, dbColumns);		
			}
		
			conn.close();
			return columnsInIndex;
		}catch(SQLException sEx){
			sEx.printStackTrace();
			throw sEx;
		}
	}

	public String getTABLE_CATALOG() {
		return TABLE_CATALOG;
	}

	public void setTABLE_CATALOG(String table_catalog) {
		this.TABLE_CATALOG = table_catalog;
	}

	public String getTABLE_SCHEMA() {
		return TABLE_SCHEMA;
	}

	public void setTABLE_SCHEMA(String table_schema) {
		this.TABLE_SCHEMA = table_schema;
	}

	public String getTABLE_NAME() {
		return TABLE_NAME;
	}

	public void setTABLE_NAME(String table_name) {
		this.TABLE_NAME = table_name;
	}

	public int getNON_UNIQUE() {
		return NON_UNIQUE;
	}

	public void setNON_UNIQUE(int non_unique) {
		this.NON_UNIQUE = non_unique;
	}

	public String getINDEX_SCHEMA() {
		return INDEX_SCHEMA;
	}

	public void setINDEX_SCHEMA(String index_schema) {
		this.INDEX_SCHEMA = index_schema;
	}

	public String getINDEX_NAME() {
		return INDEX_NAME;
	}

	public void setINDEX_NAME(String index_name) {
		this.INDEX_NAME = index_name;
	}

	public int getSEQ_IN_INDEX() {
		return SEQ_IN_INDEX;
	}

	public void setSEQ_IN_INDEX(int seq_in_index) {
		this.SEQ_IN_INDEX = seq_in_index;
	}

	public String getCOLUMN_NAME() {
		return COLUMN_NAME;
	}

	public void setCOLUMN_NAME(String column_name) {
		this.COLUMN_NAME = column_name;
	}

	public String getCOLLATION() {
		return COLLATION;
	}

	public void setCOLLATION(String collation) {
		this.COLLATION = collation;
	}

	public int getCARDINALITY() {
		return CARDINALITY;
	}

	public void setCARDINALITY(int cardinality) {
		this.CARDINALITY = cardinality;
	}

	public int getSUB_PART() {
		return SUB_PART;
	}

	public void setSUB_PART(int sub_part) {
		this.SUB_PART = sub_part;
	}

	public String getPACKED() {
		return PACKED;
	}

	public void setPACKED(String packed) {
		this.PACKED = packed;
	}

	public String getNULLABLE() {
		return NULLABLE;
	}

	public void setNULLABLE(String nullable) {
		this.NULLABLE = nullable;
	}

	public String getINDEX_TYPE() {
		return INDEX_TYPE;
	}

	public void setINDEX_TYPE(String index_type) {
		this.INDEX_TYPE = index_type;
	}

	public String getCOMMENT() {
		return COMMENT;
	}

	public void setCOMMENT(String comment) {
		this.COMMENT = comment;
	}
	
}
