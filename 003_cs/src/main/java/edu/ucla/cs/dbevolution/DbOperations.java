package edu.ucla.cs.dbevolution;

import edu.ucla.cs.dbevolution.DbBackend.DbVersion;
import edu.ucla.cs.statistics.MonthRevision;
import edu.ucla.cs.statistics.Statistic;
import edu.ucla.cs.statistics.StatisticValue;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Iterator;
import java.util.Vector;

/**
 * Interface to the database.  Class for all of the operations against
 * the database.
 *
 */

public class DbOperations {
	
	private Repository repository;

	/**
	 * The repository type must be "cvs" or "svn"; any other value leaves repository null, so
	 * DownloadRevisions and InstallDbs would fail when they use it.
	 */
	public DbOperations() {
		createDriver();
		if (ApplicationParameters.getRepoType().equals("cvs"))
			repository = new CvsOperations();
		else if (ApplicationParameters.getRepoType().equals("svn"))
			repository = new SvnOperations();
	}

	public void DropDbs() throws SQLException {

		String sqlDropDbs = "DROP DATABASE IF EXISTS ";
		Connection conn = null;
		Statement stmt = null;
		try {
			conn = connect(ApplicationParameters.getDbevolution());
			// Set autocommit false
			conn.setAutoCommit(false);

			for (String db : getDbInstalled()) {
				stmt = conn.createStatement();
				stmt.execute(sqlDropDbs + db);
			}
			// dropping all the Databases is done
			// Commit the transaction
			conn.commit();
			System.out.println("All database droppedb");
		} catch (SQLException s) {
			try {
				// Rollback the last commit
				conn.rollback();
				System.out.println("Unable to drop database: "
						+ s.getMessage());

			} catch (SQLException e) {
			}
			throw s;
		} finally {
			closeStatement(stmt);
			closeConnection(conn);
		}
	}

	private void collectEvolutionData() throws SQLException {
		String sqlInsertInto = "INSERT INTO ";
		String sqlSelect = "SELECT * FROM information_schema.";
		PreparedStatement pStmt = null;
		Connection conn = null;
		try {
			conn = connect(ApplicationParameters.getDbevolution());
			// Set autocommit false
			conn.setAutoCommit(false);

			for (String db : getDbInstalled()) {
				for (String table : getEvolutionTables()) {
					int filled = checkDataCollected(db, table);

					// Rows are copied only when no rows exist yet for this database in this table,
					// so a rerun does not duplicate data already collected.
					if (filled == 0) {
						System.out.println("TABLE " + table
								+ " DB: " + db + "  NOT FILLED");
						// This builds INSERT INTO <header><table>(SELECT * FROM
						// information_schema.<table> WHERE <column> like ?). SELECT * works
						// because generateCreate builds the target table from the same
						// information_schema table, with the same columns in the same order.
						String sql = sqlInsertInto
								+ ApplicationParameters
										.getHeaderEvolutionTables() + table;
						sql = sql + "(";
						sql = sql + sqlSelect;
						sql = sql + table;

						sql = sql + " WHERE ";
						sql = sql
								+ ApplicationParameters
										.getCollectionColumn(table);
						sql = sql + " like ?";
						sql = sql + ")";

						System.out.println(sql);
						pStmt = conn.prepareStatement(sql);
						// The database name is bound without a wildcard, so LIKE matches the name
						// itself. Only '%' or '_' inside a name would widen the match.
						pStmt.setString(1, db);

						// executing statement the statement
						pStmt.execute();
						// commit
						conn.commit();
						// closing prepared statement
						pStmt.close();
						pStmt = null;

					} else
						System.out.println("TABLE " + table
								+ " DB: " + db
								+ "  ALREADY FILLED");
				}
			}
			// closing connection
			conn.close();
			conn = null;
		} catch (SQLException sEx) {
			try {
				conn.rollback();
				System.out
						.println("An error occured during filling of the evolution database: "
								+ sEx.getMessage());
			} catch (SQLException e) {
				sEx.printStackTrace();
			}
			throw sEx;
		} finally {
			closePreparedStmt(pStmt);
			closeConnection(conn);
		}
	}

	private int checkDataCollected(String db, String table) throws SQLException {

		String sqlCheckFilled = "SELECT COUNT(*) FROM ";
		Connection conn = null;
		PreparedStatement pStmt = null;
		ResultSet rs = null;
		int filled = 0;

		try {

			sqlCheckFilled = sqlCheckFilled
					+ ApplicationParameters.getHeaderEvolutionTables() + table;
			// The count uses '=' rather than LIKE, so it matches only rows whose collection column
			// equals the database name exactly.
			sqlCheckFilled = sqlCheckFilled + " WHERE "
					+ ApplicationParameters.getCollectionColumn(table) + "= ?";
			// debug message
			System.out.println("SQL CHECK FILLED: " + sqlCheckFilled);
			conn = connect(ApplicationParameters.getDbevolution());

			pStmt = conn.prepareStatement(sqlCheckFilled);

			pStmt.setString(1, db);

			rs = pStmt.executeQuery();

			// COUNT(*) always returns exactly one row; the loop keeps its value.
			while (rs.next()) {
				filled = rs.getInt(1);
			}

			// closing the statement
			pStmt.close();
			pStmt = null;
			// cosing the result set
			rs.close();
			rs = null;
			// closing the current connection
			conn.close();
			conn = null;

		} catch (SQLException sEx) {

			System.out
					.println("An error occured during checking if the table into db evolution is already filled: "
							+ sEx.getMessage());
			throw sEx;
		} finally {
			closePreparedStmt(pStmt);
			closeConnection(conn);
		}

		return filled;
	}

