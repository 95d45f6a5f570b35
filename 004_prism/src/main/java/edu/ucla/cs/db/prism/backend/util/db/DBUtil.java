package edu.ucla.cs.db.prism.backend.util.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Opens connections to the databases of a MySQL server, e.g. dburl "jdbc:mysql://127.0.0.1/" and
 * dbname "prismdemo2".
 */
public class DBUtil {
	private static Logger log = Logger.getLogger(DBUtil.class);

	/**
	 * Opens a new connection to dburl + dbname; the caller must close it. On an SQLException the
	 * error is logged and null is returned.
	 */
	public static Connection connect(String dburl, String dbname, String user, String password) {
		try {
			return DriverManager.getConnection(dburl + dbname, user, password);
		} catch (SQLException ex) {
			log.fatal("SQLException: ", ex);
			log.fatal("SQLState: " + ex.getSQLState());
			log.fatal("VendorError: " + ex.getErrorCode());
			// Callers must check for null before using the connection.
			return null;
		}
	}
}
