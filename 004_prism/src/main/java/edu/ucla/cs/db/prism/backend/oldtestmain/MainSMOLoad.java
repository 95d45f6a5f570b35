/*
 * Reads database settings from the command line, prints them with the password masked, loads the
 * MySQL JDBC driver and opens a connection through DBUtil. It then hands that connection and the
 * "dbname" value to SMOSequenceHistoryLoader, loads the sequence history and prints its string
 * form. The steps must run in this order, because the loader works on the connection opened just
 * before it.
 */
package edu.ucla.cs.db.prism.backend.oldtestmain;

import edu.ucla.cs.db.prism.backend.smo.util.SMOSequenceHistory;
import edu.ucla.cs.db.prism.backend.smo.util.SMOSequenceHistoryLoader;
import edu.ucla.cs.db.prism.backend.util.Log4JHelper;
import edu.ucla.cs.db.prism.backend.util.db.DBUtil;

import it.polimi.elet.cautils.configurator.CACmdLineParser;
import it.polimi.elet.cautils.configurator.CAConfiguration;

import java.sql.Connection;

import org.apache.log4j.Logger;

public class MainSMOLoad {

	/**
	 * Passed to Log4JHelper.log4JSetup at the start of main, before it is used to log the
	 * connection message.
	 */
	static Logger logger = Logger.getLogger(MainSMOLoad.class);



	public static void main(String args[]) {


		Log4JHelper.log4JSetup(logger);
		CACmdLineParser par= null;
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
		// Values are looked up by their long names and cast to String, so each parameter has to be
		// registered above under that name.
		CAConfiguration conf = par.parse(args);

		// host is only printed; the connection below is built from dburl, metadbname, username and
		// password.
		String host = (String) conf.getParameterValue("host");
		String dburl = (String) conf.getParameterValue("dburl");
		String metadbname = (String) conf.getParameterValue("metadbname");
		String dbname = (String) conf.getParameterValue("dbname");
		String username = (String) conf.getParameterValue("username");
		String password = (String) conf.getParameterValue("password");

		System.out.println("PRIM is about to be executed with the follwing parameters:");
		System.out.println("  - host: " + host);
		System.out.println("  - user: " + username);
		// the password itself is never printed
		System.out.println("  - pass: " + (password != null ? "********" : null));
		System.out.println("  - metadb: " + metadbname);


		try {
			// Loading the class registers the MySQL driver with JDBC so the connect call can find
			// it; a failure is only printed and execution goes on.
			Class.forName("com.mysql.jdbc.Driver").newInstance();

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		Connection conn = DBUtil.connect(dburl, metadbname, username, password);
		logger.info("Connected to the DB:" + dburl + " " + metadbname + " " + username);

		// The connection is opened on metadbname, while the loader receives dbname to pick which
		// history to read.
		SMOSequenceHistoryLoader sshl = new SMOSequenceHistoryLoader(conn, dbname);
		SMOSequenceHistory ssh = sshl.loadSMOSequenceHistoryFromDB();

		System.out.println(ssh.toString());

	}


}
