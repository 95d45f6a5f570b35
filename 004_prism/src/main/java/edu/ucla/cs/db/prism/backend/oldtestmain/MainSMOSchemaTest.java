/*
 * Goes through the same command-line and connection setup as the SMO loader, then loads two
 * histories from the database: the stored schema history and the SMO sequence history. If the
 * schema history has an oldest major version, it builds a new SchemaHistory from that schema, the
 * SMO sequence and the loaded history, and prints "SCHEMA CHECKED". Both loaders share one open
 * connection and the same dbname. The schema history must be loaded first, because its oldest
 * major version is the starting point for the checked history.
 */
package edu.ucla.cs.db.prism.backend.oldtestmain;

import edu.ucla.cs.db.prism.backend.schema.Schema;
import edu.ucla.cs.db.prism.backend.schema.SchemaHistory;
import edu.ucla.cs.db.prism.backend.schema.SchemaHistoryLoader;
import edu.ucla.cs.db.prism.backend.smo.util.SMOSequenceHistory;
import edu.ucla.cs.db.prism.backend.smo.util.SMOSequenceHistoryLoader;
import edu.ucla.cs.db.prism.backend.util.Log4JHelper;
import edu.ucla.cs.db.prism.backend.util.db.DBUtil;
import edu.ucla.cs.db.prism.gui.server.DBLoader;

import it.polimi.elet.cautils.configurator.CACmdLineParser;
import it.polimi.elet.cautils.configurator.CAConfiguration;

import java.sql.Connection;

import org.apache.log4j.Logger;

public class MainSMOSchemaTest {

	/**
	 * Logs under the DBLoader class's category rather than this class's.
	 */
	static Logger logger = Logger.getLogger(DBLoader.class);

	public static void main(String args[]) {
		Log4JHelper.log4JSetup(logger);
		CACmdLineParser par = null;
		try {
			par = CACmdLineParser.getInstance();
		} catch (InstantiationException e) {
			e.printStackTrace();
		}
		par.addStringParameter('h', "host");
		par.addStringParameter('u', "dburl");
		par.addStringParameter('m', "metadbname");
		par.addStringParameter('u', "username");
		par.addStringParameter('p', "password");
		par.addStringParameter('l', "logfile");
		CAConfiguration conf = par.parse(args);

		String host = (String) conf.getParameterValue("host");
		String dburl = (String) conf.getParameterValue("dburl");
		String metadbname = (String) conf.getParameterValue("metadbname");
		String dbname = (String) conf.getParameterValue("dbname");
		String username = (String) conf.getParameterValue("username");
		String password = (String) conf.getParameterValue("password");

		System.out.println("PRIM rewriting query: ");

		try {
			// Registers the MySQL JDBC driver before DBUtil.connect; a failure is printed and the
			// run continues.
			Class.forName("com.mysql.jdbc.Driver").newInstance();

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		Connection conn = DBUtil.connect(dburl, metadbname, username, password);
		logger.info("Connected to the DB:" + dburl + " " + metadbname + " " + username);
		System.out.println("Connected to the DB:" + dburl + " " + metadbname + " " + username);

		SchemaHistoryLoader shl = new SchemaHistoryLoader(conn, dbname);
		// The schema loader is called with true and the SMO loader with false; both read through
		// the same connection and dbname.
		SchemaHistory schemaHistory = shl.loadSchemaHistoryFromDB(true);
		logger.info("Schema Loaded");

		SMOSequenceHistoryLoader sshl = new SMOSequenceHistoryLoader(conn, dbname);
		SMOSequenceHistory ssh = sshl.loadSMOSequenceHistoryFromDB(false);

		Schema oldestMajorVersion = schemaHistory.getOldestMajorVersion();
		// With no oldest major version, the program stops without printing "SCHEMA CHECKED", and
		// no checked history is built.
		if(oldestMajorVersion == null){
			//error, oldest version empty
			return;
		}
		
		// Combines the starting schema, the SMO sequence and the loaded history into a new
		// SchemaHistory; reaching the next line means this constructor returned normally.
		SchemaHistory checkedSchemaHistory = new SchemaHistory(oldestMajorVersion, ssh, schemaHistory);

		System.out.println("SCHEMA CHECKED");

	}

}
