/*
 * Reads a stored schema history and SMO sequence history from a metadata database and prints every
 * candidate inverse SMO as an SQL insert statement. One JDBC connection is opened after the MySQL
 * driver class is loaded, and both history loaders use it. Each SMO, taken across all sequences in
 * order, is paired with the next schema from the history, and its candidate inverse sequences are
 * collected. The helper methods build CREATE OR REPLACE VIEW statements by rewriting a per-table
 * SELECT through PrimRewriteEngine from a schema's version to a target version, with a row of
 * nulls when no rewriting comes back.
 */
package edu.ucla.cs.db.prism.backend.oldtestmain;

import edu.ucla.cs.db.prism.backend.SQL.SQL;
import edu.ucla.cs.db.prism.backend.SQL.SQLUnion;
import edu.ucla.cs.db.prism.backend.ded.DEDSetHistory;
import edu.ucla.cs.db.prism.backend.exception.ErrorRewritingException;
import edu.ucla.cs.db.prism.backend.rewrite.PrimRewriteEngine;
import edu.ucla.cs.db.prism.backend.schema.Schema;
import edu.ucla.cs.db.prism.backend.schema.SchemaHistory;
import edu.ucla.cs.db.prism.backend.schema.SchemaHistoryLoader;
import edu.ucla.cs.db.prism.backend.schema.Table;
import edu.ucla.cs.db.prism.backend.smo.SMOImpl;
import edu.ucla.cs.db.prism.backend.smo.util.SMOSequence;
import edu.ucla.cs.db.prism.backend.smo.util.SMOSequenceHistory;
import edu.ucla.cs.db.prism.backend.smo.util.SMOSequenceHistoryLoader;
import edu.ucla.cs.db.prism.backend.util.Log4JHelper;
import edu.ucla.cs.db.prism.backend.util.db.DBUtil;
import edu.ucla.cs.db.prism.gui.server.DBLoader;

import it.polimi.elet.cautils.configurator.CACmdLineParser;
import it.polimi.elet.cautils.configurator.CAConfiguration;

import java.sql.Connection;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 *
 * This class generates the candidate inverse SMOs of a stored schema history
 * and prints them as SQL inserts.
 *
 */
public class MainSMOInverseGeneration {

    /**
     * Shared static logger, named after the DBLoader class, so its output goes to that class's
     * logger category.
     */
    static Logger logger = Logger.getLogger(DBLoader.class);

    public static void main(String[] args) {
        // Log4J is configured first so that the logger.info calls below use that setup.
        Log4JHelper.log4JSetup(logger);
        CACmdLineParser parser = null;
        // If getInstance throws InstantiationException, the exception is only printed and parser
        // stays null.
        try {
            parser = CACmdLineParser.getInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }

        // Each option is registered with a short flag and a long name, and values are read back
        // from the parsed configuration by the long name.
        parser.addStringParameter('h', "host");
        parser.addStringParameter('u', "dburl");
        parser.addStringParameter('m', "metadbname");
        parser.addStringParameter('u', "username");
        parser.addStringParameter('p', "password");
        parser.addStringParameter('l', "logfile");

        CAConfiguration conf = parser.parse(args);

        String host = (String) conf.getParameterValue("host");
        String dburl = (String) conf.getParameterValue("dburl");
        String metadbname = (String) conf.getParameterValue("metadbname");
        String dbname = (String) conf.getParameterValue("dbname");
        String username = (String) conf.getParameterValue("username");
        String password = (String) conf.getParameterValue("password");

        // Version numbers arrive as strings; Integer.parseInt throws NumberFormatException when a
        // value is absent (null) or not a decimal integer.
        int targetMajor = Integer.parseInt((String) conf.getParameterValue("targetmajor"));
        int targetMinor = Integer.parseInt((String) conf.getParameterValue("targetminor"));
        int sourceMajor = Integer.parseInt((String) conf.getParameterValue("sourcemajor"));
        int sourceMinor = Integer.parseInt((String) conf.getParameterValue("sourceminor"));

        /*
            Output text
        */
        System.out.println("PRIM rewriting query: ");

        /*
         * Establish connection
         */
        try {
            // Loading the driver class by name lets it register with JDBC before DBUtil.connect
            // runs; any failure here is printed and execution goes on.
            Class.forName("com.mysql.jdbc.Driver").newInstance();
        } catch (Exception ex) {
            // handle the error
            ex.printStackTrace();
        }
        // This single connection to the metadata database is handed to both loaders below.
        Connection conn = DBUtil.connect(dburl, metadbname, username, password);

        SchemaHistoryLoader schemaHistoryLoader = new SchemaHistoryLoader(conn, dbname);
        SchemaHistory schemaHistory = schemaHistoryLoader.loadSchemaHistoryFromDB(true);
        logger.info("Schema Loaded");

        SMOSequenceHistoryLoader smoSequenceHistoryLoader = new SMOSequenceHistoryLoader(conn, dbname);
        SMOSequenceHistory smoSequenceHistory = smoSequenceHistoryLoader.loadSMOSequenceHistoryFromDB(false);
        DEDSetHistory dedSetHistory = new DEDSetHistory();

        // The schema iterator is not reset per sequence; the inner loop advances it once for every
        // SMO.
        Iterator<SMOSequence> smoIt = smoSequenceHistory.smoSequences.iterator();
        Iterator<Schema> schemas = schemaHistory.schemas.iterator();
        System.out.println("SCHEMA AND SMOs LOADED.");

        /*
         * inverses extraction 
         */
        Vector<SMOSequence> inverse = new Vector<SMOSequence>();
        // The k-th SMO overall is paired with the k-th schema in history order. For example,
        // sequences [A, B] and [C] with schemas S0, S1, S2 give A with S0, B with S1 and C with
        // S2. If there are fewer schemas than SMOs, schemas.next() throws NoSuchElementException.
        while (smoIt.hasNext()) {
            SMOSequence ss = smoIt.next();
            Iterator<SMOImpl> sIt = ss.smos.iterator();
            while (sIt.hasNext()) {
                Schema currentSchema = schemas.next();
                SMOImpl smo = sIt.next();
                // Each SMO can yield several candidate inverse sequences, and all of them are
                // appended in generation order.
                inverse.addAll(smo.getCandidateInverses(currentSchema));
            }
        }

        // Second pass: the collected sequences are flattened, and one insert is printed per SMO,
        // in the order the inverses were generated.
        Iterator<SMOSequence> invit = inverse.iterator();
        while (invit.hasNext()) {
            SMOSequence ss = invit.next();
            Iterator<SMOImpl> smoit = ss.smos.iterator();
            while (smoit.hasNext()) {
                SMOImpl smoimpl = smoit.next();
                // The insert goes to the TEMPSMO table of the given metadbname, labelled with the
                // given dbname.
                System.out.println(smoimpl.toSQLInsertString(metadbname + ".TEMPSMO", dbname, 1));
            }
        }
    }


