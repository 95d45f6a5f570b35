/*
 * Manages the per-revision database copies that the evolution database tracks. DownloadRevisions
 * records repository revisions as version rows. InstallDbs creates and loads a schema for each
 * version from DbVersion.getDownloadedDatabases whose state is 0, and sets that state to 1 on
 * success. collectEvolutionData copies information_schema metadata for the schemas listed by
 * DbVersion.getDbInstalled into prefixed evolution tables, and DropDbs drops those schemas. The
 * version table is the shared state, and each public method opens its own connections; the private
 * close helpers release them and ignore any close errors.
 */
package edu.ucla.cs.dbevolution.DbBackend;

import edu.ucla.cs.Exceptions.RepositoryTypeUnknownException;
import edu.ucla.cs.dbevolution.ApplicationParameters;
import edu.ucla.cs.dbevolution.Query;
import edu.ucla.cs.dbevolution.RepositoryFactory;
import edu.ucla.cs.dbevolution.SqlScript;
import edu.ucla.cs.dbevolution.Utils;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * The class keeps no fields: each method works only with its arguments, ApplicationParameters
 * settings and the connections it opens itself.
 */
@SuppressWarnings("unchecked")
public class DbOperations {

    /**
     * Drops each schema that DbVersion.getDbInstalled lists, one at a time, over one connection
     * with autocommit off and a single commit at the end. Because of IF EXISTS, a name with no
     * matching database is a no-op rather than an error.
     */
    public void DropDbs() throws SQLException {
        String sqlDropDbs = "DROP DATABASE IF EXISTS ";
        Connection conn = null;
        Statement stmt = null;

        try {
            conn = DbUtil.connect(ApplicationParameters.getDbevolution());
            conn.setAutoCommit(false);
            for (DbVersion dbv : DbVersion.getDbInstalled()) {
                String db = dbv.getSchemaUniqueName();
                stmt = conn.createStatement();
                // The schema name is appended to the statement text rather than bound, because a
                // database name cannot be a placeholder; it must therefore already be a valid
                // identifier.
                stmt.execute(sqlDropDbs + db);
            }
            conn.commit();
            System.out.println("All database droppedb");
        } catch (SQLException s) {
            try {
                conn.rollback();
                System.out.println("Unable to drop database: " + s.getMessage());
            } catch (SQLException e) {
            }
            // The original exception is rethrown after the rollback attempt; a failing rollback is
            // ignored so that it cannot replace the original.
            throw s;

        } finally {
            closeStatement(stmt);
            closeConnection(conn);
        }
    }

    /**
     * For every installed schema and every configured collection table, copies that schema's rows
     * of information_schema.<table> into the prefixed evolution table of the same name, skipping
     * pairs that already hold data. Each table copy is committed on its own, so a failure later in
     * the loop leaves earlier copies in place and a rerun fills only what is missing.
     */
    public void collectEvolutionData() throws SQLException {
        String sqlInsertInto = "INSERT INTO ";
        String sqlSelect = "SELECT * FROM information_schema.";
        String sql = null;
        PreparedStatement pStmt = null;
        Connection conn = null;
        try {
            System.out.println("Starting Data collection.....");
            conn = DbUtil.connect(ApplicationParameters.getDbevolution());
            conn.setAutoCommit(false);
            for (DbVersion dbv : DbVersion.getDbInstalled()) {
                String db = dbv.getSchemaUniqueName();
                for (String table : getEvolutionTables()) {
                    // Any positive count skips the whole table for this schema; a partly filled
                    // table is never topped up.
                    int filled = 0;
                    // 0. Check if the table is already filled
                    filled = checkDataCollected(db, table, conn);
                    if (filled == 0) {
                        System.out.println("TABLE " + table + " DB: " + db + "  NOT FILLED");
                        //1. Build the sql statement
                        sql = sqlInsertInto + ApplicationParameters.getHeaderEvolutionTables() + table;
                        sql += "(";
                        sql += sqlSelect;
                        sql += table;
                        sql += " WHERE ";
                        sql += ApplicationParameters.getCollectionColumn(table);
                        sql += " like ?)";
                        System.out.println("Generated INSERT INTO statement: " + sql);
                        //2. Update the table
                        pStmt = conn.prepareStatement(sql);
                        pStmt.setString(1, db);
                        pStmt.execute();
                        conn.commit();
                        pStmt.close();
                        pStmt = null;
                    } else {
                        System.out.println("TABLE " + table + " DB: " + db + "  ALREADY FILLED");
                    }
                }
            }
            // Closing and nulling the connection here leaves nothing for the finally block's
            // closeConnection to do on the success path.
            conn.close();
            conn = null;
        } catch (SQLException sEx) {
            try {
                // Only the current table's uncommitted insert is undone; tables committed earlier
                // in the loop stay filled.
                conn.rollback();
                System.out.println("An error occured during filling of the evolution database: " + sEx.getMessage());
            } catch (SQLException e) {
                sEx.printStackTrace();
            }
            throw sEx;
        } finally {
            closePreparedStmt(pStmt);
            closeConnection(conn);
        }
    }