	public Vector<String> getDbInstalled() throws SQLException {
		// The result lists every schema whose name starts with the configured base name, oldest
		// first by tstart.
		String sql = "SELECT schema_unique_name FROM "
				+ ApplicationParameters.getEvolutionTable()
				+ " WHERE schema_name like ?"
				+ " ORDER BY tstart";
		Vector<String> dbs = new Vector<String>();
		Connection conn = null;
		PreparedStatement pStmt = null;
		ResultSet rs = null;

		try {

			conn = connect(ApplicationParameters.getDbevolution());
			pStmt = conn.prepareStatement(sql);
			// insert into the query the name of the database basename
			pStmt.setString(1, ApplicationParameters.getDbbasename() + "%");
			rs = pStmt.executeQuery();

			if (rs != null) {
				while (rs.next()) {
					dbs.add(rs.getString(1));
				}
				rs.close();
			}
			// closing connection
			conn.close();
			conn = null;
			// cosing the prepared Statement
			pStmt.close();
			pStmt = null;

		} catch (SQLException sEx) {
			System.out
					.println("An error occured during retrieving the databases installed from the evolution database: "
							+ sEx.getMessage());
			throw sEx;
		} finally {
			closePreparedStmt(pStmt);
			closeConnection(conn);
		}
		return dbs;
	}

	private Vector<String> getEvolutionTables() {

		Vector<String> tables = new Vector<String>();
		// The keys of the collection-tables map are the information_schema table names to mirror.
		// The order of that map decides the order in which tables are created and filled.
		Iterator it = ApplicationParameters.getCollectionTables().keySet()
				.iterator();

		while (it.hasNext()) {
			String table = it.next().toString();
			tables.add(table);
		}

		return tables;

	}