    /**
     * Builds views only for schemas whose versionID is 0, each rewritten toward
     * targetMajor.targetMinor. A single engine is shared by every schema in the loop.
     */
    private static Vector<String> generateAllMajorVersionView(String dbname, int targetMajor, int targetMinor,
                                                              SchemaHistory schemaHistory, DEDSetHistory dedSetHistory) {
        PrimRewriteEngine engine = new PrimRewriteEngine(schemaHistory, dedSetHistory);
        Vector<String> views = new Vector<String>();

        for (Iterator<Schema> schemas = schemaHistory.schemas.iterator(); schemas.hasNext(); ) {
            Schema schema = schemas.next();
            if (schema.versionID != 0) continue;
            views.addAll(viewForSchema(dbname, engine, schema, targetMajor, targetMinor));
        }
        return views;
    }

    /**
     * Keeps only schemas whose major and minor versions both equal the source pair. If several
     * schemas match, all their views are appended; if none match, the result is empty.
     */
    private static Vector<String> generateViewsForVersion(String dbname, int sourceMajor, int sourceMinor, int targetMajor, int targetMinor,
                                                          SchemaHistory schemaHistory, DEDSetHistory dedSetHistory) {
        PrimRewriteEngine engine = new PrimRewriteEngine(schemaHistory, dedSetHistory);
        Vector<String> views = new Vector<String>();

        for (Iterator<Schema> schemas = schemaHistory.schemas.iterator(); schemas.hasNext(); ) {
            Schema schema = schemas.next();
            if (schema.minorVersionID != sourceMinor || schema.versionID != sourceMajor) continue;
            views.addAll(viewForSchema(dbname, engine, schema, targetMajor, targetMinor));
        }
        return views;
    }

    /**
     * Produces one statement per table of the schema. The view name uses dbname, an underscore and
     * only the major version, so for dbname "db" and schema 2.1, table emp becomes db_2.emp.
     * Schemas that differ only in minor version therefore produce the same view names.
     */
    private static Vector<String> viewForSchema(String dbname, PrimRewriteEngine engine, Schema schema, int targetMajor, int targetMinor) {
        Vector<String> views = new Vector<String>();
        for (Iterator<Table> tableIt = schema.getTables().iterator(); tableIt.hasNext(); ) {
            Table tab = tableIt.next();
            // Prints a SQL comment line per table, for example "-- 2.1 -> 3.0".
            System.out.println("-- " + schema.versionID + "." + schema.minorVersionID + " -> " + targetMajor + "." + targetMinor);
            String view = "CREATE OR REPLACE VIEW " + dbname + "_" + schema.versionID + "." + tab.getTableName();
            view += "(" + tab.getColumnsString() + ")";
            view += " AS \n";

            String v = null;
            // The input query selects the table's columns from the table under alias t.
            SQL inputSQL = new SQL("SELECT " + tab.getColumnsStringMars() + " FROM " + tab.getTableName() + " t;");
            SQLUnion sqlUnion = null;
            try {
                // Arguments go target version first, then the schema's own version as the source.
                // A thrown ErrorRewritingException is printed and leaves sqlUnion null, which
                // sends the table to the null fallback.
                sqlUnion = engine.rewrite(inputSQL, targetMajor, targetMinor, schema.versionID, schema.minorVersionID);
            } catch (ErrorRewritingException e) {
                e.printStackTrace();
            }
            // In the fallback the CREATE header is not included, so the statement is a bare
            // SELECT: three columns give "SELECT null,null,null;" and zero columns give "SELECT
            // ;". On success the header is joined with the union rendered against the dbname_main
            // database.
            if (sqlUnion == null) {
                // no rewriting available: select one null per column
                String nulls = "";
                for (int i = 0; i < tab.getColumns().size(); i++) {
                    nulls += "null";
                    // A comma follows every null except the last one.
                    if (i != tab.getColumns().size() - 1) nulls += ",";
                }
                v = "SELECT " + nulls + ";";
            } else
                v = view + sqlUnion.toViewString(dbname + "_main") + ";";

            // Each statement is both kept in the returned vector and printed.
            views.add(v);
            System.out.println(v);
        }
        return views;
    }


}
