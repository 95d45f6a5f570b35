package edu.ucla.cs.db.prism.backend.service;

import edu.ucla.cs.db.prism.backend.schema.Schema;

/**
 * The schema field is never set here, so it starts out null.
 */
public class SchemaManager {
	
	// The connection manager
	DBManager dbm = null;
	
	// internal schema
	Schema schema = null;
	
	// db name, i.e., dbname
	String schemaname = null;
	
	/**
	 * 
	 * Constructor: takes the schema name from dbm
	 * 
	 * @param dbm
	 */
	public SchemaManager(DBManager dbm) {
		this.dbm = dbm;
		// dbm must be non-null. The name is read once, so later changes in dbm are not picked up.
		schemaname = dbm.getDbname();
	}

}
