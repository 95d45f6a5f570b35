/*
 * Opens JDBC connections to databases under the configured base URI with the MySQL driver and the
 * configured user and password; connect makes a new connection on each call, getConnection shares
 * one.
 */
package edu.ucla.cs.dbevolution.DbBackend;

import edu.ucla.cs.dbevolution.ApplicationParameters;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class DbUtil {
	private static Logger log = Logger.getLogger(DbUtil.class);
	private static Connection conn;
	/**
	 * The URL is the base URI with dbname appended; any SQLException is logged and ends the
	 * process with status -1, so callers receive an opened connection or nothing.
	 */
	public static Connection connect(String dbname) {
		Connection conn = null;
		try {
			createDriver();

			conn = DriverManager.getConnection(ApplicationParameters.getDbbaseuri()
					+ dbname, ApplicationParameters.getUser(), ApplicationParameters.getPass());
		} catch (SQLException ex) {
			log.fatal("SQLException: ", ex);
			log.fatal("SQLState: " + ex.getSQLState());
			log.fatal("VendorError: " + ex.getErrorCode());
			System.exit(-1);
		}
		return conn;
	}
	public static void createDriver() {
		// Create an instance of the Driver class
		try {
			Class.forName("com.mysql.jdbc.Driver").newInstance();
		} catch (Exception ex) {
			log.fatal(ex);
		}

	}
	
	/**
	 * Reconnects only when the shared connection is absent or closed, so dbname is used only then;
	 * other calls get the cached connection whatever name they pass.
	 */
	public static Connection getConnection(String dbname) throws SQLException{
		if(conn==null || conn.isClosed())
		{
			conn = connect(dbname);
		}
		return conn;
	}
}