	public void CreateEvolutionTables() throws SQLException {

		Connection conn = null;
		Statement stmt = null;
		try {

			conn = connect(ApplicationParameters.getDbevolution());
			// Set autocommit false
			conn.setAutoCommit(false);

			for (String table : getEvolutionTables()) {

				// Existence is checked on the prefixed name, which is the name generateCreate
				// gives the new table.
				if (!tableExists(ApplicationParameters
						.getHeaderEvolutionTables() + table)) {

					stmt = conn.createStatement();
					stmt.execute(generateCreate(table));

				}
			}

			conn.commit();

		}

		catch (SQLException se) {
			conn.rollback();
			System.out.println("An error occured during creating evolution tables: "
					+ se.getMessage());
			throw se;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {

			closeStatement(stmt);
			closeConnection(conn);
		}

		System.out.println("All the evolution tables has been created");
		// Filling runs after the tables are created and committed. It runs even if the catch for
		// non-SQL exceptions swallowed an error above.
		this.collectEvolutionData();
		System.out
				.println("All the evolution tables has been filled with the database data");

	}

	public void DownloadRevisions() throws SQLException {

		// sqm statement to insert data
		String sql = "INSERT INTO "
				+ ApplicationParameters.getEvolutionTable()
				+ " (schema_name,svn_version,schema_unique_name,major_ordinal_version, minor_ordinal_version,tstart,tend)"
				+ " VALUES(?,?,?,?,?,?,?)";
		// sql statement to check if a certain revision is already inserted
		String sqlCheck = "SELECT * FROM "
				+ ApplicationParameters.getEvolutionTable()
				+ " WHERE " + "schema_name = ? AND svn_version= ?";

		// sql statment to retrieve the current value of the major version
		String sqlMajorVersion = "SELECT MAX(major_ordinal_version) FROM "
				+ ApplicationParameters.getEvolutionTable()
				+ " WHERE " + "schema_name like ? ";

		Vector<DbVersion> revisions = null;
		Connection conn = null;
		PreparedStatement pStmt = null;
		PreparedStatement pStmtCheck = null;
		PreparedStatement pStmtMajor = null;
		ResultSet rs = null;
		ResultSet rsMajor = null;
		// Variable for holding the value of the major version for
		// revision databases
		int maxMajorVersion = 0;

		// retrieve all the revision databases
		revisions = repository.GetRevisions();

		try {
			createDriver();
			conn = connect(ApplicationParameters.getDbevolution());

			pStmt = conn.prepareStatement(sql);

			// preparing the statement to check if the revision is already
			// inserted
			pStmtCheck = conn.prepareStatement(sqlCheck);

			// preparing the statement to retrieve the max value of the major
			// version for revisions database
			pStmtMajor = conn.prepareStatement(sqlMajorVersion);
			// The prefix pattern makes the MAX run over every schema whose name starts with the
			// base name. With no rows, MAX returns NULL, getInt reads it as 0, and numbering
			// starts at 1 (SVN) or at revisions.size() (CVS).
			pStmtMajor.setString(1, ApplicationParameters.getDbbasename()
					+ "%");
			rsMajor = pStmtMajor.executeQuery();

			while (rsMajor.next())
				maxMajorVersion = rsMajor.getInt(1);
			// if the repo is CVS the major version is increased by
			// revisions.size() and then counted down
			if (ApplicationParameters.getRepoType().equals("cvs")) {
				// CVS revisions get their major ordinals counting down from max +
				// revisions.size(). For example, with a current max of 10 and 3 revisions, the
				// inserted rows get 13, 12 and 11, so the first revision in the list gets the
				// highest ordinal.
				maxMajorVersion = maxMajorVersion + revisions.size();
			}

			// Set autocommit false
			conn.setAutoCommit(false);

			for (int i = 0; i < revisions.size(); i++) {
				// setup the check statement to avoid to insert the same row
				// twice
				pStmtCheck.setString(1, revisions.get(i).getSchemaName());
				pStmtCheck.setString(2, revisions.get(i).getSvnVersion());

				rs = pStmtCheck.executeQuery();

				// An empty result means this schema name and version pair is not stored yet. Only
				// then is a row inserted, so rerunning the download adds only new revisions.
				if (!rs.next()) {

					pStmt.setString(1, revisions.get(i).getSchemaName());
					pStmt.setString(2, revisions.get(i).getSvnVersion());
					// The unique schema name is the base schema name followed by the cleaned
					// revision number. InstallDbs later uses it as the database name to create.
					pStmt.setString(3, revisions.get(i).getSchemaName()
							+ Utils.cleanRevisionNumber(revisions.get(i)
									.getSvnVersion()));

					if (ApplicationParameters.getRepoType().equals("cvs")) {
						// This is a post-decrement: the current value is stored, then lowered for
						// the next inserted revision. Revisions skipped as already present do not
						// use up a number.
						pStmt.setInt(4, maxMajorVersion--);
					} else {
						// SVN revisions count up from the current max. With a max of 10, the next
						// three inserts get 11, 12 and 13.
						maxMajorVersion = maxMajorVersion + 1;
						pStmt.setInt(4, maxMajorVersion);
					}

					// The minor ordinal is always stored as 0 here.
					pStmt.setInt(5, 0);

					pStmt.setTimestamp(6, new Timestamp(revisions.get(i)
							.getTStart().getTime()));
					pStmt.setTimestamp(7, new Timestamp(revisions.get(i)
							.getTEnd().getTime()));
					pStmt.execute();

					System.out.println("DB:" + revisions.get(i).getSchemaName()
							+ revisions.get(i).getSvnVersion() + "INSERTED");
				}

			}
			conn.commit();
		} catch (SQLException e) {
			try {
				conn.rollback();

			} catch (SQLException e1) {
			}
			throw e;
		} finally {
			closePreparedStmt(pStmt);
			closePreparedStmt(pStmtCheck);
			closeResultSet(rs);
			closeResultSet(rsMajor);
			closeConnection(conn);
		}

	}

	/**
	 * A method for rebuilding/installing the revision databases and the initial
	 * database specified in the configuration.
	 * 
	 */
	public void InstallDbs() throws SQLException {
		// obtaining the path of the schema folder
		String pathToSchema = ApplicationParameters.getPathtoschema();
		// sql statements
		String sqlCreateDb = "CREATE DATABASE IF NOT EXISTS ";
		// The state column marks installation: 0 means not installed yet, 1 means the script ran
		// successfully (see sqlStateUpd).
		String sqlGetSchemas = "SELECT "
				+ "schema_unique_name"
				+ ","
				+ "svn_version"
				+ ", " + "state"
				+ " FROM "
				+ ApplicationParameters.getEvolutionTable()
				+ " WHERE "
				+ "schema_name"
				+ " = ?";
		String sqlCheckIS = "SELECT COUNT(*) FROM "
				+ "SCHEMATA"
				+ " WHERE SCHEMA_NAME = ?";

		String sqlStateUpd = "UPDATE "
				+ ApplicationParameters.getEvolutionTable()
				+ " SET " + "state = 1"
				+ " WHERE schema_unique_name =?";

		String sqlMysqlErr = "UPDATE "
				+ ApplicationParameters.getEvolutionTable()
				+ " SET " + "error_code = ?, error_msg = ?"
				+ " WHERE schema_unique_name=?";
		String dbName = ApplicationParameters.getDbbasename();
		String sqlExt = ".sql";
		PreparedStatement pStmt = null;
		Statement stmt = null;
		Connection conn = null;
		Connection connS = null;
		ResultSet rs = null;

		// flag to manage the check on the existnce of a database
		int rowCount = 0;

		try {
			// obtaining the database names of all the schemas from the
			// evolution database
			conn = connect(ApplicationParameters.getDbevolution());
			pStmt = conn.prepareStatement(sqlGetSchemas);
			// passing the name of the Database
			pStmt.setString(1, dbName);
			rs = pStmt.executeQuery();
			while (rs.next()) {
				// unique name of the revision schema
				String name = rs.getString("schema_unique_name");

				// getting the version for a certain revision schema
				String version = rs.getString("svn_version");
				// flag for checking the installation status of a schema
				int state = rs.getInt("state");

				System.out.println("DB NAME:" + name);

				// A schema still at state 0 is checked against SCHEMATA too, because its database
				// may exist even though the flag was never set.
				if (state == 0) {

					// create the connection to the Information schema
					connS = connect("information_schema");
					// check the presence of a database
					pStmt = connS.prepareStatement(sqlCheckIS);
					// passing the database name to the SQL statement
					pStmt.setString(1, name);

					// temp result set for checking the db installation
					ResultSet rsCount = pStmt.executeQuery();

					while (rsCount.next()) {

						rowCount = rsCount.getInt(1);
					}
					// closing the temp result set
					rsCount.close();
					// closing the connection
					connS.close();

					// the database doesnt exist
					if (rowCount == 0) {

						// creating a file object to check that the file is
						// already downloaded
						File f = new File(pathToSchema + version + sqlExt);
						File fdir = new File(
								ApplicationParameters.getPathtoschema());

						if (!fdir.exists()) {
							try {
								System.out
										.println("Creating directory schema files...");
								boolean dirCreated = fdir.mkdir();
								if (dirCreated) {
									System.out
											.println("Directory schema path created");
								}
							} catch (SecurityException sEx) {
								System.out
										.println("The user doesn't have the privileges to create the directory schema");
								System.exit(1);
							}
						}

						System.out.println("Checking the schema: "
								+ pathToSchema + version + sqlExt);
						// A schema script is downloaded only when the file is missing under the
						// schema path. Files already present are reused as they are.
						if (!f.exists()) {
							try {
								// the schemas are not already present in the
								// local structure so we have to download them
								repository.DownloadRevision(version, f);
								System.out.println("Downloading the schema: "
										+ version);

							} catch (NumberFormatException ne) {
								System.out
										.println("NumberFormatException: "
												+ ne.getMessage());
								// A revision that cannot be downloaded is skipped and the loop
								// moves on to the next schema.
								continue;
							}
						}

						Vector<Query> queries = new Vector<Query>();
						SqlScript script = new SqlScript(pathToSchema + version
								+ sqlExt);
						try {
							queries = script.loadScript();
						} catch (IOException e) {
							System.out
									.println("Error whil loading the schema: "
											+ e.getMessage());
							// An unreadable script skips this schema only; its state stays 0, so
							// the next run tries it again.
							continue;
						}

						try {
							// connection to the Schemata(catalog)
							connS = connect("information_schema");
							stmt = connS.createStatement();
							stmt.executeUpdate(sqlCreateDb + name);

							// when the schema is created, closes the
							// information schema connection
							connS.close();

							// DB creation completed
							// start inserting the data into the schema
							System.out.println("THE DB " + name
									+ " WAS SUCCESSFULLY CREATED");

							try {
								// Create the connection to the new DB
								// fetch the connection to the db just created
								connS = connect(name);
								// creating the statement

								stmt = connS.createStatement();
								// disabling the foreign key check
								stmt.addBatch("SET FOREIGN_KEY_CHECKS=0;");

								// The script statements run in one batch, between turning foreign
								// key checks off and back on. This lets a table reference another
								// table that the script creates later.
								for (int i = 0; i < queries.size(); i++) {
									// loading all the queries for the inserting
									// statement
									stmt.addBatch(queries.get(i).getQuerytext());

								}
								// enabling the foreign key check again
								stmt.addBatch("SET FOREIGN_KEY_CHECKS=1;");

								stmt.executeBatch();

								// closing connection to the new Database
								connS.close();
								// The state flag is set to 1 only after the whole batch ran
								// without an SQLException.
								try {
									// fetching the connection to the database
									// evolution
									connS = connect(ApplicationParameters
											.getDbevolution());
									// starting the transaction
									connS.setAutoCommit(false);

									// prepared statement for updating state
									// field
									pStmt = connS.prepareStatement(sqlStateUpd);
									pStmt.setString(1, name);
									pStmt.executeUpdate();
									// committing data into the database
									connS.commit();
									connS.close();

								} catch (SQLException e) {
									connS.rollback();
									System.out
											.println("AN ERROR OCCUPRED DURING THE UPDATE OF THE STATUS FLAG: "
													+ name
													+ " MESSAGE: "
													+ e.getMessage());
								}

							} catch (SQLException se) {
								connS.close(); // the connection to the schema whose script failed

								System.out
										.println("AN ERROR IS OCCURED DURING THE INSTALLATION OF THE SCHEMA: "
												+ name
												+ " MESSAGE: "
												+ se.getMessage());

								try {

									// store the mysql error code
									// fetching the connection to the database
									// evolution
									connS = connect(ApplicationParameters
											.getDbevolution());

									// starting the transaction
									connS.setAutoCommit(false);

									// prepared statement for storing the
									// error code
									pStmt = connS.prepareStatement(sqlMysqlErr);

									// The vendor error code is stored as text, and the message
									// column is set to empty. Because the state stays 0, the
									// schema is retried on the next run.
									pStmt.setString(1, Integer.toString(se
											.getErrorCode()));
									pStmt.setString(2, "");
									pStmt.setString(3, name);

									pStmt.executeUpdate();
									// commiting the data in the database
									connS.commit();

									// closing the connection of mysql
									connS.close();

								} catch (SQLException se2) {

									throw se2;
								}

							}

						} catch (SQLException e) {

							System.out
									.println("ERROR DURING THE CREATION OF THE DB: "
											+ name + " MESSAGE: " + e.getMessage());
							// A failure to create the database is only logged, and installation
							// goes on with the next schema.
							continue;

						}

					}

					else {

						System.out.println("DB: " + name
								+ " IS ALREADY INSTALLED");
						continue;

					}

				} else {

					System.out.println("DB: " + name + " IS ALREADY INSTALLED");
					continue;
				}
			}
			// close the current result set
			rs.close();
			// closing the current connection
			conn.close();
		} catch (SQLException se) {
			System.out.println("ERROR WHILE GETTING THE DB VERSIONS: "
					+ se.getMessage());
			se.printStackTrace();
			// Any error while reading the schema list ends the whole process.
			System.exit(1);
		} finally {

			closeStatement(stmt);
			closePreparedStmt(pStmt);
			closeConnection(connS);
			closeConnection(conn);

		}

	}

	public String generateCreate(String table) throws SQLException {
		StringBuffer result = new StringBuffer();

		Connection conn = null;
		ResultSet rs = null;
		Statement stmt = null;

		try {
			StringBuffer sql = new StringBuffer();
			conn = connect("information_schema");
			sql.append("SELECT * FROM ");
			sql.append(table);
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql.toString());
			ResultSetMetaData md = rs.getMetaData();
			result.append("CREATE TABLE ");
			result.append(ApplicationParameters.getHeaderEvolutionTables()
					+ table);
			result.append(" ( ");
			for (int i = 1; i <= md.getColumnCount(); i++) {
				if (i != 1) {
					result.append(',');
				}
				result.append(md.getColumnName(i));
				result.append(' ');

				// processing the column type in order to remove unsigned from
				// here because we will decidw where to collocate it
				String type = processType(md.getColumnTypeName(i),
						md.getPrecision(i));
				result.append(type);

				// A precision of 65535 or more gets no length. For a varchar, processType has
				// already turned that case into TEXT, so the column becomes "TEXT " rather than
				// "VARCHAR(65535)". The TEXT types (MEDIUMTEXT, LONGTEXT...) take no length either.
				if (md.getPrecision(i) < 65535 && !type.endsWith("TEXT")) {

					// Date, time and timestamp columns take no length, so only a space follows the
					// type.
					if (!(isDateTime(md.getColumnType(i)))) {
						result.append('(');
						result.append(md.getPrecision(i));
						// The scale is added only when it is positive. For example, precision 10
						// and scale 2 give "(10,2)", and scale 0 gives "(10)".
						if (md.getScale(i) > 0) {
							result.append(',');
							result.append(md.getScale(i));
						}
						result.append(") ");
					} else
						result.append(' ');
				} else
					result.append(' ');

				if (isNumeric(md.getColumnType(i))) {

					if (!md.isSigned(i)) {
						result.append("UNSIGNED ");

					}
				}

				// Only columnNoNulls produces NOT NULL. Both nullable and unknown produce
				// NULL.
				if (md.isNullable(i) == ResultSetMetaData.columnNoNulls) {
					result.append("NOT NULL ");

				} else {
					result.append("NULL ");
				}
				if (md.isAutoIncrement(i)) {
					result.append(" auto_increment");
				}

			}
			result.append(" ); ");
		} catch (SQLException sEx) {
			System.out
					.println("An error is occured during generating the CREATE statement: "
							+ sEx.getMessage());
			throw sEx;

		}

		// debug print statement
		System.out.println(result.toString());
		return result.toString();
	}

