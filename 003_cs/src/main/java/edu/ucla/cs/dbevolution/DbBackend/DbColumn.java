package edu.ucla.cs.dbevolution.DbBackend;

import edu.ucla.cs.dbevolution.ApplicationParameters;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.sf.jsqlparser.schema.Table;

/**
 * This class contains attributes from the INFORMATION_SCHEMA.COLUMNs table, which contains column related information for all tables in all the databases in the server.
 *
 */
public class DbColumn {
	
	private String TABLE_CATALOG;
	private String TABLE_SCHEMA;
	private String TABLE_NAME;
	private String COLUMN_NAME;
	private int ORDINAL_POSITION;
	private String COLUMN_DEFAULT;
	private String IS_NULLABLE;
	private String DATA_TYPE;
	private Integer CHARACTER_MAXIMUM_LENGTH;
	private Integer CHARACTER_OCTET_LENGTH;
	private Integer NUMERIC_PRECISION;
	private Integer NUMERIC_SCALE;
	private String CHARACTER_SET_NAME;
	private String COLLATION_NAME;
	private String COLUMN_TYPE;
	private String COLUMN_KEY;
	private String EXTRA;
	private String PRIVILEGES;
	private String COLUMN_COMMENT;

	
	/**
	 * This static method is used to check whether the column names in two different Table objects differ, and increments a counter.
	 * @param  column1				First list of DbColumn/DbKeyColumnUsage objects.
	 * @param  column2				Second list of DbColumn/DbKeyColumnUsage objects.
	 * @return <code>int</code> 	the name change counter, if any difference has been detected in the elements in the newTable and oldTable.
	 */
	public static int compareColumnsName(ArrayList column1,ArrayList column2){
		
		//Columns counters for detected changes in the two tables from the schema evolution.
		int change = 0;
		boolean exist = false;
		String columnName = null;
		String column2Name = null;
		// Entries that are neither DbColumn nor DbKeyColumnUsage keep the name read for the
		// previous entry, and a first such entry leaves the name null, which fails at the equals
		// call.
		for(int j = 0; j < column1.size(); j++){
			exist = false;
			if(column1.get(j) instanceof DbColumn){
				columnName = ((DbColumn) column1.get(j)).getCOLUMN_NAME();
			}else if(column1.get(j) instanceof DbKeyColumnUsage){
				columnName = ((DbKeyColumnUsage) column1.get(j)).getCOLUMN_NAME();
			}
			for(int i = 0; i < column2.size(); i++){
				if(column2.get(i) instanceof DbColumn){
					column2Name = ((DbColumn) column2.get(i)).getCOLUMN_NAME();
				}else if(column2.get(i) instanceof DbKeyColumnUsage){
					column2Name = ((DbKeyColumnUsage) column2.get(i)).getCOLUMN_NAME();
				}
				// Names compare case-sensitively, so "Id" and "id" count as different columns.
				if(columnName.equals(column2Name)) {
					exist = true;
					break;
				}
			}
			if(!exist){
				System.out.println("POSSIBLE NAME CHANGE");
				change++;
			}
		}
		return change;
	}
	
	
	/**
	 * This static method is used to check whether two different DbTable objects (old version and the new version) differ in their column size, and increments the change counter, if found.
	 * @param column1
	 * @param column2
	 * @return <code>int</code> 				the size change counter, if any difference has been detected between the number of columns in the newTable and oldTable.
	 */
	public static int compareColumnsSize(ArrayList column1,ArrayList column2){
		if(column1.size()!= column2.size()){
			System.out.println("Size Change");
			return 1;
		} else{
			return 0;
		}
	}
	
