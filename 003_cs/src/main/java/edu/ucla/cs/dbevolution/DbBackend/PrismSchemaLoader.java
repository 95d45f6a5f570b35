/*
 * Builds an in-memory Schema from the evolution database. The schemata record supplies the version
 * pair and the schema metadata. Every table recorded for that version pair and the given
 * schemaName then becomes a Table, filled with its column names and types in the order they are
 * returned. An SQLException is logged as fatal and the process exits with status -1, so an SQL
 * failure never yields a partially loaded schema.
 */
package edu.ucla.cs.dbevolution.DbBackend;

import edu.ucla.cs.db.prism.backend.schema.Schema;
import edu.ucla.cs.db.prism.backend.schema.Table;
import edu.ucla.cs.dbevolution.ApplicationParameters;

import java.sql.SQLException;
import java.util.List;

import org.apache.log4j.Logger;

public class PrismSchemaLoader {
	 private static Logger logger = Logger
				.getLogger(PrismSchemaLoader.class);
	
	boolean debug=false;
	
	public static Schema loadSchemaFromDB(boolean forward, String schemaName){
		
		Schema schema=null;
		DbSchemata schemata = null;
		int schemaVersion;
		int schemaVersionMinor;

		try {
			schemata = DbSchemata.loadSchemataFromDb(true);
			schemaVersion = schemata.getSchema_version();
			schemaVersionMinor = schemata.getSchema_version_minor();
			
			schema = new Schema(schemata.getSchema_version(),
					schemata.getSchema_version_minor(),
					ApplicationParameters.getDbbasename(), 
					schemata.getDEFAULT_CHARACTER_SET_NAME(), 
					schemata.getDEFAULT_COLLATION_NAME(),
					schemata.getSQL_PATH(),
					schemata.getComment(),
					schemata.getREVISION_NUMBER(),
					schemata.getTIMESTAMP(),
					null);
			
			schema.setSchemaName(schemaName);
			
			// Tables, and their columns below, are filtered by the same major and minor version
			// read from schemata, so the loaded schema describes one version only.
			List<DbTable> tables = DbTable.getTableByVersionNumber(schemaVersion, schemaVersionMinor,schemaName);
			
			String tableName=null;
			
			for (DbTable table : tables) {
				//TABLE_NAME
				tableName = table.getTABLE_NAME();
				
				List<DbColumn> columns = DbColumn.getColumnByTableAndVersionNumber(schemaVersion, schemaVersionMinor, schemaName, tableName);
				Table tt = new Table(tableName);
				String columnName= null;
				String columnType= null;
				
				//COLUMN_NAME + COLUMN_TYPE
				for (DbColumn column : columns) {
					columnName= column.getCOLUMN_NAME();
					columnType= column.getCOLUMN_TYPE();
					
					tt.addColumn(columnName, columnType);
				}
				schema.addTable(tt);
			}
		} catch (SQLException e) {
			logger.fatal(e);
			System.exit(-1);
		}
		return schema;
		
	}
	
}