	public boolean isNumeric(int type) {
		boolean numeric = false;
		// BIGINT is treated as numeric and can get UNSIGNED.
		if (type == Types.BIGINT || type == Types.DECIMAL || type == Types.DOUBLE
				|| type == Types.FLOAT || type == Types.INTEGER
				|| type == Types.NUMERIC || type == Types.SMALLINT
				|| type == Types.TINYINT)
			numeric = true;
		return numeric;
	}

	public boolean isDateTime(int type) {
		boolean date = false;
		if (type == Types.DATE || type == Types.TIME
				|| type == Types.TIMESTAMP)
			date = true;
		return date;
	}

	public String processType(String type, int size) {

		String usigned = "UNSIGNED";

		int i = type.indexOf(usigned);
		if (i != -1) {
			// Only the first "UNSIGNED" is cut out; trim() at the end removes the space left
			// behind. For example, "INT UNSIGNED" becomes "INT".
			type = type.substring(0, i)
					+ type.substring(i + usigned.length());
		}

		// Only a varchar whose precision is exactly 65535 is mapped to TEXT; any other size keeps
		// its type name.
		if (type.equalsIgnoreCase("varchar")
				&& (size == 65535)) {
			type = "TEXT";
		}
		return type.trim();
	}

	public boolean tableExists(String table) throws SQLException {

		boolean result = false;
		ResultSet rs = null;
		Connection conn = null;
		try {
			conn = connect(ApplicationParameters.getDbevolution());
			DatabaseMetaData dbm = conn.getMetaData();

			String[] types = { "TABLE" };

			// The name is passed as a pattern, in the connection's own database. An underscore in
			// the name can therefore match other tables too.
			rs = dbm.getTables(conn.getCatalog(), null, table, types);
			result = rs.next();

			// closing the current resultset
			rs.close();

		} catch (SQLException sEx) {

			System.out
					.println("An error is occured during executing statistic: "
							+ sEx.getMessage());
			throw sEx;
		} finally {

			closeResultSet(rs);
			closeConnection(conn);

		}
		return result;
	}

