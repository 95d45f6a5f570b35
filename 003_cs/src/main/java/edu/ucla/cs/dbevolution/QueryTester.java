/*
 * Runs a list of queries against one named database and records, for each query, whether it
 * executed without an SQLException, using one connection and one statement that are closed at the
 * end.
 */
package edu.ucla.cs.dbevolution;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

public class QueryTester {

	private int[] testOnVersion(String db, Vector<Query> q) {
		// Slot i holds 1 if query i ran and 0 if it threw, so the array lines up with the vector;
		// an empty vector gives an empty array.
		int[] result=new int[q.size()];
		
		Connection conn1=connect(ApplicationParameters.getDbbaseuri(),db,ApplicationParameters.getUser(),ApplicationParameters.getPass());
		Statement st=null;
				try {
					st = conn1.createStatement();
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
		for(int i=0;i<q.size();i++){
			try{
				st.execute(q.elementAt(i).getQuerytext());
				result[i]=1;
			} catch (SQLException m){
				result[i]=0;
			}
		}
		try {
			st.close();
			conn1.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * The base URL and database name are joined with no separator, so any separator must already
	 * end the base URL.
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