    /**
     * Counts the rows the prefixed evolution table already holds for schema db, matching with = on
     * the table's collection column. It runs on the caller's connection and closes only its own
     * statement, which under JDBC also closes the result set; the connection stays open for the
     * caller.
     */
    private int checkDataCollected(String db, String table, Connection conn) throws SQLException {
        String sqlCheckFilled = "SELECT COUNT(*) FROM ";
        PreparedStatement pStmt = null;
        ResultSet rs = null;
        int filled = 0;

        try {
            sqlCheckFilled = sqlCheckFilled + ApplicationParameters.getHeaderEvolutionTables() + table + " WHERE " + ApplicationParameters.getCollectionColumn(table) + "= ?";

            System.out.println("SQL CHECK FILLED statement: " + sqlCheckFilled);

            pStmt = conn.prepareStatement(sqlCheckFilled);
            pStmt.setString(1, db);

            rs = pStmt.executeQuery();

            // COUNT(*) yields exactly one row, so this loop reads that single value.
            while (rs.next()) {
                filled = rs.getInt(1);
            }

        } catch (SQLException sEx) {
            System.out.println("An error occured during checking if the table into db evolution is already filled: " + sEx.getMessage());
            throw sEx;
        } finally {
            closePreparedStmt(pStmt);
        }
        return filled;
    }

    /**
     * Turns the keys of the collection-table map into table names via toString. The order follows
     * the map's key iteration, and an empty map yields an empty vector, in which case
     * collectEvolutionData copies nothing.
     */
    private Vector<String> getEvolutionTables() {
        Vector<String> tables = new Vector<String>();

        Iterator<?> it = ApplicationParameters.getCollectionTables().keySet().iterator();
        while (it.hasNext()) {
            String table = it.next().toString();
            tables.add(table);
        }
        return tables;
    }