	public Vector<String> getTables(String db) throws SQLException {

		Vector<String> tables = new Vector<String>();
		String sql = "SELECT DISTINCT TABLE_NAME FROM "
				+ ApplicationParameters.getHeaderEvolutionTables()
				+ "TABLES"
				+ " WHERE TABLE_SCHEMA LIKE ?";

		Connection conn = null;
		PreparedStatement pStmt = null;
		ResultSet rs = null;
		try {
			conn = connect(ApplicationParameters.getDbevolution());
			pStmt = conn.prepareStatement(sql);

			pStmt.setString(1, db);

			rs = pStmt.executeQuery();
			if (rs != null) {

				while (rs.next()) {
					tables.add(rs.getString(1));

				}
				rs.close();
				rs = null;
			}
			// closing the current connection
			conn.close();
			conn = null;
			// closing the prepred statement
			pStmt.close();
			pStmt = null;

		} catch (SQLException sEx) {

			System.out
					.println("An error is occured during executing statistic: "
							+ sEx.getMessage());
			throw sEx;
		} finally {

			closeResultSet(rs);
			closeConnection(conn);
			closePreparedStmt(pStmt);

		}
		return tables;
	}

	// generic method to retrieve the number of tables(column counts) present in
	// the databse revisions
	public Vector<StatisticValue> GetStatCount(String schema, String sql)
			throws SQLException {

		Vector<StatisticValue> chartValue = new Vector<StatisticValue>();
		Connection conn = null;
		PreparedStatement pStmt = null;
		ResultSet rs = null;

		try {
			conn = connect(ApplicationParameters.getDbevolution());
			pStmt = conn.prepareStatement(sql);

			// insert into the query the name of the database basename
			pStmt.setString(1, schema + "%");
			rs = pStmt.executeQuery();

			if (rs != null) {
				// temp statValue object for storing the pair(revision,#tables)
				while (rs.next()) {

					StatisticValue statColCount = new StatisticValue();
					statColCount.setX(rs.getString(1));
					statColCount.setY(rs.getInt(2));
					chartValue.add(statColCount);

				}
				rs.close();
				rs = null;
			}
			// closing the current connection
			conn.close();
			conn = null;
			// closing the prepred statement
			pStmt.close();
			pStmt = null;

		} catch (SQLException sEx) {

			System.out
					.println("An error is occured during executing statistic: "
							+ sEx.getMessage());
			throw sEx;
		} finally {

			closeResultSet(rs);
			closeConnection(conn);
			closePreparedStmt(pStmt);

		}
		return chartValue;
	}

