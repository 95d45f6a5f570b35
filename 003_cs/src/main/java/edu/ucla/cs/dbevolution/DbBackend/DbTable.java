/*
 * Represents a row of a TABLES catalogue and provides static queries and comparisons over table
 * structure across schema versions. getTableByVersionNumber and getColumnsInTable read the
 * evolution database, and getColumnsInTable groups column names per schema the same way
 * DbStatistics does for index columns. getTableNameFromColumnAndRevision finds which of several
 * parsed tables holds a given column in the base revision. hasSameSignature and
 * compareTableStructure compare column lists fetched through DbColumn or passed in. getDifference
 * counts table names of one list that are absent from another.
 */
package edu.ucla.cs.dbevolution.DbBackend;

import edu.ucla.cs.dbevolution.ApplicationParameters;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;

public class DbTable {

	/**
	 * The fields mirror the TABLES columns; within this class only TABLE_NAME is ever filled from
	 * the database.
	 */
	private String TABLE_CATALOG;
	private String TABLE_SCHEMA;
	private String TABLE_NAME;
	private String TABLE_TYPE;
	private String ENGINE;
	private int VERSION;
	private String ROW_FORMAT;
	private int TABLE_ROWS;
	private int AVG_ROW_LENGTH;
	private int DATA_LENGTH;
	private int MAX_DATA_LENGTH;
	private int INDEX_LENGTH;
	private int DATA_FREE;
	private int AUTO_INCREMENT;
	private Date CREATE_TIME;
	private Date UPDATE_TIME;
	private Date CHECK_TIME;
	private String TABLE_COLLATION;
	private int CHECKSUM;
	private String CREATE_OPTIONS;
	private String TABLE_COMMENT;
	
	/**
	 * Counts the tables of first whose name appears nowhere in second, comparing names exactly.
	 * The count is not symmetric: for first [a,b,c] and second [b,d] the result is 2, because a
	 * and c are missing, while d is not counted. Each entry of first scans second until a match is
	 * found, so the cost grows as the product of the two sizes.
	 */
	public static int getDifference(ArrayList<DbTable> first, ArrayList<DbTable> second) {
		int change = 0;
		boolean exist = false;
		for (int j = 0 ; j < first.size() ; j++) {
			exist = false;
			String tableName = first.get(j).getTABLE_NAME();
			for (int i = 0 ; i < second.size() ; i++) {
				String table2Name = second.get(i).getTABLE_NAME();
				if (tableName.equals(table2Name)) {
					exist = true;
					break;
				}
			}
			if (!exist) change++;
		}
		
		return change;
	}
	
	
	/**This method returns the columns that are part of the table provided
	 * as parameter, grouped by database version
	 * 
	 * @param dbName SQL LIKE expression for schema names
	 * @param tableName SQL LIKE expression for table names
	 * @return The column names of the table for each DB version
	 * @throws SQLException
	 */
	public static LinkedHashMap<DbVersion,List<DbColumn>> getColumnsInTable(String dbName, String tableName) throws SQLException{
		// The evolution-table prefix is concatenated before COLUMNS, and the join on
		// schema_unique_name keeps only columns of schemas listed in the evolution table.
		String sql = "	SELECT table_schema, column_name "
				+ "		FROM " + ApplicationParameters.getHeaderEvolutionTables() 
				+ "COLUMNS c, "
				+ ApplicationParameters.getEvolutionTable() + " d "				
				+ "		WHERE 	d.schema_unique_name = c.table_schema AND "
				+ "				table_schema like ? AND table_name like ? "
				+ "		ORDER BY d.tstart";
		LinkedHashMap<DbVersion,List<DbColumn>> columnsInTable = new LinkedHashMap<>();
		ArrayList<DbColumn> dbColumns=null;
		DbColumn dbColumn=null;
		DbVersion db=null;
		PreparedStatement pStmt=null;
		ResultSet rs=null;
		Connection conn=null;
		String currentColumnName=null;
		String currentDbVersion=null;
		
		try{
			// rows are ordered by the start time of their version
			conn = DbUtil.connect(ApplicationParameters.getDbevolution());
			pStmt = conn.prepareStatement(sql);
			pStmt.setString(1, dbName);
			pStmt.setString(2, tableName);
			rs = pStmt.executeQuery();
			// The first row seeds the current schema and its column list. Each later row either
			// extends that list when the schema is unchanged, or closes it into the map under a
			// new DbVersion and starts a new list. An empty result yields an empty map.
			if(rs!=null && rs.next()){
				String tempDbVersion=rs.getString(1);
				String tempColumnName=rs.getString(2);
				dbColumn = new DbColumn();
				dbColumn.setCOLUMN_NAME(tempColumnName);
				dbColumns = new ArrayList<DbColumn>();
				dbColumns.add(dbColumn);
				
				while(rs.next()){
					currentDbVersion=(rs.getString(1));
					currentColumnName=rs.getString(2);
					if(currentDbVersion.equals(tempDbVersion)){
						dbColumn = new DbColumn();
						dbColumn.setCOLUMN_NAME(currentColumnName);
						dbColumns.add(dbColumn);
					}
					else{
						db=new DbVersion();
						db.setSchemaName(tempDbVersion);
						columnsInTable.put(db, dbColumns);
						tempDbVersion=currentDbVersion;
						dbColumn = new DbColumn();
						dbColumn.setCOLUMN_NAME(currentColumnName);
						dbColumns = new ArrayList<DbColumn>();
						dbColumns.add(dbColumn);
					}
				}
				// The group still open when the rows run out is stored here; without this step the
				// last schema would be dropped.
				db=new DbVersion();
				db.setSchemaName(tempDbVersion);
				columnsInTable.put(db, dbColumns);		
			}
		
			conn.close();
			return columnsInTable;
		}catch(SQLException sEx){
			sEx.printStackTrace();
			throw sEx;
		}
	}
	
