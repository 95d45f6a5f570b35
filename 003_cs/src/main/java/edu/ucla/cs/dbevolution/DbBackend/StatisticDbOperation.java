package edu.ucla.cs.dbevolution.DbBackend;

import edu.ucla.cs.dbevolution.ApplicationParameters;
import edu.ucla.cs.statistics.StatisticValue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

/**
 * Used to execute queries in the DbEvolution database
 *
 */
public class StatisticDbOperation {

	/**
	 * The SQL must take exactly one parameter, a LIKE pattern. Column 1 of each row becomes X and
	 * column 2 becomes an int Y. An empty result gives an empty vector, never null.
	 */
	public static Vector<StatisticValue> GetStatCount(String schema, String sql) throws SQLException {
		Vector<StatisticValue> chartValue = new Vector<StatisticValue>();
		Connection conn = null;
		PreparedStatement pStmt = null;
		ResultSet rs = null;

		try {
			// connect to database
			conn = DbUtil.connect(ApplicationParameters.getDbevolution());

			/* Get the command */
			pStmt = conn.prepareStatement(sql);
			// The trailing "%" matches every schema whose name starts with the given one. For
			// example "wiki" matches "wiki_1" and "wiki_2".
			pStmt.setString(1, schema + "%");

			/* execute query */
			rs = pStmt.executeQuery();

			if (rs != null) {
				/* Collect  results */
				while (rs.next()) {
					StatisticValue statColCount = new StatisticValue();
					statColCount.setX(rs.getString(1));
					statColCount.setY(rs.getInt(2));
					chartValue.add(statColCount);
				}
				rs.close();
				rs = null;
			}

			// The connection is closed before the statement. On an SQLException the message is
			// printed, the exception is rethrown and any resource still open is closed.
			conn.close();
			conn = null;

			pStmt.close();
			pStmt = null;

		} catch (SQLException sEx) {
			System.out.println("An error is occured during executing statistic: " + sEx.getMessage());
			throw sEx;
		} finally {
			if (rs != null) try { rs.close(); } catch (SQLException ignored) { }
			if (pStmt != null) try { pStmt.close(); } catch (SQLException ignored) { }
			if (conn != null) try { conn.close(); } catch (SQLException ignored) { }
		}
		return chartValue;
	}
}
