/*
 * Creates on the configured MySQL server every database named in the dbname column of the database
 * table in the wikimediaevolution schema. CreateDb checks the settings from ApplicationParameters,
 * connects to that schema, reads the names into a list, then issues a CREATE for each one.
 */
package edu.ucla.cs.dbevolution;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class ScriptOperation {
		
	/**
	 * Returns false if any required parameter is null or an SQL error stops the listing or creation
	 * of the databases, true otherwise.
	 */
	public boolean CreateDb(){
		
		// Names are appended without quoting, and IF NOT EXISTS lets a rerun pass over databases
		// that already exist.
		String createStm = "CREATE DATABASE IF NOT EXISTS ";
		ResultSet rs=null;
		List<String> databases=new ArrayList<String>();
		System.out.println("CHECKING CONFIGURATION");
		if (ApplicationParameters.getMysqlhost() == null){
			System.out.println("mysqlhost must be set to continue");
			return false;
		}
		if (ApplicationParameters.getUser() == null){
			System.out.println("username must be set to continue");
			return false;
		}
		if (ApplicationParameters.getPass() == null){
			System.out.println("password must be set to continue");
			return false;
		}
		if (ApplicationParameters.getDbbasename() == null){
			System.out.println("dbbasename must be set to continue");
			return false;
		}
		Connection conn=connect(ApplicationParameters.getDbbaseuri(),"wikimediaevolution",ApplicationParameters.getUser(),ApplicationParameters.getPass());
		if (conn == null){
			return false;
		}
		Statement st=null;
		try {
			st = conn.createStatement();
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
		try {
			// All names are read and the statement is closed before any CREATE runs, so the result
			// set is used up before new statements are made.
			rs = st.executeQuery("SELECT dbname FROM database");
			while (rs.next()){			
				databases.add(rs.getString(1));
			}
			st.close();
			for (int i=0;i<databases.size();i++){
				st = conn.createStatement();
				st.execute(createStm+databases.get(i));
			}

		} catch (SQLException e) {
			// An error on one CREATE stops the loop, and databases created before it stay in
			// place.
			return false;
		}
		
		return true;
		
		
	}
	/**
	 * On failure, prints the error's message, SQL state and vendor code and returns null, which
	 * CreateDb turns into false.
	 */
	private static Connection connect(String dbbaseurl, String dbname, String user,String pass){
		Connection conn=null;
		try {
            conn = DriverManager.getConnection(dbbaseurl+dbname,user,pass);
        } catch (SQLException ex) {
            // handle any errors
            System.out.println("SQLException: " + ex.getMessage());
            System.out.println("SQLState: " + ex.getSQLState());
            System.out.println("VendorError: " + ex.getErrorCode());
        }
        return conn;
	}
	

}
