/*
 * Writes a SchemaHistory into three catalog tables, SCHEMATA, TABLES and COLUMNS, keyed by major
 * and minor version, and reads it back into Schema and Table objects. Storing gathers every
 * version into one multi-row INSERT per catalog table; loading runs one query for the versions of
 * schemaName, one per version for its tables and one per table for its columns. Both paths use the
 * Connection given to the constructor, which this class never closes, and SQL errors are printed
 * rather than thrown.
 */
package edu.ucla.cs.db.prism.backend.schema;

import edu.ucla.cs.db.prism.backend.util.Log4JHelper;
import edu.ucla.cs.db.prism.backend.util.db.DBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class SchemaHistoryLoader 
{
	static Logger logger = Logger.getLogger(SchemaHistoryLoader.class);
	/**
	 * Gates the print helper; nothing in this class sets it, so the trace output stays off.
	 */
	boolean debug = false;
	
	protected Connection conn = null;
	/**
	 * Written as TABLE_SCHEMA on every TABLES and COLUMNS row and used as the filter in every load
	 * query.
	 */
	protected String schemaName = null;


	public SchemaHistoryLoader(Connection conn, String schemaName )
	{
		this.conn = conn;
		this.schemaName=schemaName;
		
		Log4JHelper.log4JSetup(logger);

	}
	
	/**
	 * Builds one multi-row INSERT per table, with every value bound as a string. SCHEMATA rows use
	 * each schema's own name, while TABLES and COLUMNS rows use this loader's schemaName. It
	 * returns false when an insert fails (a count of -1).
	 */
	public boolean storeSchemaHistoryToDB(SchemaHistory schemaHistory) 
	{
		String schemataQuery = "INSERT INTO SCHEMATA(schema_version, schema_version_minor, SCHEMA_NAME, DEFAULT_CHARACTER_SET_NAME, DEFAULT_COLLATION_NAME,SQL_PATH,comment,REVISION_NUMBER, TIMESTAMP) VALUES ";
		String tablesQuery = "INSERT INTO TABLES(schema_version, schema_version_minor, TABLE_SCHEMA, TABLE_NAME) VALUES ";
		String columnsQuery = "INSERT INTO COLUMNS(schema_version, schema_version_minor, TABLE_SCHEMA, TABLE_NAME, COLUMN_NAME, COLUMN_TYPE) VALUES ";
		List<String> schemataParams = new ArrayList<String>();
		List<String> tablesParams = new ArrayList<String>();
		List<String> columnsParams = new ArrayList<String>();
		
		// For two versions with three tables of four columns each, the statements carry 2 SCHEMATA
		// rows (18 values), 6 TABLES rows (24 values) and 24 COLUMNS rows (144 values).
		for (Schema schema : schemaHistory.schemas){
			
			System.out.println(schema.versionID + " " + schema.minorVersionID);
			
			int Major = schema.versionID;
			int Minor = schema.minorVersionID;
			
			// Each placeholder group must match the nine values added below, in column order,
			// because executeUpdate binds the list position by position.
			schemataQuery+="(?,?,?,?,?,?,?,?,?),";
			schemataParams.add(String.valueOf(Major));
			schemataParams.add(String.valueOf(Minor));
			schemataParams.add(String.valueOf(schema.getSchemaName()));
			schemataParams.add(String.valueOf(schema.DEFAULT_CHARACTER_SET_NAME));
			schemataParams.add(String.valueOf(schema.DEFAULT_COLLATION_NAME));
			schemataParams.add(String.valueOf(schema.SQL_PATH));
			schemataParams.add(String.valueOf(schema.comment));
			schemataParams.add(String.valueOf(schema.REVISION_NUMBER));
			schemataParams.add(String.valueOf(schema.tstart));
			
			for(Table table : schema.getTables())
			{
				
				tablesQuery+="(?,?,?,?),";
				tablesParams.add(String.valueOf(Major));
				tablesParams.add(String.valueOf(Minor));
				tablesParams.add(String.valueOf(schemaName));
				tablesParams.add(String.valueOf(table.getTableName()));
				
				Iterator<String> columnIt = table.getColumns().iterator();
				// Types are read in step with column names, so each table's type list is expected
				// to be at least as long as its column list.
				Iterator<String> typeIt = table.getColTypes().iterator();
				
				while(columnIt.hasNext())
				{
					String column = columnIt.next();
					String type = typeIt.next();
					
					columnsQuery+="(?,?,?,?,?,?),";
					columnsParams.add(String.valueOf(Major));
					columnsParams.add(String.valueOf(Minor));
					columnsParams.add(String.valueOf(schemaName));
					columnsParams.add(String.valueOf(table.getTableName()));
					columnsParams.add(String.valueOf(column));
					columnsParams.add(String.valueOf(type));
				}
			}
			
		}
		
		// Drops the trailing comma after the last row group. With no rows it instead drops the
		// space after VALUES, leaving a statement the database rejects, so executeUpdate yields -1
		// and the method returns false.
		columnsQuery=columnsQuery.substring(0, columnsQuery.length() - 1);
		columnsQuery+=";";
		
		tablesQuery=tablesQuery.substring(0, tablesQuery.length() - 1);
		tablesQuery+=";";
		
		schemataQuery=schemataQuery.substring(0, schemataQuery.length() - 1);
		schemataQuery+=";";
		
		// The three inserts run one after another with no rollback here, so a failure in a later
		// one leaves the earlier rows stored.
		int schemaAff = executeUpdate(schemataQuery, schemataParams);
		
		int tableAff = executeUpdate(tablesQuery, tablesParams);
		
		int columnAff = executeUpdate(columnsQuery, columnsParams);
		
		logger.info("STORED IN DB "+schemaAff+" schemas, "+tableAff+" tables, "+columnAff+" columns");
		return schemaAff >= 0 && tableAff >= 0 && columnAff >= 0;		
		
	}

	
	public SchemaHistory loadSchemaHistoryFromDB() 
	{
		return loadSchemaHistoryFromDB(true);
	}
	/**
	 * forward picks ascending or descending version order, which is also the order entries are
	 * added to the result, so getMostRecent on a backward load gives the oldest version.
	 */
	public SchemaHistory loadSchemaHistoryFromDB(boolean forward) 
	{
		SchemaHistory sh = new SchemaHistory();
		String schemaListSQL =	"SELECT sc.schema_version,sc.schema_version_minor, sc.DEFAULT_CHARACTER_SET_NAME, sc.DEFAULT_COLLATION_NAME,sc.SQL_PATH, sc.comment, sc.REVISION_NUMBER, sc.TIMESTAMP FROM SCHEMATA sc WHERE sc.schema_name = ? ";
		if(forward)
			schemaListSQL += "ORDER BY schema_version, schema_version_minor;";
		else
			schemaListSQL += "ORDER BY schema_version DESC, schema_version_minor DESC;";
		

		String schemaVersion=null;
		String schemaVersionMinor=null;
		Schema schema=null;
		try {
			PreparedStatement schemaListStmt = conn.prepareStatement(schemaListSQL);
			schemaListStmt.setString(1, schemaName);
			ResultSet schemaList = schemaListStmt.executeQuery();
			
			while (schemaList.next()) // iterates over all schema versions, in forward or backward order
			{
				// Kept as strings because the table and column queries bind them with setString.
				schemaVersion = schemaList.getString("schema_version");
				schemaVersionMinor = schemaList.getString("schema_version_minor");
				
				// Every loaded schema takes this loader's schemaName rather than a name read from
				// the row.
				schema = new Schema(schemaList.getInt("schema_version"), schemaList.getInt("schema_version_minor"), schemaName, schemaList.getString("DEFAULT_CHARACTER_SET_NAME"), schemaList.getString("DEFAULT_COLLATION_NAME"),
									schemaList.getString("SQL_PATH"), schemaList.getString("comment"), schemaList.getString("REVISION_NUMBER"), schemaList.getTimestamp("TIMESTAMP"), null);
		
				schema.setSchemaName(schemaName);
				
				String tableListSQL  = "SELECT table_name  FROM TABLES t WHERE  t.schema_version = ? AND "
										+ "t.schema_version_minor = ? AND "
										 + "t.table_schema = ?;";
				
				PreparedStatement tableListStmt = conn.prepareStatement(tableListSQL);
				tableListStmt.setString(1, schemaVersion);
				tableListStmt.setString(2, schemaVersionMinor);
				tableListStmt.setString(3, schemaName);
				ResultSet tableList = tableListStmt.executeQuery();
				String tableName = null, columnQuery=null;
				while (tableList.next()) 
				{	
					tableName = tableList.getString("table_name");
					
					print("\n" + schemaName+" "+schemaVersion+"  "+tableName+"(");
					
					columnQuery = "SELECT  c.column_name, c.COLUMN_TYPE FROM COLUMNS c WHERE  c.schema_version = ? AND "
										+"c.schema_version_minor = ? AND "
										+"c.table_schema = ? AND "
										+"c.table_name = ?;";
					
					
					PreparedStatement columnListStmt = conn.prepareStatement(columnQuery);
					columnListStmt.setString(1, schemaVersion);
					columnListStmt.setString(2, schemaVersionMinor);
					columnListStmt.setString(3, schemaName);
					columnListStmt.setString(4, tableName);
					ResultSet columnList = columnListStmt.executeQuery();
					
					Table tt = new Table(tableName);
					
					String columnName = null, columnType=null;
					
					while(columnList.next())
					{
						columnName = columnList.getString("column_name");
						columnType = columnList.getString("COLUMN_TYPE");
						print(columnName+",");
						
						tt.addColumn(columnName, columnType);
					}
					print(")");
					columnList.close();
					columnListStmt.close();
				
					schema.addTable(tt);
				}
				
				tableList.close();
				tableListStmt.close();
				sh.addSchema(schema);
			}
			schemaList.close();
			schemaListStmt.close();
			
		} catch (SQLException e) 
		{
			// Any SQL failure is printed and the history built so far is returned, possibly empty
			// or missing later versions.
			e.printStackTrace();
		}
		
		return sh;
	}
	
	/**
	 * Prints without a newline; line breaks come only from the strings passed in.
	 */
	private void print(String s)
	{
		if(debug)
			System.out.print(s);
	}

	/**
	 * Binds every value as a string starting at index 1 and returns the driver's affected-row
	 * count, or -1 after printing a failure; the statement is closed in every case.
	 */
	private int executeUpdate(String sql, List<String> params)
	{
		PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement(sql);
			for (int i = 0; i < params.size(); i++)
				stmt.setString(i + 1, params.get(i));
			return stmt.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
			return -1;
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}


	
}
