/*
 * Reads the active query pattern texts stored for one schema and target version from the
 * QUERY_PATTERN table of the given meta database.
 */
package edu.ucla.cs.db.prism.backend;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

public class QueryLoader {
	Connection conn = null;
	String schemaName = null;
	String metaDB = null;
	
	public QueryLoader(Connection conn, String schemaName, String metaDB) {
		this.conn = conn;
		this.schemaName = schemaName;
		this.metaDB = metaDB;
	}

	public String[] loadQueryTemplatesFromDB(int targetVersion) {
		// metaDB and targetVersion are written into the SQL text; only schemaName is bound as a
		// parameter.
		String schemataQuery = 
				"SELECT pattern_text FROM " + metaDB +
				".QUERY_PATTERN q WHERE q.target_version = " + targetVersion + " AND q.schema_name = ? AND active<>0";
		Vector<String> queries = new Vector<String>();
		try {
			PreparedStatement ps = conn.prepareStatement(schemataQuery);
			ps.setString(1, schemaName);
			ResultSet rs = ps.executeQuery();
			while(rs.next()) {
				queries.add(rs.getString("pattern_text"));
			}
		} catch (SQLException e) {
			// On an SQLException the trace is printed and the rows read so far are returned, which
			// may be an empty array.
			e.printStackTrace();
		}
		String [] ret = new String[queries.size()];
		for(int i = 0; i < ret.length; i++) {
			ret[i] = queries.elementAt(i);
		}
		System.out.println("QUERY LOADED: "+ ret.length);
		return ret;
	}
	
}