	// generic method to retrieve the number of tables(column counts) present in
	// the databse revisions
	public Vector<StatisticValue> getRevisionLifetime(Statistic stat)
			throws SQLException {
		Vector<StatisticValue> chartValue = new Vector<StatisticValue>();
		Connection conn = null;
		PreparedStatement pStmt = null;
		ResultSet rs = null;

		try {
			conn = connect(ApplicationParameters.getDbevolution());
			pStmt = conn.prepareStatement(stat.getSqlStmt());

			// The statistic SQL must contain two placeholders; both are bound to the base-name
			// prefix pattern.
			pStmt.setString(1, ApplicationParameters.getDbbasename()
					+ "%");
			pStmt.setString(2, ApplicationParameters.getDbbasename()
					+ "%");
			// object to hold the query result
			rs = pStmt.executeQuery();
			if (rs != null) {
				// temp statValue object for storing the pair(revision,#tables)
				while (rs.next()) {

					StatisticValue statColCount = new StatisticValue();
					statColCount.setX(rs.getString(1));
					statColCount.setY(rs.getInt(2));
					chartValue.add(statColCount);

				}
				rs.close();
				rs = null;
			}
			// closing the current connection
			conn.close();
			conn = null;
			// closing the prepred statement
			pStmt.close();
			pStmt = null;

		} catch (SQLException sEx) {

			System.out
					.println("An error is occured during executing statistic: "
							+ sEx.getMessage());
			throw sEx;
		} finally {

			closeResultSet(rs);
			closeConnection(conn);
			closePreparedStmt(pStmt);

		}
		return chartValue;
	}

	// method for retrieving the number of revisions per month
	public Vector<MonthRevision> getMonthRevisions(String schema, String sql)
			throws SQLException {
		Vector<MonthRevision> chartValue = new Vector<MonthRevision>();
		Connection conn = null;
		PreparedStatement pStmt = null;
		ResultSet rs = null;

		try {
			conn = connect(ApplicationParameters.getDbevolution());
			pStmt = conn.prepareStatement(sql);

			// insert into the query the name of the database basename
			pStmt.setString(1, schema + "%");
			rs = pStmt.executeQuery();

			if (rs != null) {
				// temp statValue object for holding the month revisions
				while (rs.next()) {
					// MonthRevision object for adding the values from the
					// database
					MonthRevision month = new MonthRevision();
					// The query must return year, month and revision count, in that column order.
					month.setMonth(rs.getString(2));
					month.setYear(rs.getString(1));
					month.setRevisions(rs.getInt(3));
					chartValue.add(month);
				}
				rs.close();
				rs = null;
			}
			// closing the current connection
			conn.close();
			conn = null;
			// closing the prepred statement
			pStmt.close();
			pStmt = null;

		} catch (SQLException sEx) {

			System.out
					.println("An error is occured during executing statistic: "
							+ sEx.getMessage());
			throw sEx;
		} finally {

			closeResultSet(rs);
			closeConnection(conn);
			closePreparedStmt(pStmt);
		}
		return chartValue;
	}

	public Vector<String> getTablesWithKeys(String db) throws SQLException {
		Vector<String> tables = new Vector<String>();
		String sql = "SELECT DISTINCT table_name from "
				+ ApplicationParameters.getHeaderEvolutionTables()
				+ "TABLE_CONSTRAINTS WHERE table_schema like ? AND constraint_name like 'PRIMARY'";

		// The database name is used as a LIKE pattern, so a caller can pass "%" to match several
		// schemas.
		String[] params = {db};
		Vector<String[]> result = executeStatement(sql, params);

		for (int i = 0; i < result.size(); i++) {
			tables.add(result.get(i)[0]);
		}
		return tables;
	}

	public Vector<String[]> getTablesWithForeignKeys(String db)
			throws SQLException {
		String sql = "SELECT table_name, constraint_name FROM "
				+ ApplicationParameters.getHeaderEvolutionTables()
				+ "TABLE_CONSTRAINTS WHERE table_schema like ? "
				+ "AND constraint_type like 'FOREIGN%' ORDER BY constraint_schema";
		String[] params = {db};
		return executeStatement(sql, params);
	}

	public Vector<String[]> getTablesWithIndexes(String db) throws SQLException {
		String sql = "SELECT DISTINCT s.table_name, index_name FROM "
				+ ApplicationParameters.getHeaderEvolutionTables()
				+ "STATISTICS AS s LEFT JOIN "
				+ ApplicationParameters.getHeaderEvolutionTables()
				+ "TABLE_CONSTRAINTS AS c "
				+ "ON s.table_schema = c.constraint_schema AND s.index_name = c.constraint_name AND s.table_name = c.table_name "
				+ "WHERE s.table_schema LIKE ? AND ( c.constraint_type NOT LIKE 'PRIMARY%' AND c.constraint_type NOT LIKE 'FOREIGN%' "
				+ "OR constraint_type IS NULL ) ORDER BY s.table_name";
		String[] params = {db};
		return executeStatement(sql, params);
	}

	public Vector<String[]> getColumnsInIndex(String dbName, String tableName,
			String indexName) throws SQLException {
		String sql = "SELECT table_schema, column_name FROM "
				+ ApplicationParameters.getHeaderEvolutionTables()
				+ "STATISTICS AS s WHERE s.table_schema LIKE ? "
				+ "AND s.table_name like ? AND s.index_name like ?";
		// Table and index names are LIKE patterns as well, so '_' in a name matches any single
		// character.
		String[] params = {dbName, tableName, indexName};
		return executeStatement(sql, params);
	}