	/**
	 * This static method returns the columns with the same names in different tables, in the same version.
	 * @param  tables				ArrayList of Tables from the insert SQL statement.
	 * @return <code>HashMap</code> 	Key:columnName, Value:tableName
	 * @throws SQLException
	 */
	public static HashMap<String,ArrayList<String>> getColumnNameClash(ArrayList<Table> tables) throws SQLException{
		Connection conn = null;
		PreparedStatement pStmt = null;
		ResultSet rs = null;
		String currentTable = null;
		String currentColumn = null;
		String oldTable = null;
		String oldColumn = null;
		ArrayList<String> tablesPerColumn = null;
		HashMap<String,ArrayList<String>> clashes = null;
		int countTables = 0;
		//one placeholder per table in the query.
		String tablesList = "(";
		if(tables.size() > 1) {
			tablesList += "?";
			for(int count = countTables + 1; count < tables.size(); count++) {
				tablesList += "," ;
				tablesList += "?";
			}
		}else{
			tablesList += "?";
		}
		tablesList += ")" ;
		
		//consider all the tables in the insert query.
		final String sql = 
				"\tSELECT table_name, column_name\t\t\t\t"
			+	"FROM PRISM_COLUMNS p\t\t\t\t"
			+	"WHERE\tp.table_schema = ?\t\t\t\t"
			+	"AND p.table_name\tIN " + tablesList
			+	"\t\t\t\tAND p.column_name IN (SELECT c.column_name FROM PRISM_COLUMNS c "
			+	"WHERE c.table_schema = p.table_schema AND c.table_name IN " + tablesList
			+	" GROUP BY c.column_name HAVING count( c.column_name ) >1)"
			+	"\t\t\t\tORDER BY p.column_name";
		
		try{
			conn = DbUtil.connect(ApplicationParameters.getDbevolution());
			pStmt = conn.prepareStatement(sql);
			pStmt.setString(1, ApplicationParameters.getBaseRevision());
			//bind the table names to the IN list placeholders.
			for(int count = countTables; count < tables.size(); count++) {
				// Table at list index 0 binds to parameter 2, index 1 to parameter 3, matching the
				// placeholder order.
				pStmt.setString(count + 2, tables.get(count).getName());
				pStmt.setString(count + 2 + tables.size(), tables.get(count).getName());
			}
			// Getting a result set returns a map, even an empty one; on a SQLException the map
			// stays null.
			rs = pStmt.executeQuery();
			if(rs != null){
				tablesPerColumn = new ArrayList<String>();
				clashes = new HashMap<String,ArrayList<String>>();
				//fetch all the columns and tables, grouped by column_name
				if(rs.next()){
					oldColumn = rs.getString(2);
					oldTable = rs.getString(1);
					tablesPerColumn.add(oldTable);
				}
				while(rs.next()){
					currentColumn = rs.getString(2);
					currentTable = rs.getString(1);
					if(currentColumn.equals(oldColumn)){
						tablesPerColumn.add(currentTable);
					}else{
						// A change of column name closes the previous group; the current row's
						// table starts the new list.
						clashes.put(oldColumn, tablesPerColumn);
						tablesPerColumn = new ArrayList<String>();
						tablesPerColumn.add(currentTable);
						oldColumn = currentColumn;
						//ready to add the next element.
					}
				}
				// Stores the last open group under the last column read; with only one row,
				// currentColumn is still null and the key is null.
				clashes.put(currentColumn,tablesPerColumn);
			}
			// The connection is closed only on success; after an exception it stays open.
			conn.close();
		}catch(SQLException sqlEx){
			sqlEx.printStackTrace();
		}
		return clashes;
	}
	
	
	/**
	 * This static method is used to compute the max life time for a given schema name.
	 * @return <code>int</code> the number of time that the column exists, since it's creation in the schema.
	 * @throws SQLException
	 */
	public static int getMaxColumnLifetime() throws SQLException{
		PreparedStatement ps = null;
		ResultSet rs = null;
		Connection conn = null;
		HashMap<String,Object> params = new HashMap<String,Object>();
		params.put("tableSchema",ApplicationParameters.getDatabaseQueryLikeName());
		final String sql = 
				"\tSELECT max(count)\t\t" +
				"FROM (\t\t" +
				"SELECT COLUMN_NAME, COUNT(*) AS count\t\t" +
				"FROM PRISM_COLUMNS\t\t" +
				"WHERE TABLE_SCHEMA LIKE ?\t\t" +
				"GROUP BY TABLE_NAME,COLUMN_NAME\t\t" +
				") AS x";
		int lifetime = 0;
		try{
			conn = DbUtil.connect(ApplicationParameters.getDbevolution());
			ps = conn.prepareStatement(sql);
			ps.setString(1, (String)params.get("tableSchema"));
			rs = ps.executeQuery();
			// The query yields one row, so the loop keeps that single max value.
			while(rs.next()){
				lifetime = rs.getInt(1);
			}
			return lifetime;
		}catch(SQLException sEx){
			throw sEx;
		}finally{
			// The connection is closed before the result set and statement; if the connection
			// could not be opened, conn is null and this line throws, hiding the original
			// exception.
			conn.close();
			rs.close();
			ps.close();
			rs = null;
			ps = null;
		}
	}
	
	
	/**
	 * This static method is used to retrieve the data type, maximum character length, numeric precision, and numeric scale for a column in a table. 
	 * @param  schema 				the schema name which the column belongs to.
	 * @param  column				the column name for the given column.
	 * @param  table 				the table name which the column belongs to.
	 * @return <code>DbColumn</code> DbColumn object containing all the attributes for the given column name in the defined table. 
	 * @throws SQLException
	 */
	public static DbColumn getColumnDataType(String schema, String column, String table) throws SQLException{
		final String sql = 
				"\tSELECT\tdata_type AS DATA_TYPE,\t\t\t\t" +	
				"character_maximum_length AS CHARACTER_MAXIMUM_LENGTH,\t\t\t\t" +
				"numeric_precision as NUMERIC_PRECISION,\t\t\t\t" +
				"numeric_scale as NUMERIC_SCALE,\t\t\t\t" +
				"column_type as COLUMN_TYPE\t\t" +
				"FROM \tPRISM_COLUMNS\t\t" +
				"WHERE \ttable_schema = ?\t\t" +
				"AND\t\ttable_name = ?\t\t" + 
				"AND\t\tcolumn_name = ?";
		PreparedStatement ps = null;
		ResultSet rs = null;
		Connection conn = null;
		DbColumn col = null;
		HashMap<String,Object> params = new HashMap<String,Object>();
		params.put("tableSchema",schema);
		params.put("tableName",table);
		params.put("columnName",column);
		
		try{
			conn = DbUtil.connect(ApplicationParameters.getDbevolution());
			ps = conn.prepareStatement(sql);
			ps.setString(1, (String)params.get("tableSchema"));
			ps.setString(2, (String)params.get("tableName"));
			ps.setString(3, (String)params.get("columnName"));
			rs = ps.executeQuery();
			while(rs.next()){
				col = new DbColumn();
				col.setDATA_TYPE(rs.getString(1));
				// getInt returns 0 for SQL NULL, so non-character columns get a length of 0 rather
				// than null, and likewise for precision and scale.
				col.setCHARACTER_MAXIMUM_LENGTH(rs.getInt(2));
				col.setNUMERIC_PRECISION(rs.getInt(3));
				col.setNUMERIC_SCALE(rs.getInt(4));
				col.setCOLUMN_TYPE(rs.getString(5));
			}
			return col;
		}catch(SQLException sEx){
			throw sEx;
		}finally{
			conn.close();
			rs.close();
			ps.close();
			rs = null;
			ps = null;
		}
	}
	
	
	/**
	 * This static method returns all the columns for an ArrayList of Tables for the revision received as parameter (the base revision from the insert SQLs).
	 * @param  tablesFromInsert 					ArrayList of Table objects
	 * @return <code>ArrayList<DbColumn></code>		List of DbColumns 
	 */
	public static ArrayList<DbColumn> getColumnsFromTables(ArrayList<Table> tablesFromInsert) {
		Connection conn = null;
		PreparedStatement pStmt = null;
		ResultSet rs = null;
		
		int countTables = 0;
		String tablesList = "(";
		String sql = 
				"\tSELECT\tTABLE_NAME,COLUMN_NAME\t\t\t\t" +
				"FROM\tPRISM_COLUMNS\t\t\t\t" +
				"WHERE\tTABLE_SCHEMA like ? AND table_name in ";
		// Results are sorted by table then column, so callers get columns grouped per table.
		String sqlOrderBy = " ORDER BY TABLE_NAME, COLUMN_NAME";
		
		ArrayList<DbColumn> columnNames = null;
		DbColumn column = null;
		
		if(tablesFromInsert.size() > 1) {
			tablesList += "?";
			for(int count = countTables + 1; count < tablesFromInsert.size(); count++) {
				tablesList += "," ;
				tablesList += "?";
			}
		}else{
			tablesList +=  "?";
		}
		tablesList += ")" ;
		
		sql += tablesList;
		sql += sqlOrderBy;
		
		
		try{
			conn = DbUtil.connect(ApplicationParameters.getDbevolution());
			pStmt = conn.prepareStatement(sql);
			// Parameter 1 is the revision, so table names bind from index 2 onward.
			pStmt.setString(1, ApplicationParameters.getBaseRevision());
			//bind the table names to the IN list placeholders.
			for(int count = countTables; count < tablesFromInsert.size(); count++) {
				pStmt.setString(count + 2, tablesFromInsert.get(count).getName());
			}
			rs = pStmt.executeQuery();
			if(rs != null){
				columnNames = new ArrayList<DbColumn>(); 
				while(rs.next()){
					column = new DbColumn();
					column.setTABLE_NAME(rs.getString(1));
					column.setCOLUMN_NAME(rs.getString(2));
					columnNames.add(column);
				}
			}
			conn.close();
		}catch(SQLException sqlEx){
			sqlEx.printStackTrace();
		}
		// Returns null if the query failed, and an empty list if no columns matched.
		return columnNames;
	}
	
	
	/**
	 * This static method returns all the column NAME and TYPE, for a defined TABLE and SCHEMA, in a specific DATABASE version/revision.
	 * @param  version 						The version number of the database
	 * @param  versionMinor					The version_MINOR number of the database	
	 * @param  schemaName					The name of the database schema. 
	 * @param  tableName					The name of the table for which the columns are being selected.	
	 * @return <code>List<DbColumn></code>	List of DbColumn objects 
	 * @throws SQLException
	 */
	public static List<DbColumn> getColumnByTableAndVersionNumber(int version, int versionMinor, String schemaName, String tableName) throws SQLException{
		PreparedStatement ps = null;
		ResultSet rs = null;
		Connection conn = null;
		HashMap<String,Object> params = new HashMap<String,Object>();
		params.put("version",version);
		params.put("versionMinor",versionMinor);
		params.put("schemaName",schemaName);
		params.put("tableName",tableName);
		
		final String sql = 
				"\tSELECT  c.column_name, c.COLUMN_TYPE\t\t" +
				"FROM COLUMNS c\t\t" +
				"WHERE\tc.schema_version = ?\t\t" +
				"AND\t\tc.schema_version_minor = ?\t\t" +
				"AND\t\tc.table_schema = ? \t\t" +
				"AND\t\tc.table_name = ?";
		
		ArrayList<DbColumn> columns = null;
		try{
			conn = DbUtil.connect(ApplicationParameters.getDbevolution());
			ps = conn.prepareStatement(sql);
			ps.setInt(1, (Integer)params.get("version"));
			ps.setInt(2, (Integer)params.get("versionMinor"));
			ps.setString(3,(String)params.get("schemaName"));
			ps.setString(4,(String)params.get("tableName"));
			rs = ps.executeQuery();
			// The list is created before any rows are read, so no match gives an empty list, never
			// null.
			columns = new ArrayList<DbColumn>();
			while(rs.next()){
				DbColumn column = new DbColumn();
				column.setCOLUMN_NAME(rs.getString(1));
				column.setCOLUMN_TYPE(rs.getString( 2));
				columns.add(column);
			}
		}catch(SQLException sEx){
			throw sEx;
		}finally{
			// Resources are closed even on failure; a null connection makes this throw instead of
			// the original exception.
			conn.close();
			rs.close();
			ps.close();
			rs = null;
			ps = null;
		}
		return columns;
	}
	
	
	/**
	 * @return <code>String</code> Returns the TABLE_CATALOG.
	 */
	public String getTABLE_CATALOG() {
		return TABLE_CATALOG;
	}
	
	
	/**
	 * @param table_catalog			the new TABLE_CATALOG
	 */
	public void setTABLE_CATALOG(String table_catalog) {
		TABLE_CATALOG = table_catalog;
	}
	
	
	/**
	 * @return <code>String</code> Returns the TABLE_SCHEMA
	 */
	public String getTABLE_SCHEMA() {
		return TABLE_SCHEMA;
	}
	
	
	/**
	 * @param table_schema			the new TABLE_SCHEMA
	 */
	public void setTABLE_SCHEMA(String table_schema) {
		TABLE_SCHEMA = table_schema;
	}
	
	
	/**
	 * @return <code>String</code> Returns the TABLE_NAME
	 */
	public String getTABLE_NAME() {
		return TABLE_NAME;
	}
	
	
	/**
	 * @param table_name			the new TABLE_NAME
	 */
	public void setTABLE_NAME(String table_name) {
		TABLE_NAME = table_name;
	}
	
	
	/**
	 * @return <code>String</code> Returns the COLUMN_NAME
	 */
	public String getCOLUMN_NAME() {
		return COLUMN_NAME;
	}	
	
