/*
 * Reads table-level facts about the tracked schema's history from the evolution database: the
 * table count of the earliest and of the latest version, the distinct table names, and the largest
 * number of versions any one table appears in. Most methods open a fresh JDBC connection through
 * DbUtil, bind one LIKE pattern, read the result and close everything in finally. The pattern
 * comes from ApplicationParameters.getDatabaseQueryLikeName(), except in getTables, where the
 * caller passes it. Two methods instead run named iBATIS statements through a new SqlMapClient
 * from SqlMapDAOManager.
 */
package edu.ucla.cs.dbevolution.persistence.sqlDAO;

import edu.ucla.cs.dbevolution.ApplicationParameters;
import edu.ucla.cs.dbevolution.DbBackend.DbColumn;
import edu.ucla.cs.dbevolution.DbBackend.DbTable;
import edu.ucla.cs.dbevolution.DbBackend.DbTableExtended;
import edu.ucla.cs.dbevolution.DbBackend.DbUtil;
import edu.ucla.cs.dbevolution.DbBackend.DbVersion;
import edu.ucla.cs.dbevolution.DbBackend.TablesLifetime;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class DbTableDAO {

	/**
	 * Counts the table rows of the earliest version. The subquery finds the smallest tstart among
	 * versions whose schema_unique_name matches the configured LIKE pattern, and the join counts
	 * PRISM_TABLES rows of every version starting at that tstart. The loop keeps the last row
	 * read, and count(*) without GROUP BY yields exactly one.
	 */
	public static int getDatabaseInitialSize() throws SQLException {
		Integer size = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		Connection conn = null;

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("SCHEMA_NAME", ApplicationParameters.getDatabaseQueryLikeName());

		String sql="\tSELECT count( * )"+
		"\t\tFROM PRISM_VERSIONS v, PRISM_TABLES t"+
		"\t\tWHERE tstart = ("+
				"\t\t\t\t\t\tSELECT min( tstart )"+
				"\t\t\t\t\t\tFROM PRISM_VERSIONS"+
				"\t\t\t\t\t\tWHERE schema_unique_name LIKE ? )" +
				"\t\t\t\t\t\tAND v.schema_unique_name = t.table_schema";
		
		try {
			conn = DbUtil.connect(ApplicationParameters.getDbevolution());
			ps = conn.prepareStatement(sql);
			ps.setString(1, (String) params.get("SCHEMA_NAME"));
			rs = ps.executeQuery();
			while (rs.next()) {
				size = rs.getInt(1);
			}
		} catch (SQLException sEx) {
			throw sEx;
		} finally {
			conn.close();
			rs.close();
			ps.close();
			rs = null;
			ps = null;
		}

		return size;
	}

	/**
	 * getTables retrieves the distinct table names of the base database
	 *
	 * @param db
	 *            the database name
	 * @return the table list
	 * @throws SQLException
	 */
	public static ArrayList<DbTable> getTables(String db) throws SQLException {
		ArrayList<DbTable> tables = null;
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		Connection conn = null;

		HashMap<String, Object> params = new HashMap<String, Object>();
		
		params.put("SCHEMA_NAME", db);

		String sql
		= "\tSELECT"
		+ "\tDISTINCT TABLE_NAME"
		+ "\t\tFROM"
		+ " \tPRISM_TABLES"
		+ "\t\tWHERE"
		+ " \tTABLE_SCHEMA LIKE ?";

		try {
			conn = DbUtil.connect(ApplicationParameters.getDbevolution());

			ps = conn.prepareStatement(sql);
			ps.setString(1, (String) params.get("SCHEMA_NAME"));

			rs = ps.executeQuery();

			// The list is created only after the query has run, so an empty result gives an empty
			// list. DISTINCT leaves one entry per table name, however many versions contain it.
			tables = new ArrayList<DbTable>();
			while (rs.next()) {
				DbTable table = new DbTable();
				table.setTABLE_NAME(rs.getString(1));
				tables.add(table);
			}
		} catch (SQLException sEx) {
			throw sEx;
		} finally {
			conn.close();
			rs.close();
			ps.close();
			rs = null;
			ps = null;
		}
		return tables;
	}

	/**
	 * Same count as getDatabaseInitialSize but for the largest tstart, giving the table count of
	 * the final version; size stays 0 if no row is read.
	 */
	public static int getDatabaseEndSize() throws SQLException {
		int size = 0;
		PreparedStatement ps = null;
		ResultSet rs = null;
		Connection conn = null;

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("SCHEMA_NAME", ApplicationParameters.getDatabaseQueryLikeName());
		
		String sql="\tSELECT count( * )"+
		"\t\tFROM PRISM_VERSIONS v, PRISM_TABLES t"+
		"\t\tWHERE tstart = ("+
				"\t\t\t\t\t\tSELECT max( tstart )"+
				"\t\t\t\t\t\tFROM PRISM_VERSIONS"+
				"\t\t\t\t\t\tWHERE schema_unique_name LIKE ? )" +
				"\t\t\t\t\t\tAND v.schema_unique_name = t.table_schema";

		try {
			conn = DbUtil.connect(ApplicationParameters.getDbevolution());
			ps = conn.prepareStatement(sql);
			ps.setString(1, (String) params.get("SCHEMA_NAME"));

			rs = ps.executeQuery();
			while (rs.next()) {
				size = rs.getInt(1);
			}
		} catch (SQLException sEx) {
			throw sEx;
		} finally {
			conn.close();
			rs.close();
			ps.close();
			rs = null;
			ps = null;
		}
		return size;
	}

	/**
	 * @return the lifetime of each table
	 * @throws SQLException 
	 */
	public static List<TablesLifetime> getTablesLifetime() throws SQLException {
		// Runs the iBATIS statement getTablesLifetime with the configured LIKE name; the rows come
		// back as whatever objects that mapping builds, taken here as TablesLifetime.
		return SqlMapDAOManager.getSqlClient().queryForList("getTablesLifetime", ApplicationParameters.getDatabaseQueryLikeName());
	}

	public static int getMaxTablesLifetime() throws SQLException {
		int lifetime = 0;
		PreparedStatement ps = null;
		ResultSet rs = null;
		Connection conn = null;

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("SCHEMA_NAME", ApplicationParameters.getDatabaseQueryLikeName());
		
		// Groups table rows by name and takes the largest group. A table present in 3 versions and
		// another in 5 give 5. With no matching rows max is NULL, which getInt reads as 0.
		String sql
		="\tSELECT max(count)"+
		"\t\tFROM ("+
		"\t\t\t\tSELECT TABLE_NAME AS t_name, COUNT(*) AS count"+
		"\t\t\t\tFROM PRISM_TABLES"+
		"\t\t\t\tWHERE TABLE_SCHEMA LIKE ? GROUP BY t_name) AS x";

		try {
			conn = DbUtil.connect(ApplicationParameters.getDbevolution());
			ps = conn.prepareStatement(sql);
			ps.setString(1, (String) params.get("SCHEMA_NAME"));
			rs = ps.executeQuery();
			while (rs.next()) {
				lifetime = rs.getInt(1);
			}
		} catch (SQLException sEx) {
			throw sEx;
		} finally {
			conn.close();
			rs.close();
			ps.close();
			rs = null;
			ps = null;
		}
		return lifetime;
	}

	public static List<DbTableExtended> getTablesWithIndexes(String dbName) throws SQLException {
		// Runs the iBATIS statement getTablesWithIndexes with the configured LIKE name.
		return SqlMapDAOManager.getSqlClient().queryForList("getTablesWithIndexes", ApplicationParameters.getDatabaseQueryLikeName());
	}

	public static LinkedHashMap<DbVersion, List<DbColumn>> getColumnsInTable(String dbName, String tableName)
			throws SQLException {
		return null;
	}

}
