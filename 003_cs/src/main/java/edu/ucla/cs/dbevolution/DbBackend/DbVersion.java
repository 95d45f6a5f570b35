/*
 * Queries the evolution table, which has one row per stored version of a database schema with its
 * unique schema name, start and end times and download state. Most static methods filter by
 * ApplicationParameters.getDbbasename(), either exactly or as a prefix followed by %, and return
 * DbVersion objects with only the selected columns set, or statistic values for charts. Each
 * method opens a connection through DbUtil.connect and closes it after reading. Errors are printed
 * and then rethrown, swallowed with a default result, or end the process, depending on the method.
 */
package edu.ucla.cs.dbevolution.DbBackend;

import edu.ucla.cs.dbevolution.ApplicationParameters;
import edu.ucla.cs.statistics.MonthRevision;
import edu.ucla.cs.statistics.StatisticValue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * One evolution table row; the end-of-line comments show example column values.
 */
public class DbVersion {
	private String catalogName;//	null
	private String schemaUniqueName;//	db_wordpress_27_28
	private String schemaName;//	db_wordpresss
	private int majorOrdinalVersion;//	27
	private int minorOrdinalVersion;//	null
	private String svnVersion;//	1234
	private String comment;//	mit svn version
	private Date tStart;//	2011-11-12
	private Date tEnd;//	2011-11-13
	/**
	 * Filled only by getDownloadedDatabases, from the state column.
	 */
	private int state;//	1
	private String errorCode;//	203
	private String errorMsg;//	Timestamp in download not matched
	/**
	 * Returns every version whose schema name starts with the base name, oldest start first, with
	 * only schemaUniqueName set; the list is empty when nothing matches.
	 */
	public static Vector<DbVersion> getDbInstalled() throws SQLException {
		
		String sql = "	SELECT schema_unique_name " +
				"		FROM "+ApplicationParameters.getEvolutionTable()+" " +
				"		WHERE schema_name like ? " +
				"		ORDER BY tstart";
		Vector<DbVersion> dbs = new Vector<DbVersion>();
		DbVersion db = null;
		
		Connection conn = null;
		PreparedStatement pStmt = null;
		ResultSet rs = null;
		try{
			conn = DbUtil.connect(ApplicationParameters.getDbevolution());
			pStmt = conn.prepareStatement(sql);												
			pStmt.setString(1,ApplicationParameters.getDbbasename()+"%");
			rs = pStmt.executeQuery();
			if(rs!=null){
				while (rs.next()){
					db = new DbVersion();
					db.setSchemaUniqueName(rs.getString(1));
					dbs.add(db);
				}
				rs.close();
			}
			conn.close();
		}catch (SQLException sEx){
			System.out.println("An error occured during retrieving the databases installed from the evolution database: "+sEx.getMessage());
			throw sEx;
		}
		return dbs;
	}
	/**
	 * Returns the largest number of days between start and end among versions whose unique name
	 * starts with the base name, leaving out any version whose end equals the latest end. Example:
	 * lifetimes 3, 10 and 5, where the 5-day version ends last, give 10.
	 */
	public static int getMaxRevisionLifetime(){
		String sql = "	SELECT MAX(date_diff) " +
				"		FROM (" +
				"				SELECT schema_unique_name, DATEDIFF(tend,tstart) AS date_diff " +
				"				FROM "+ApplicationParameters.getEvolutionTable()+" " +
				"				WHERE 	schema_unique_name like ? AND " +
				"						tend < (" +
				"								SELECT MAX(tend) " +
				"								FROM "+ApplicationParameters.getEvolutionTable()+" " +
				"								WHERE schema_unique_name like ?)" +
				"				ORDER BY tstart) AS x";
		
		PreparedStatement pStmt = null;
		Connection conn = null;
		ResultSet rs = null;
		int lifetime = 0;
		try {
			conn = DbUtil.connect(ApplicationParameters.getDbevolution());
			pStmt = conn.prepareStatement(sql);
			pStmt.setString(1, ApplicationParameters.getDbbasename()+"%");
			pStmt.setString(2, ApplicationParameters.getDbbasename()+"%");
			rs = pStmt.executeQuery();
			// MAX over no rows yields SQL NULL, which getInt reads as 0; 0 is also returned when
			// the query fails, since the error is only printed.
			if (rs!=null && rs.next()){
				
					lifetime = rs.getInt(1);
			}
			conn.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return lifetime;
	}
	/**
	 * The base name is bound without a wildcard, so LIKE here matches the schema name itself
	 * rather than a prefix.
	 */
	public static DbVersion getDatabaseFirstRelease() throws SQLException {
		String sql=	"	SELECT DATE(tstart) " +
		"		FROM "+ApplicationParameters.getEvolutionTable()+" " +
		"		WHERE schema_name LIKE ? AND tstart = (" +
		"												SELECT MIN(tstart) " +
		"												FROM "+ApplicationParameters.getEvolutionTable()+" " +
		"										WHERE schema_name LIKE ? )";
		
		DbVersion db = null;
		Connection conn = null;
		PreparedStatement pStmt = null;
		ResultSet rs = null;
		try{
			conn = DbUtil.connect(ApplicationParameters.getDbevolution());
			pStmt = conn.prepareStatement(sql);												
			pStmt.setString(1,ApplicationParameters.getDbbasename());
			pStmt.setString(2,ApplicationParameters.getDbbasename());
			rs = pStmt.executeQuery();
			// Only the first row is read; the returned object carries only tStart, the date part
			// of the earliest start, or is null when no version matches.
			if(rs!=null && rs.next()){
					db = new DbVersion();
					db.setTStart(rs.getDate(1));
			}
			conn.close();
		}catch (SQLException sEx){
			System.out.println("An error occured during retrieving the databases installed from the evolution database:");
			System.out.println(sEx.getMessage());
			throw sEx;
		}
		return db;
	}
	/**
	 * Lists every version whose schema_name equals the base name, with unique name, svn version
	 * and state set; a failing query ends the process with status 1.
	 */
	public static List<DbVersion> getDownloadedDatabases(){
		PreparedStatement pStmt = null;
		Connection conn = null;
		String sqlGetSchemas = "SELECT schema_unique_name,svn_version, state "+
							"				FROM "+ApplicationParameters.getEvolutionTable()+" " +
							"				WHERE schema_name = ?";

		ResultSet rs = null;
		DbVersion db = null;
		List<DbVersion> dbs =  new ArrayList<DbVersion>();

		try {
			conn = DbUtil.connect(ApplicationParameters.getDbevolution());
			pStmt = conn.prepareStatement(sqlGetSchemas);
			pStmt.setString(1, ApplicationParameters.getDbbasename());
			rs = pStmt.executeQuery();
			while (rs.next()) {
				db = new DbVersion();
				db.setSchemaUniqueName(rs.getString(1));
				db.setSvnVersion(rs.getString(2));
				db.setState(rs.getInt(3));
				dbs.add(db);
			}
			conn.close();
		} catch (SQLException e) {
			System.out.println("An error occurred during rteading the evolution table: "+e.getMessage());
			e.printStackTrace();
			System.exit(1);
		}
		return dbs;
	}
	
	/**
	 * Finds the version whose start equals the earliest ("min", any case) or otherwise the latest
	 * start among versions of tableSchema whose TABLES entries include tableName.
	 */
	public static DbVersion getSchemaByDate(String tableSchema, String tableName, String date) throws SQLException{
		String sql="	SELECT schema_unique_name " +
		"		FROM "+ApplicationParameters.getEvolutionTable()+" " +
		"		WHERE schema_name = ? and tstart = ";
		Connection conn = null;
		PreparedStatement pStmt = null;
		ResultSet rs = null;
		DbVersion db = null;
		if (date.equalsIgnoreCase("min")){
			sql+="(	SELECT MIN(tstart) " +
					"	FROM "+ApplicationParameters.getEvolutionTable()+" d, "+ApplicationParameters.getHeaderEvolutionTables()+"TABLES t " +
					"	WHERE d.schema_unique_name = t.table_schema and schema_name=? and t.table_name = ?)";
		}else {
			sql+="(	SELECT MAX(tstart) " +
					"	FROM "+ApplicationParameters.getEvolutionTable()+" d, "+ApplicationParameters.getHeaderEvolutionTables()+"TABLES t " +
					"	WHERE d.schema_unique_name = t.table_schema and schema_name=? and t.table_name = ?)";
		}
		try{
			conn = DbUtil.connect(ApplicationParameters.getDbevolution());
			pStmt = conn.prepareStatement(sql);
			// Parameters one and two are both the schema name, for the outer query and the
			// subquery; the third is the table name.
			pStmt.setString(1,tableSchema);															
			pStmt.setString(2,tableSchema);
			pStmt.setString(3, tableName);
			rs = pStmt.executeQuery();
			if(rs!=null){
				// The result of next() is not checked; when no version matches, reading the column
				// raises an SQLException, which the catch prints and rethrows.
				rs.next();					
				db = new DbVersion();
				db.setSchemaUniqueName(rs.getString(1));
			}
			conn.close();
		}catch (SQLException sEx){
			System.out.println("An error is occured during executing statistic: "+sEx.getMessage());
			throw sEx;
		}
		return db;
	}

	/**
	 * Like getDatabaseFirstRelease but for the latest start; tEnd receives the date of that start
	 * and schemaUniqueName its unique name, or null is returned when nothing matches.
	 */
	public static DbVersion getDatabaseLastRelease() throws SQLException {
		String sql=	"	SELECT schema_unique_name, DATE(tstart) " +
		"		FROM "+ApplicationParameters.getEvolutionTable()+" " +
		"		WHERE schema_name LIKE ? AND tstart = (" +
		"												SELECT MAX(tstart) " +
		"												FROM "+ApplicationParameters.getEvolutionTable()+" " +
		"										WHERE schema_name LIKE ? )";
		
		DbVersion db = null;
		Connection conn = null;
		PreparedStatement pStmt = null;
		ResultSet rs = null;
		try{
			conn = DbUtil.connect(ApplicationParameters.getDbevolution());
			pStmt = conn.prepareStatement(sql);												
			pStmt.setString(1,ApplicationParameters.getDbbasename());
			pStmt.setString(2,ApplicationParameters.getDbbasename());
			rs = pStmt.executeQuery();
			if(rs!=null && rs.next()){
					db = new DbVersion();
					db.setSchemaUniqueName(rs.getString(1));
					db.setTEnd(rs.getDate(2));
			}
			conn.close();
		}catch (SQLException sEx){
			System.out.println("An error occured during retrieving the databases installed from the evolution database:");
			System.out.println(sEx.getMessage());
			throw sEx;
		}
		return db;
	}
	
	/**
	 * Builds one chart point per version, in start order: x is the unique schema name and y the
	 * days from start to end, so a version ending two days after it starts gets y = 2. Versions
	 * whose end equals the latest end are left out, as in getMaxRevisionLifetime.
	 */
	public static Vector<StatisticValue> getRevisionLifetime() throws SQLException{
		Vector<StatisticValue> chartValue = new Vector<StatisticValue>();
		Connection conn= null;
		PreparedStatement pStmt = null;
		ResultSet rs = null;
		
		String sql=	"	SELECT schema_unique_name, DATEDIFF(tend,tstart) " +
								"		FROM "+ApplicationParameters.getEvolutionTable()+" " +
								"		WHERE schema_unique_name like ? AND tend < (" +
								"													SELECT MAX(tend) " +
								"													FROM "+ApplicationParameters.getEvolutionTable()+" " +
								"													WHERE schema_unique_name like ?) " +
								"		ORDER BY tstart";
			
	

		try{
			conn = DbUtil.connect(ApplicationParameters.getDbevolution());
			pStmt = conn.prepareStatement(sql);												
			pStmt.setString(1,ApplicationParameters.getDbbasename()+"%");
			pStmt.setString(2,ApplicationParameters.getDbbasename()+"%");
			rs = pStmt.executeQuery();
			if(rs!=null){
				while (rs.next()){
					StatisticValue statColCount = new StatisticValue();
					statColCount.setX(rs.getString(1));
					statColCount.setY(rs.getInt(2));

					chartValue.add(statColCount);
				}
				rs.close();
				rs = null;
			}
			conn.close();
			conn = null;
			pStmt.close();
			pStmt = null;
		}catch (SQLException sEx){
			System.out.println("An error is occured during executing statistic: "+sEx.getMessage());
			throw sEx;
		}
		
		return chartValue;
	}
	
	/**
	 * Runs caller-supplied SQL that must have exactly one parameter, bound to schema followed by
	 * %, and must return year, month and revision count as its first three columns.
	 */
	public static Vector<MonthRevision> getMonthRevisions(String schema, String sql) throws SQLException{
		Vector<MonthRevision> chartValue = new Vector<MonthRevision>();
		Connection conn= null;
		PreparedStatement pStmt = null;
		ResultSet rs = null;
		

		try{
			conn = DbUtil.connect(ApplicationParameters.getDbevolution());
			pStmt = conn.prepareStatement(sql);												
			pStmt.setString(1,schema+"%");
			rs = pStmt.executeQuery();
			
			if(rs!=null){
				while (rs.next()){
					MonthRevision month = new MonthRevision();
					// Column 2 is the month and column 1 the year, so the select order of the
					// caller's SQL decides which is which.
					month.setMonth(rs.getString(2));
					month.setYear(rs.getString(1));
					month.setRevisions(rs.getInt(3));
					chartValue.add(month);

				}
				rs.close();
				rs = null;
			}
			conn.close();
			conn = null;
			pStmt.close();
			pStmt = null;
		}catch (SQLException sEx){
			System.out.println("An error is occured during executing statistic: "+sEx.getMessage());
			throw sEx;
		}
		
		return chartValue;
	}
	
	public String getCatalogName() {
		return catalogName;
	}
	public void setCatalogName(String catalogName) {
		this.catalogName = catalogName;
	}
	public String getSchemaUniqueName() {
		return schemaUniqueName;
	}
	public void setSchemaUniqueName(String schemaUniqueName) {
		this.schemaUniqueName = schemaUniqueName;
	}
	public String getSchemaName() {
		return schemaName;
	}
	public void setSchemaName(String schemaName) {
		this.schemaName = schemaName;
	}
	public int getMajorOrdinalVersion() {
		return majorOrdinalVersion;
	}
	public void setMajorOrdinalVersion(int majorOrdinalVersion) {
		this.majorOrdinalVersion = majorOrdinalVersion;
	}
	public int getMinorOrdinalVersion() {
		return minorOrdinalVersion;
	}
	public void setMinorOrdinalVersion(int minorOrdinalVersion) {
		this.minorOrdinalVersion = minorOrdinalVersion;
	}
	public String getSvnVersion() {
		return svnVersion;
	}
	public void setSvnVersion(String svnVersion) {
		this.svnVersion = svnVersion;
	}
	public String getComment() {
		return comment;
	}
	public void setComment(String comment) {
		this.comment = comment;
	}
	
	public int getState() {
		return state;
	}
	public void setState(int state) {
		this.state = state;
	}
	public String getErrorCode() {
		return errorCode;
	}
	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}
	public String getErrorMsg() {
		return errorMsg;
	}
	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}
	
	public Date getTStart() {
		return tStart;
	}
	public void setTStart(Date start) {
		tStart = start;
	}
	public Date getTEnd() {
		return tEnd;
	}
	public void setTEnd(Date end) {
		tEnd = end;
	}
}