	/**
	 * @param column_name			the new COLUMN_NAME
	 */
	public void setCOLUMN_NAME(String column_name) {
		COLUMN_NAME = column_name;
	}
	
	
	/**
	 * @return <code>String</code> 	Returns the COLUMN_DEFAULT
	 */
	public String getCOLUMN_DEFAULT() {
		return COLUMN_DEFAULT;
	}
	
	
	/**
	 * @param column_default		the new COLUMN_DEFAULT
	 */
	public void setCOLUMN_DEFAULT(String column_default) {
		COLUMN_DEFAULT = column_default;
	}
	
	
	/**
	 * @return <code>String</code> Returns the IS_NULLABLE
	 */
	public String getIS_NULLABLE() {
		return IS_NULLABLE;
	}
	
	
	/**
	 * @param is_nullable		the new IS_NULLABLE
	 */
	public void setIS_NULLABLE(String is_nullable) {
		IS_NULLABLE = is_nullable;
	}
	
	
	/**
	 * @return <code>String</code> 	Returns the DATA_TYPE
	 */
	public String getDATA_TYPE() {
		return DATA_TYPE;
	}
	
	
	/**
	 * @param data_type		the new DATA_TYPE
	 */
	public void setDATA_TYPE(String data_type) {
		DATA_TYPE = data_type;
	}
	
	
	/**
	 * @return <code>Integer</code> CHARACTER_OCTET_LENGTH
	 */
	public Integer getCHARACTER_OCTET_LENGTH() {
		return CHARACTER_OCTET_LENGTH;
	}
	
	
	/** 
	 * @param character_octet_length			the new CHARACTER_OCTET_LENGTH
	 */
	public void setCHARACTER_OCTET_LENGTH(int character_octet_length) {
		CHARACTER_OCTET_LENGTH = character_octet_length;
	}
	
	
	/**
	 * @return <code>String</code> 	Returns the CHARACTER_SET_NAME
	 */
	public String getCHARACTER_SET_NAME() {
		return CHARACTER_SET_NAME;
	}
	
	
	/**
	 * @param character_set_name		the new CHARACTER_SET_NAME
	 */
	public void setCHARACTER_SET_NAME(String character_set_name) {
		CHARACTER_SET_NAME = character_set_name;
	}
	
	
	/**
	 * @return <code>String</code> 		Returns the COLLATION_NAME
	 */
	public String getCOLLATION_NAME() {
		return COLLATION_NAME;
	}
	
	
	/**
	 * @param collation_name		the new COLLATION_NAME
	 */
	public void setCOLLATION_NAME(String collation_name) {
		COLLATION_NAME = collation_name;
	}
	
	
	/**
	 * @return <code>String</code> 		Returns the COLUMN_TYPE
	 */
	public String getCOLUMN_TYPE() {
		return COLUMN_TYPE;
	}
	
	
	/**
	 * @param column_type			the new COLUMN_TYPE
	 */
	public void setCOLUMN_TYPE(String column_type) {
		COLUMN_TYPE = column_type;
	}
	
	
	/**
	 * @return <code>String</code>  Returns the COLUMN_KEY
	 */
	public String getCOLUMN_KEY() {
		return COLUMN_KEY;
	}
	
	
	/**
	 * @param column_key		the new COLUMN_KEY
	 */
	public void setCOLUMN_KEY(String column_key) {
		COLUMN_KEY = column_key;
	}
	
	
	/**
	 * @return <code>String</code>  Returns the EXTRA
	 */
	public String getEXTRA() {
		return EXTRA;
	}
	
	
	/**
	 * @param extra				the new EXTRA
	 */
	public void setEXTRA(String extra) {
		EXTRA = extra;
	}
	