	public Vector<String[]> getColumnsInForeign(String dbName,
			String tableName, String indexName) throws SQLException {
		String sql = "SELECT table_schema, column_name FROM "
				+ ApplicationParameters.getHeaderEvolutionTables()
				+ "STATISTICS AS s WHERE s.table_schema LIKE ? "
				+ "AND s.table_name like ? AND s.index_name like ?";
		String[] params = {dbName, tableName, indexName};
		return executeStatement(sql, params);

	}

	public Vector<String[]> getColumnsInTable(String dbName, String tableName)
			throws SQLException {
		String sql = "SELECT table_schema, column_name FROM "
				+ ApplicationParameters.getHeaderEvolutionTables()
				+ "COLUMNS c, "
				+ ApplicationParameters.getEvolutionTable()
				+ " d WHERE d.schema_unique_name = c.table_schema "
				+ "AND table_schema like ? AND table_name like ? ORDER BY d.tstart";
		String[] params = {dbName, tableName};
		return executeStatement(sql, params);
	}

	public Vector<String[]> getColumnsInPrimary(String table, String db)
			throws SQLException {
		String sql = "SELECT table_schema, column_name FROM "
				+ ApplicationParameters.getHeaderEvolutionTables()
				+ "KEY_COLUMN_USAGE s,"
				+ ApplicationParameters.getEvolutionTable()
				+ " d WHERE d.schema_unique_name =  s.table_schema "
				+ "AND table_name = ? AND table_schema like ? AND constraint_name = ? "
				+ "ORDER BY d.tstart";
		// The third parameter restricts the result to columns of the primary key constraint, whose
		// constraint name is "PRIMARY". Rows come ordered by the tstart of their revision.
		String[] params = {table, db, "PRIMARY"};
		return executeStatement(sql, params);
	}

	public Vector<String[]> getIndexInTable(String table, String db)
			throws SQLException {
		String sql = "SELECT DISTINCT s.table_name, index_name FROM "
				+ ApplicationParameters.getHeaderEvolutionTables()
				+ "STATISTICS AS s LEFT JOIN "
				+ ApplicationParameters.getHeaderEvolutionTables()
				+ "TABLE_CONSTRAINTS AS c "
				+ "ON s.table_schema = c.constraint_schema AND s.index_name = c.constraint_name AND s.table_name = c.table_name "
				+ "WHERE s.table_name = ? AND s.table_schema LIKE ? AND ( c.constraint_type NOT LIKE 'PRIMARY%' AND c.constraint_type NOT LIKE 'FOREIGN%' "
				+ "OR constraint_type IS NULL )";
		String[] params = {table, db};
		return executeStatement(sql, params);
	}

	/*
	 * Get the schema (revision Dataset) when a table was created or removed
	 * from the database.
	 */

	public String getSchemaByDate(String tableSchema, String tableName,
			String date) throws SQLException {
		String sql = "SELECT schema_unique_name FROM "
				+ ApplicationParameters.getEvolutionTable()
				+ " WHERE schema_name = ? and tstart = ";
		String db = null;
		Connection conn = null;
		PreparedStatement pStmt = null;
		ResultSet rs = null;
		// "min" picks the earliest revision that contains the table, taken as when it was created.
		// Any other value picks the latest revision that contains it.
		if (date.equalsIgnoreCase("min"))
			sql += "(SELECT MIN(tstart) FROM "
					+ ApplicationParameters.getEvolutionTable()
					+ " d, "
					+ ApplicationParameters.getHeaderEvolutionTables()
					+ "TABLES t "
					+ "where d.schema_unique_name = t.table_schema"
					+ " and schema_name=? and t.table_name = ?)";
		else
			sql += "(SELECT MAX(tstart) FROM "
					+ ApplicationParameters.getEvolutionTable()
					+ " d, "
					+ ApplicationParameters.getHeaderEvolutionTables()
					+ "TABLES t "
					+ "where d.schema_unique_name = t.table_schema"
					+ " and schema_name=? and t.table_name = ?)";

		try {
			conn = connect(ApplicationParameters.getDbevolution());
			pStmt = conn.prepareStatement(sql);

			// Parameter 1 is the outer schema_name; parameters 2 and 3 are the schema_name and
			// table name inside the subquery.
			pStmt.setString(1, tableSchema);
			pStmt.setString(2, tableSchema);
			pStmt.setString(3, tableName);
			rs = pStmt.executeQuery();

			if (rs != null) {
				rs.next();
				db = rs.getString(1);
			}
			closeConnection(conn);
			closePreparedStmt(pStmt);
		} catch (SQLException sEx) {

			System.out
					.println("An error is occured during executing statistic: "
							+ sEx.getMessage());
			throw sEx;
		} finally {
			closeResultSet(rs);
			closeConnection(conn);
			closePreparedStmt(pStmt);
		}
		return db;
	}

	/**
	 * The connect() method opens a connection to the given database using the
	 * uri, username, and password information from ApplicationParameters.
	 * The program exits if the connection fails.
	 * 
	 */

	public static java.sql.Connection connect(String dbname) {
		Connection conn = null;
		try {
			// The JDBC URL is the base URI followed by the database name. If the connection fails,
			// the process exits, so callers never receive null from this method.
			conn = DriverManager.getConnection(
					ApplicationParameters.getDbbaseuri() + dbname,
					ApplicationParameters.getUser(),
					ApplicationParameters.getPass());
		} catch (SQLException ex) {
			System.out.println("SQLException: " + ex.getMessage());
			System.out.println("SQLState: " + ex.getSQLState());
			System.out.println("VendorError: " + ex.getErrorCode());
			System.exit(1);
		}
		return conn;
	}

	/**
	 * Create the mysql driver by loading the MySQL JDBC driver class.
	 * 
	 */