    /**
     * Fetches the revision list from the configured repository and inserts a version row for each
     * revision whose schema_name and svn_version pair is not yet stored. All inserts share one
     * transaction committed after the loop, so an SQLException leaves none of this run's rows. An
     * unknown repository type ends the process before any database work starts.
     */
    public void DownloadRevisions() throws SQLException {

        String sql = "INSERT INTO " + ApplicationParameters.getEvolutionTable() +
                    " (schema_name,svn_version,schema_unique_name," +
                    "major_ordinal_version, minor_ordinal_version,tstart,tend)" +
                    " VALUES(?,?,?,?,?,?,?)";

        String sqlCheck = "SELECT * FROM " + ApplicationParameters.getEvolutionTable() + " WHERE schema_name = ? AND svn_version= ?";
        String sqlMajorVersion = "SELECT MAX(major_ordinal_version) FROM " +
                ApplicationParameters.getEvolutionTable() +
                " WHERE schema_name like ? ";

        Vector<DbVersion> revisions = null;
        Connection conn = null;
        PreparedStatement pStmt = null;
        PreparedStatement pStmtCheck = null;
        PreparedStatement pStmtMajor = null;
        ResultSet rs = null;
        ResultSet rsMajor = null;
        int maxMajorVersion = 0;

        try {
            revisions = RepositoryFactory.createRepository().GetRevisions();
        } catch (RepositoryTypeUnknownException rEx) {
            System.out.println("Unable to create the repository:");
            System.out.println(rEx.getMessage());
            System.exit(-1);
        }

        try {
            conn = DbUtil.connect(ApplicationParameters.getDbevolution());
            pStmt = conn.prepareStatement(sql);
            pStmtCheck = conn.prepareStatement(sqlCheck);
            pStmtMajor = conn.prepareStatement(sqlMajorVersion);
            // The trailing % turns the base name into a prefix match, so the maximum covers every
            // schema whose name starts with it.
            pStmtMajor.setString(1, ApplicationParameters.getDbbasename() + "%");
            rsMajor = pStmtMajor.executeQuery();

            // MAX returns one row; when nothing matches, it is SQL NULL, which getInt reads as 0,
            // so numbering then starts from 0.
            while (rsMajor.next()) {
                maxMajorVersion = rsMajor.getInt(1);

            }
            //for cvs, start from the current max plus the number of revisions;
            //the major version then decreases for each inserted revision
            if (ApplicationParameters.getRepoType().equals("cvs")) {
                // Example: with a stored maximum of 5 and 3 revisions, svn-style numbering gives
                // 6, 7, 8 in list order, while cvs starts from 8 and assigns 8, 7, 6. The size
                // counts every revision, including stored ones, so under cvs with only 2 new
                // revisions those get 8 and 7.
                maxMajorVersion += revisions.size();
            }

            //Disable the autocommit and populate the version table
            conn.setAutoCommit(false);

            for (int i = 0; i < revisions.size(); i++) {
                pStmtCheck.setString(1, revisions.get(i).getSchemaName());
                pStmtCheck.setString(2, revisions.get(i).getSvnVersion());
                // Executing the check statement again closes the previous iteration's result set,
                // so only the last one is left for the finally block.
                rs = pStmtCheck.executeQuery();
                // An empty result means the revision is new.
                if (!rs.next()) {
                    pStmt.setString(1, revisions.get(i).getSchemaName());
                    pStmt.setString(2, revisions.get(i).getSvnVersion());
                    // The unique name is the schema name followed by the revision number as
                    // returned by Utils.cleanRevisionNumber.
                    pStmt.setString(3, revisions.get(i).getSchemaName() + Utils.cleanRevisionNumber(revisions.get(i).getSvnVersion()));

                    //for cvs, the major version decreases; otherwise it increases
                    if (ApplicationParameters.getRepoType().equals("cvs")) {
                        // Post-decrement: the current value is stored first and then lowered for
                        // the next new revision.
                        pStmt.setInt(4, maxMajorVersion--);
                    } else {
                        // Incremented before use, so the first new revision gets the maximum plus
                        // one.
                        maxMajorVersion++;
                        pStmt.setInt(4, maxMajorVersion);
                    }

                    // The minor ordinal is always 0 for rows inserted here.
                    pStmt.setInt(5, 0);
                    // Both bounds are built from their getTime() millisecond values, so getTStart
                    // and getTEnd must not be null.
                    pStmt.setTimestamp(6, new Timestamp(revisions.get(i).getTStart().getTime()));
                    pStmt.setTimestamp(7, new Timestamp(revisions.get(i).getTEnd().getTime()));
                    pStmt.execute();
                    System.out.println("DB:" + revisions.get(i).getSchemaName() + revisions.get(i).getSvnVersion() + "INSERTED");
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
     * For each version from DbVersion.getDownloadedDatabases with state 0, checks whether a schema
     * with its unique name exists. If none exists, it obtains the .sql script (downloading it when
     * the file is missing), parses it, creates the database, runs the script and sets the state to
     * 1. Each database uses its own short-lived connections. Failures after the existence check
     * are logged and the loop moves on; an SQLException in that check leaves the method, and an
     * unknown repository type ends the process.
     */
    public void InstallDbs() throws SQLException {
        String pathToSchema = ApplicationParameters.getPathtoschema();
        String sqlCreateDb = "CREATE DATABASE IF NOT EXISTS ";
        String sqlCheckIS = "SELECT COUNT(*) FROM SCHEMATA WHERE SCHEMA_NAME = ?";
        String sqlStateUpd = "UPDATE " + ApplicationParameters.getEvolutionTable()
                + " SET state = 1 WHERE schema_unique_name =?";
        String sqlMysqlErr = "UPDATE " + ApplicationParameters.getEvolutionTable()
                + " SET error_code = ?, error_msg = ? WHERE schema_unique_name=?";
        String sqlExt = ".sql";
        PreparedStatement pStmt = null;
        Statement stmt = null;
        Connection conn = null;
        Connection connS = null;
        // rowCount is shared across iterations, but COUNT(*) always returns a row, so each check
        // overwrites it before it is read.
        int rowCount = 0;

        // 0. Get the downloaded databases
        List<DbVersion> dbs = DbVersion.getDownloadedDatabases();

        for (DbVersion db : dbs) {
            String version = db.getSvnVersion();
            String name = db.getSchemaUniqueName();
            int state = db.getState();
            // 1. Check if the db is installed or not, connect to the information_schema
            if (state == 0) {
                connS = DbUtil.connect("information_schema");
                pStmt = connS.prepareStatement(sqlCheckIS);
                pStmt.setString(1, db.getSchemaUniqueName());
                ResultSet rsCount = pStmt.executeQuery();
                while (rsCount.next()) {
                    rowCount = rsCount.getInt(1);
                }
                rsCount.close();
                connS.close();
                if (rowCount == 0) {
                    // 2. Check if the revision has been downloaded
                    File f = new File(pathToSchema + version + sqlExt);
                    String fdir = ApplicationParameters.getPathtoschema();
                    // The directory is created if needed before a download writes into it.
                    Utils.checkCreateDir(fdir);
                    System.out.println("Checking the schema: " + f.getAbsolutePath() + f.getName());
                    if (!f.exists()) {
                        try {
                            RepositoryFactory.createRepository().DownloadRevision(version, f);
                        } catch (RepositoryTypeUnknownException rEx) {
                            System.out.println("Unable to create the repository:");
                            System.out.println(rEx.getMessage());
                            System.exit(-1);
                        }
                        System.out.println("Schema: " + version + " downloaded");
                    }

                    // 3. Load the queries of the script
                    Vector<Query> queries = new Vector<Query>();
                    SqlScript script = new SqlScript(pathToSchema + version + sqlExt);
                    try {
                        queries = script.loadScript();
                    } catch (IOException e) {
                        System.out.println("Error whil loading the schema: " + e.getMessage());
                        // Skips this database before anything is created, so its state stays 0, no
                        // schema exists and a later run repeats the attempt.
                        continue; // go on with the next db
                    }
                    // 4. Create the new db
                    try {
                        connS = DbUtil.connect("information_schema");
                        stmt = connS.createStatement();
                        // IF NOT EXISTS lets this statement pass when the database is already
                        // there; the name is appended unbound, so it must be a valid identifier.
                        stmt.executeUpdate(sqlCreateDb + name);
                        connS.close();
                        System.out.println("THE DB " + name + " WAS SUCCESSFULLY CREATED");
                        //5. Populate the new db
                        try {
                            connS = DbUtil.connect(name);
                            stmt = connS.createStatement();

                            //5.1 Add the query to ignore the foreign key check
                            stmt.addBatch("SET FOREIGN_KEY_CHECKS=0;");

                            for (int i = 0; i < queries.size(); i++) {
                                stmt.addBatch(queries.get(i).getQuerytext());
                            }

                            //5.2 Re-Enabling the key check
                            stmt.addBatch("SET FOREIGN_KEY_CHECKS=1;");

                            // The batch runs statements in the order they were added. A failing
                            // statement raises BatchUpdateException, a subclass of SQLException,
                            // which the handler below catches to record the error code.
                            stmt.executeBatch();
                            connS.close();

                            // 6 If OK update the DB state in evolution db
                            try {
                                connS = DbUtil.connect(ApplicationParameters.getDbevolution());
                                connS.setAutoCommit(false);
                                pStmt = connS.prepareStatement(sqlStateUpd);
                                pStmt.setString(1, name);
                                pStmt.executeUpdate();
                                connS.commit();
                            } catch (SQLException e) {
                                // Rolling back leaves the state at 0; if the rollback itself
                                // fails, that exception reaches the handler below and is recorded
                                // as an installation error.
                                connS.rollback();
                                System.out.println("AN ERROR OCCUPRED DURING THE UPDATE OF THE STATUS FLAG: " + name
                                        + " MESSAGE: " + e.getMessage());
                            }

                        } catch (SQLException se){
                            System.out.println("AN ERROR IS OCCURED DURING THE INSTALLATION OF THE SCHEMA: " + name
                                    + " MESSAGE: " + se.getMessage());
                            try {
                                connS = DbUtil.connect(ApplicationParameters.getDbevolution());
                                connS.setAutoCommit(false);
                                pStmt = connS.prepareStatement(sqlMysqlErr);
                                // The vendor error code is stored as text, and the message column
                                // is set to an empty string.
                                pStmt.setString(1, Integer.toString(se.getErrorCode()));
                                pStmt.setString(2, "");
                                pStmt.setString(3, name);
                                pStmt.executeUpdate();
                                connS.commit();
                                connS.close();
                            } catch (SQLException se2) {
                                // This rethrow does not leave the method: the enclosing handler
                                // for database creation catches it, logs it and moves on to the
                                // next database.
                                throw se2;
                            }
                        }
                    } catch (SQLException e) {
                        System.out.println("ERROR DURING THE CREATION OF THE DB: " + name + " MESSAGE: "
                                + e.getMessage());
                    } finally {
                        // Cleanup runs for each database that reached step 4; conn is never
                        // assigned, and the helpers ignore null.
                        closeStatement(stmt);
                        closePreparedStmt(pStmt);
                        closeConnection(connS);
                        closeConnection(conn);
                    }
                } else {
                    // Reached when the state is 0 but a schema of that name already exists on the
                    // server; the state is not updated in this case.
                    System.out.println("DB: " + name + " IS ALREADY INSTALLED");
                }
            } else {
                System.out.println("DB: " + name + " IS ALREADY INSTALLED");
            }
        } // for all the dbs


    }

    /**
     * Each close helper ignores null and swallows close errors, so cleanup in a finally block
     * never replaces an exception that is already propagating.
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
     * Runs a query on the evolution database with each parameter bound as a string to placeholders
     * 1 to n in array order, so params needs one entry per placeholder. Each row comes back as an
     * array of column values as text, in column order. SQL NULL becomes a null element, and an
     * empty result gives an empty vector.
     */
    public Vector<String[]> executeStatement(String sql, String[] params) throws SQLException {
        Connection conn = null;
        PreparedStatement pStmt = null;
        ResultSet rs = null;
        int colonne = 0;
        try {
            conn = DbUtil.connect(ApplicationParameters.getDbevolution());
            pStmt = conn.prepareStatement(sql);
            for (int i = 1; i <= params.length; i++) {
                pStmt.setString(i, params[i - 1]);
            }
            rs = pStmt.executeQuery();

            Vector<String[]> result = new Vector<String[]>();
            ResultSetMetaData rsmd = rs.getMetaData();
            colonne = rsmd.getColumnCount();

            while (rs.next()) {
                String[] record = new String[colonne];
                for (int i = 0; i < colonne; i++) {
                    record[i] = rs.getString(i + 1);
                }
                result.add((String[]) record.clone());
            }
            // Resources are closed early on success, and the finally block closes them again;
            // under JDBC, closing an already closed object has no effect.
            closeConnection(conn);
            closePreparedStmt(pStmt);
            return result;
        } catch (SQLException sEx) {
            System.out.println("An error is occured during executing statistic: " + sEx.getMessage());
            throw sEx;

        } finally {
            closeResultSet(rs);
            closeConnection(conn);
            closePreparedStmt(pStmt);
        }
    }

}