	/**
	 * Search PRISM_COLUMNS of the base revision for the table, among the given ones, that has the partitioned column
	 * 
	 * @param tables
	 * @param columnPartitioned
	 * @return
	 * @throws SQLException
	 */
	public static String getTableNameFromColumnAndRevision(ArrayList<Table> tables,Column columnPartitioned) throws SQLException{
		Connection conn=null;
		PreparedStatement pStmt=null;
		ResultSet rs=null;
		String tableName=null;
		// Builds one placeholder per table, for example "(?,?,?)" for three tables. Because
		// countTables is 0, the loop adds size minus one further placeholders after the first one;
		// a list of one table gets "(?)".
		String tablesList="(";
		
		int countTables=0;
		if (tables.size() > 1) {
			tablesList+="?";
			for(int count=countTables+1;count<tables.size();count++){
				tablesList+=",";
				tablesList+="?";
			}
		}
		else
			tablesList+="?";
		tablesList+=")";
		String sql = "	SELECT	table_name"
				+ "		FROM	PRISM_COLUMNS"
				+ "		WHERE	table_schema = ? AND column_name = ? AND"
				+ "				table_name IN " + tablesList;
		try{
			conn = DbUtil.connect(ApplicationParameters.getDbevolution());
			pStmt = conn.prepareStatement(sql);
			// Parameters 1 and 2 are the base revision and the column name, so the table names
			// start at index 3, which is why each one is bound at count+3.
			pStmt.setString(1, ApplicationParameters.getBaseRevision());
			pStmt.setString(2, columnPartitioned.getColumnName());
			for(int count=0;count<tables.size();count++){
				pStmt.setString(count+3, tables.get(count).getName());
			}
			rs = pStmt.executeQuery();
			if(rs!=null && rs.next()){
				// Only the first matching row is used; with no match, null is returned.
				tableName=rs.getString(1);
			}
			conn.close();
			return tableName;
		}catch(SQLException sEx){
			sEx.printStackTrace();
			throw sEx;
		}
	}
	