	/**
	 * @return <code>String</code> Returns the PRIVILEGES
	 */
	public String getPRIVILEGES() {
		return PRIVILEGES;
	}
	
	
	/**
	 * @param privileges		the new PRIVILEGES
	 */
	public void setPRIVILEGES(String privileges) {
		PRIVILEGES = privileges;
	}
	
	
	/**
	 * @return <code>String</code> 	Returns the COLUMN_COMMENT
	 */
	public String getCOLUMN_COMMENT() {
		return COLUMN_COMMENT;
	}
	
	
	/**
	 * @param column_comment		the new COLUMN_COMMENT
	 */
	public void setCOLUMN_COMMENT(String column_comment) {
		COLUMN_COMMENT = column_comment;
	}


	/**
	 * @return <code>int</code>		Returns the ORDINAL_POSITION
	 */
	public int getORDINAL_POSITION() {
		return ORDINAL_POSITION;
	}


	/**
	 * @param ordinal_position			the new ORDINAL_POSITION
	 */
	public void setORDINAL_POSITION(int ordinal_position) {
		ORDINAL_POSITION = ordinal_position;
	}


	/**
	 * @return <code>Integer</code> returns the CHARACTER_MAXIMUM_LENGTH
	 */
	public Integer getCHARACTER_MAXIMUM_LENGTH() {
		return CHARACTER_MAXIMUM_LENGTH;
	}


