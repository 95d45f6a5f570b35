package edu.ucla.cs.db.prism.gui.server;

import edu.ucla.cs.db.prism.backend.schema.SchemaHistoryLoader;
import edu.ucla.cs.db.prism.backend.util.db.DBUtil;

import java.sql.Connection;

/**
 * Names the log4j category under which the database mains and the server log their progress
 * (Logger.getLogger(DBLoader.class)), and gives the service's test call its answer.
 */
public class DBLoader {

	/**
	 * The oldest stored version of a schema, as text. The database is set by the system
	 * properties prism.dburl, prism.metadb, prism.schema, prism.user and prism.password
	 * (default: schema wikipedia of jdbc:mysql://127.0.0.1/prismdemo2, user evolution).
	 */
	public static String getFirstSchemaString() {
		Connection conn = DBUtil.connect(System.getProperty("prism.dburl", "jdbc:mysql://127.0.0.1/"),
				System.getProperty("prism.metadb", "prismdemo2"), System.getProperty("prism.user", "evolution"),
				System.getProperty("prism.password", "evolution"));
		// DBUtil.connect has already logged the failure and returned null.
		if (conn == null)
			return "no connection";
		return new SchemaHistoryLoader(conn, System.getProperty("prism.schema", "wikipedia"))
				.loadSchemaHistoryFromDB(true).getSchema(0).toString();
	}
}