	/**
	 * Check if column signature in tables is the same - name and type are equivalent
	 * Compare column name and column type ignoring case
	 * 
	 * @param table2
	 * @return 
	 */
	public boolean hasSameSignature(Table table2){
		// This table is wrapped by name only, with a null schema, so DbColumn.getColumnsFromTables
		// sees just the name for both sides.
		ArrayList<Table> tables1 = new ArrayList<Table>();
		tables1.add(new Table(null,this.getTABLE_NAME()));
		ArrayList<Table> tables2 = new ArrayList<Table>();
		tables2.add(table2);
		ArrayList<DbColumn> columnsTable1 = DbColumn.getColumnsFromTables(tables1);
		ArrayList<DbColumn> columnsTable2 = DbColumn.getColumnsFromTables(tables2);
		// Differing column counts end the check early, which also guarantees that the indexed loop
		// below never reads past either list.
		if (columnsTable1.size() != columnsTable2.size()) return false;
		
		// Columns are compared by position: the same names and types in a different order give
		// false, while a difference in letter case alone still gives true.
		for (int i = 0 ; i < columnsTable1.size() ; i++) {
			if (!columnsTable1.get(i).getCOLUMN_NAME().equalsIgnoreCase(columnsTable2.get(i).getCOLUMN_NAME()) || 
					!columnsTable1.get(i).getCOLUMN_TYPE().equalsIgnoreCase(columnsTable2.get(i).getCOLUMN_TYPE()))
				return false;
		}
		return true;
	}
	
	/**
	 * Only the name of table2 is carried over into the Table, so this overload compares the same
	 * signatures as the Table version does.
	 */
	public boolean hasSameSignature(DbTable table2){
		Table table = new Table();
		table.setName(table2.getTABLE_NAME());
		return hasSameSignature(table);
	}
	
	/**
	 * Compare two table structures by column count and column names
	 * 
	 * @param c1 list of columns of table1
	 * @param c2 list of columns of table2
	 * @return true if both the column count and the column name checks pass
	 * */
	public static boolean compareTableStructure(ArrayList<DbColumn> c1, ArrayList<DbColumn> c2) {
		// The count check runs first and returns false on its own, so compareColumnsName is
		// reached only for lists of equal size.
		if (!compareColumnsCount(c1, c2)) {
			return false;
		}
		
		if (!compareColumnsName(c1, c2)) {
			return false;
		}
		
		return true;
		
	}
	
	private static boolean compareColumnsCount(ArrayList<DbColumn> c1, ArrayList<DbColumn> c2) {
		if (c1.size() == c2.size()) {
			return true;
		}
		
		else return false;
	}
	
	private static boolean compareColumnsName(ArrayList<DbColumn> c1, ArrayList<DbColumn> c2) {

		if (DbColumn.compareColumnsName(c1, c2) == 0 && DbColumn.compareColumnsName(c2, c1) == 0){return false;}
		return true;
	}
	

	/**
	 * Returns a new list of DbTable objects with only TABLE_NAME set, one per table matching the
	 * major version, the minor version and the schema name. When nothing matches, the list is
	 * empty rather than null.
	 */
	public static List<DbTable> getTableByVersionNumber(int revision, int revisionMinor, String schemaName) throws SQLException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		Connection conn = null;
		HashMap<String,Object> params = new HashMap<String,Object>();
		// The ints are autoboxed into the map and unboxed again when bound below, so the keys used
		// here and the casts at binding time must stay in agreement.
		params.put("version", revision);
		params.put("versionMinor", revisionMinor);
		params.put("schemaName", schemaName);
		String sql = "	SELECT	table_name"
				+ "		FROM 	`TABLES` t"
				+ "		WHERE  	t.schema_version = ?"
				+ "		AND"
				+ "		t.schema_version_minor = ?"
				+ "		AND"
				+ "		t.table_schema = ?";
		ArrayList<DbTable> tables = null;
		DbTable table=null;
		try{
			conn = DbUtil.connect(ApplicationParameters.getDbevolution());
			ps = conn.prepareStatement(sql);
			ps.setInt(1, (Integer) params.get("version"));
			ps.setInt(2,(Integer) params.get("versionMinor"));
			ps.setString(3, (String) params.get("schemaName"));
			rs = ps.executeQuery();
			tables = new ArrayList<DbTable>();
			while(rs.next()){
				table=new DbTable();
				table.setTABLE_NAME(rs.getString(1));
				tables.add(table);
			}
		}catch(SQLException sEx){
			throw sEx;
		}finally{
			if(conn != null) conn.close();
			if(rs != null) rs.close();
			if(ps != null) ps.close();
			rs = null;
			ps = null;
		}
		