	private void createDriver() {
		try {
			// Loading the driver class registers it with DriverManager, which connect() relies on.
			// A failure is only printed, so the problem shows up later as a connection error.
			Class.forName("com.mysql.jdbc.Driver").newInstance();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/*
	 * The following methods are used to close the various database resources
	 * that may need to be closed. This is good practice in order to avoid
	 * getting an error saying that too many connections are open.
	 */

	private void closeResultSet(ResultSet rs) {
		if (rs != null) {
			try {
				rs.close();
			} catch (SQLException e) {
			}
		}
	}

	private void closeConnection(Connection conn) {
		if (conn != null) {
			try {
				conn.close();
			} catch (SQLException e) {
			}
		}
	}

	private void closePreparedStmt(PreparedStatement pStmt) {
		if (pStmt != null) {
			try {
				pStmt.close();
			} catch (SQLException e) {
			}
			pStmt = null;
		}
	}

	private void closeStatement(Statement stmt) {
		if (stmt != null) {
			try {
				stmt.close();
			} catch (SQLException e) {
			}
			stmt = null;

		}
	}

	/**
	 * Generic method to execute queries and return the result into a
	 * Vector<String[]>
	 * 
	 * @param sql
	 *            query to be executed
	 * @param params
	 *            [] array of string containing the input parameters requested
	 *            by the query
	 * @return Vector<String[]> where each string[] is a row in the result,
	 *         containing the j elements packed in a String[j]
	 * @throws SQLException
	 *             on database errors
	 */
	
	public Vector<String[]> executeStatement(String sql, String[] params)
			throws SQLException {

		Connection conn = null;
		PreparedStatement pStmt = null;
		ResultSet rs = null;
		int colonne = 0;

		try {
			conn = connect(ApplicationParameters.getDbevolution());
			pStmt = conn.prepareStatement(sql);

			// JDBC parameters start at 1, so params[0] fills the first placeholder. The number of
			// params must match the number of placeholders in the SQL.
			for (int i = 1; i <= params.length; i++)
				pStmt.setString(i, params[i - 1]);

			rs = pStmt.executeQuery();

			// Extracting data from the ResultSet and closing all the
			// connection
			Vector<String[]> result = new Vector<String[]>();
			String[] record;
			ResultSetMetaData rsmd = rs.getMetaData();
			colonne = rsmd.getColumnCount();
			// Every column is read as a string, whatever its SQL type. An empty result gives an
			// empty vector.
			while (rs.next()) {
				record = new String[colonne];
				for (int i = 0; i < colonne; i++)
					record[i] = rs.getString(i + 1);
				result.add((String[]) record.clone());
			}
			// closing the current connection and prepared statement
			closeConnection(conn);
			closePreparedStmt(pStmt);

			// returning the result
			return result;
		} catch (SQLException sEx) {

			System.out
					.println("An error is occured during executing statistic: "
							+ sEx.getMessage());
			throw sEx;
		} finally {

			closeResultSet(rs);
			closeConnection(conn);
			closePreparedStmt(pStmt);

		}// try/catch

	}

	public String getDatabaseFirstRelease() throws SQLException {
		String sql = "SELECT DATE(tstart) FROM "
				+ ApplicationParameters.getEvolutionTable()
				+ " WHERE schema_name LIKE ? AND tstart = "
				+ "(SELECT MIN(tstart) FROM "
				+ ApplicationParameters.getEvolutionTable()
				+ " WHERE schema_name LIKE ? )";
		String[] params = {ApplicationParameters.getDbbasename(),
				ApplicationParameters.getDbbasename()};
		Vector<String[]> result = executeStatement(sql, params);
		// The first column of the first row is returned. The base name is bound without a
		// wildcard, so LIKE matches only the exact schema name.
		return result.get(0)[0];
	}

	public String getDatabaseLastRelease() throws SQLException {
		String sql = "SELECT DATE(tstart) FROM "
				+ ApplicationParameters.getEvolutionTable()
				+ " WHERE schema_name LIKE ? AND tstart = "
				+ "(SELECT MAX(tstart) FROM "
				+ ApplicationParameters.getEvolutionTable()
				+ " WHERE schema_name LIKE ? )";
		String[] params = {ApplicationParameters.getDbbasename(),
				ApplicationParameters.getDbbasename()};
		Vector<String[]> result = executeStatement(sql, params);
		return result.get(0)[0];
	}

	public int getDatabaseInitialSize() throws SQLException {
		String sql = "SELECT COUNT(*) FROM "
				+ ApplicationParameters.getHeaderEvolutionTables()
				+ "TABLES WHERE table_schema in " + "(SELECT "
				+ "schema_unique_name FROM "
				+ ApplicationParameters.getEvolutionTable()
				+ " WHERE schema_name LIKE ? AND " + "tstart = (SELECT MIN"
				+ "(tstart) FROM " + ApplicationParameters.getEvolutionTable()
				+ " WHERE schema_name LIKE ? ))";

		String[] params = {ApplicationParameters.getDbbasename(),
				ApplicationParameters.getDbbasename()};
		Vector<String[]> result = executeStatement(sql, params);
		// COUNT(*) always returns one row; its text form is parsed back into an int.
		return Integer.valueOf(result.get(0)[0]);
	}

	public int getDatabaseEndSize() throws SQLException {
		String sql = "SELECT COUNT(*) FROM "
				+ ApplicationParameters.getHeaderEvolutionTables()
				+ "TABLES WHERE table_schema in " + "(SELECT "
				+ "schema_unique_name FROM "
				+ ApplicationParameters.getEvolutionTable()
				+ " WHERE schema_name LIKE ? AND " + "tstart = (SELECT MAX"
				+ "(tstart) FROM " + ApplicationParameters.getEvolutionTable()
				+ " WHERE schema_name LIKE ? ))";

		String[] params = {ApplicationParameters.getDbbasename(),
				ApplicationParameters.getDbbasename()};
		Vector<String[]> result = executeStatement(sql, params);
		return Integer.valueOf(result.get(0)[0]);
	}

}
