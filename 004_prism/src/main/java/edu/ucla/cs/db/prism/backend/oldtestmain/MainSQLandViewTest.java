package edu.ucla.cs.db.prism.backend.oldtestmain;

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
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Connects to MySQL, loads the schema history and SMO sequence history for dbname, and prints each
 * SQL line that getSQLDDL returns, starting from the first schema.
 */
public class MainSQLandViewTest {


	static Logger logger;
	static{
		// The logger is taken for DBLoader.class, so these messages appear under that class's name
		// and follow its log settings.
		logger = Logger.getLogger(DBLoader.class);
	}
	
	public static void main(String[] args) {
		
		Log4JHelper.log4JSetup(logger);
		
		// If getInstance throws, par stays null and the println below throws NullPointerException.
		CACmdLineParser par=null;
		try {
			par = CACmdLineParser.getInstance();
		} catch (InstantiationException e1) {
			e1.printStackTrace();
		}
		
		System.out.println(par.toString());
		
		//Add the possible options that can be loaded from the command line (or from config file)
		
		// DB connnection host
		par.addStringParameter('h', "host");
		
		// The dburl is a parameter to access to the database containing the mysql db where you load the preprocessed XML schema and SMOs
		// DB connection server.
		par.addStringParameter('u', "dburl");
		
		// The metadbname is a parameter to access to the database containing the mysql db where you load the schemas and SMOs histories
		// DB connection metadata table. Where I store metadata,
		// e.g. SMOSequenceHistory, preprocessed results, et al.
		par.addStringParameter('m', "metadbname");
		
		// The dbname is a parameter to access to the database
		// E.g. the dbname could be command line param : -d or --dbname   "wikipedia"
		// DB connection data table, where I store schema history and its data.
		// e.g. wikipedia
		par.addStringParameter('d', "dbname");
		
		//username (for instance could be "root" or whatever name you'll use for the database)
		
		// DB connection username.
		par.addStringParameter('u', "username");
		
		//password (relative to the above username)
		// DB connection password.
		par.addStringParameter('p', "password");
		
		// ---- Begin running data ----
		par.addStringParameter('l', "logfile");		
		// target view SQL
		par.addStringParameter('l', "viewfile");		
		// ---- End running data ----
		
		CAConfiguration conf = par.parse(args);
		
	    String host = (String) conf.getParameterValue("host");
 	   	String dburl = (String) conf.getParameterValue("dburl");
 	   	String metadbname = (String) conf.getParameterValue("metadbname");
 	   	String dbname = (String) conf.getParameterValue("dbname");
 	   	String username = (String) conf.getParameterValue("username");
 	   	String password = (String) conf.getParameterValue("password");

 	   	String viewfile = (String) conf.getParameterValue("viewfile");

		
		System.out.println("PRIM SMO to VIEW from DB  : ");
		

		try {
			// Loads the MySQL JDBC driver class so the connection below can find it. A failure
			// here is only printed, and the connect is still tried.
			Class.forName("com.mysql.jdbc.Driver").newInstance();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		System.out.println(dburl);
		System.out.println(metadbname);
		System.out.println(username);
		// the password itself is never printed
		System.out.println(password == null ? null : "****");
		// The connection opens metadbname, not dbname. dbname reaches the loaders as a separate
		// argument.
		Connection conn = DBUtil.connect(dburl, metadbname, username, password);
		logger.info("Connected to the DB:" + dburl + " " + metadbname + " " + username);	
		
		
		SchemaHistoryLoader shl = new SchemaHistoryLoader(conn,dbname);
		SchemaHistory schemaHistory = shl.loadSchemaHistoryFromDB(false);
		logger.info("Schema Loaded");			

		
		SMOSequenceHistoryLoader sshl = new SMOSequenceHistoryLoader(conn, dbname);
		SMOSequenceHistory ssh = sshl.loadSMOSequenceHistoryFromDB(true);	
		
		
		// Starts from the earliest loaded schema, so the loaded history must hold at least one
		// schema.
		Vector<String> dataMigration = ssh.getSQLDDL(schemaHistory.schemas.firstElement(), dbname);
		Iterator<String> iterator = dataMigration.iterator();
		while (iterator.hasNext()) {
			System.out.println(iterator.next());			
		}
	}
	
}