		return tables;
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

	public String getTABLE_TYPE() {
		return TABLE_TYPE;
	}

	public void setTABLE_TYPE(String table_type) {
		this.TABLE_TYPE = table_type;
	}

	public String getENGINE() {
		return ENGINE;
	}

	public void setENGINE(String engine) {
		this.ENGINE = engine;
	}

	public int getVERSION() {
		return VERSION;
	}

	public void setVERSION(int version) {
		this.VERSION = version;
	}

	public String getROW_FORMAT() {
		return ROW_FORMAT;
	}

	public void setROW_FORMAT(String row_format) {
		this.ROW_FORMAT = row_format;
	}

	public int getTABLE_ROWS() {
		return TABLE_ROWS;
	}

	public void setTABLE_ROWS(int table_rows) {
		this.TABLE_ROWS = table_rows;
	}

	public int getAVG_ROW_LENGTH() {
		return AVG_ROW_LENGTH;
	}

	public void setAVG_ROW_LENGTH(int avg_row_length) {
		this.AVG_ROW_LENGTH = avg_row_length;
	}

	public int getDATA_LENGTH() {
		return DATA_LENGTH;
	}

	public void setDATA_LENGTH(int data_length) {
		this.DATA_LENGTH = data_length;
	}

	public int getMAX_DATA_LENGTH() {
		return MAX_DATA_LENGTH;
	}

	public void setMAX_DATA_LENGTH(int max_data_length) {
		this.MAX_DATA_LENGTH = max_data_length;
	}

	public int getINDEX_LENGTH() {
		return INDEX_LENGTH;
	}

	public void setINDEX_LENGTH(int index_length) {
		this.INDEX_LENGTH = index_length;
	}

	public int getDATA_FREE() {
		return DATA_FREE;
	}

	public void setDATA_FREE(int data_free) {
		this.DATA_FREE = data_free;
	}

	public int getAUTO_INCREMENT() {
		return AUTO_INCREMENT;
	}

	public void setAUTO_INCREMENT(int auto_increment) {
		this.AUTO_INCREMENT = auto_increment;
	}

	public Date getCREATE_TIME() {
		return CREATE_TIME;
	}

	public void setCREATE_TIME(Date create_time) {
		this.CREATE_TIME = create_time;
	}

	public Date getUPDATE_TIME() {
		return UPDATE_TIME;
	}

	public void setUPDATE_TIME(Date update_time) {
		this.UPDATE_TIME = update_time;
	}

	public Date getCHECK_TIME() {
		return CHECK_TIME;
	}

	public void setCHECK_TIME(Date check_time) {
		this.CHECK_TIME = check_time;
	}

	public String getTABLE_COLLATION() {
		return TABLE_COLLATION;
	}

	public void setTABLE_COLLATION(String table_collation) {
		this.TABLE_COLLATION = table_collation;
	}

	public int getCHECKSUM() {
		return CHECKSUM;
	}

	public void setCHECKSUM(int checksum) {
		this.CHECKSUM = checksum;
	}

	public String getCREATE_OPTIONS() {
		return CREATE_OPTIONS;
	}

	public void setCREATE_OPTIONS(String create_options) {
		this.CREATE_OPTIONS = create_options;
	}

	public String getTABLE_COMMENT() {
		return TABLE_COMMENT;
	}

	public void setTABLE_COMMENT(String table_comment) {
		this.TABLE_COMMENT = table_comment;
	}
	
	

}
