/*
 * Command-line tool that reads connection settings, opens a JDBC connection to the meta database,
 * loads the DED set history for dbname and prints it. The parsed values go straight from the
 * configuration into DBUtil.connect and then into DEDSetHistoryLoader. The loaded history is only
 * printed to standard output, not stored anywhere. The host value is echoed to the console but not
 * passed to the connect call.
 */
package edu.ucla.cs.db.prism.backend;

import edu.ucla.cs.db.prism.backend.ded.DEDSetHistory;
import edu.ucla.cs.db.prism.backend.ded.DEDSetHistoryLoader;
import edu.ucla.cs.db.prism.backend.util.Log4JHelper;
import edu.ucla.cs.db.prism.backend.util.db.DBUtil;

import it.polimi.elet.cautils.configurator.CACmdLineParser;
import it.polimi.elet.cautils.configurator.CAConfiguration;

import java.sql.Connection;

import org.apache.log4j.Logger;

public class MainDEDLoader {
	
	static Logger logger = Logger.getLogger(MainDEDLoader.class);
	
	public static void main(String args[]) {
		// Logging is set up first so that the connect and load steps below can log.
		Log4JHelper.log4JSetup(logger);
		CACmdLineParser par = null;
		try {
			par = CACmdLineParser.getInstance();
		} catch (InstantiationException e1) {
			e1.printStackTrace();
		}
		
		par.addStringParameter('h', "host");
		par.addStringParameter('u', "dburl");
		par.addStringParameter('m', "metadbname");
		par.addStringParameter('u', "username");
		par.addStringParameter('p', "password");
		par.addStringParameter('l', "logfile");
		CAConfiguration conf = par.parse(args);

		String host 			= (String)conf.getParameterValue("host");
		String dburl		= (String)conf.getParameterValue("dburl");
		String metadbname	= (String) conf.getParameterValue("metadbname");
		String dbname	= (String) conf.getParameterValue("dbname");
		String username		= (String)conf.getParameterValue("username");
		String password		= (String)conf.getParameterValue("password");

		System.out.println("PRIM is about to be executed with the follwing parameters:");
		System.out.println("  - host: " + host);
		System.out.println("  - user: " + username);
		System.out.println("  - pass: ****");
		System.out.println("  - metadb: " + metadbname);

		try {
			// Registers the MySQL JDBC driver by class name; a failure is only printed, so the
			// connect call below still runs.
			Class.forName("com.mysql.jdbc.Driver").newInstance();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		Connection conn = DBUtil.connect(dburl, metadbname, username, password);
		logger.info("Connected to the DB:" + dburl + " " + metadbname + " " + username);
		// The history is loaded for dbname over the connection opened to metadbname.
		DEDSetHistoryLoader shl = new DEDSetHistoryLoader(conn, dbname);
		DEDSetHistory sh = shl.loadDEDSetHistoryFromDB();
		
		System.out.println(sh);
		
		logger.info("Schema Loaded");
	}

}