	/**
	 * @param character_maximum_length			the new CHARACTER_MAXIMUM_LENGTH
	 */
	public void setCHARACTER_MAXIMUM_LENGTH(Integer character_maximum_length) {
		CHARACTER_MAXIMUM_LENGTH = character_maximum_length;
	}


	/**
	 * @return <code>Integer</code> returns the NUMERIC_PRECISION
	 */
	public Integer getNUMERIC_PRECISION() {
		return NUMERIC_PRECISION;
	}


	/**
	 * @param numeric_precision			the new NUMERIC_PRECISION
	 */
	public void setNUMERIC_PRECISION(Integer numeric_precision) {
		NUMERIC_PRECISION = numeric_precision;
	}


	/**
	 * @return <code>Integer</code> returns the NUMERIC_SCALE
	 */
	public Integer getNUMERIC_SCALE() {
		return NUMERIC_SCALE;
	}


	/**
	 * @param numeric_scale			the new NUMERIC_SCALE
	 */
	public void setNUMERIC_SCALE(Integer numeric_scale) {
		NUMERIC_SCALE = numeric_scale;
	}
	
	
	/**
	 * @param character_octet_length
	 */
	public void setCHARACTER_OCTET_LENGTH(Integer character_octet_length) {
		CHARACTER_OCTET_LENGTH = character_octet_length;
	}
}
