/*
 * Loads a schema history and an SMO sequence history from a MySQL metadata database. It turns
 * every SMO into a DED set tagged with its source and target versions, composes the sets between
 * versions 41.0 and 42.0, prints the result and exits with status 1. The schema iterator is shared
 * across all SMO sequences, so the pairing of SMOs with schema versions depends on both histories
 * being stored in the same order.
 */
package edu.ucla.cs.db.prism.backend.oldtestmain;

import edu.ucla.cs.db.prism.backend.SQL.SQL;
import edu.ucla.cs.db.prism.backend.SQL.SQLUnion;
import edu.ucla.cs.db.prism.backend.compose.DEDComposition;
import edu.ucla.cs.db.prism.backend.ded.DEDSet;
import edu.ucla.cs.db.prism.backend.ded.DEDSetHistory;
import edu.ucla.cs.db.prism.backend.exception.ErrorRewritingException;
import edu.ucla.cs.db.prism.backend.rewrite.PrimRewriteEngine;
import edu.ucla.cs.db.prism.backend.schema.Schema;
import edu.ucla.cs.db.prism.backend.schema.SchemaHistory;
import edu.ucla.cs.db.prism.backend.schema.SchemaHistoryLoader;
import edu.ucla.cs.db.prism.backend.smo.SMOImpl;
import edu.ucla.cs.db.prism.backend.smo.util.SMOSequence;
import edu.ucla.cs.db.prism.backend.smo.util.SMOSequenceHistory;
import edu.ucla.cs.db.prism.backend.smo.util.SMOSequenceHistoryLoader;
import edu.ucla.cs.db.prism.backend.util.Log4JHelper;
import edu.ucla.cs.db.prism.backend.util.Stopwatch;
import edu.ucla.cs.db.prism.backend.util.db.DBUtil;
import edu.ucla.cs.db.prism.gui.server.DBLoader;

import it.polimi.elet.cautils.configurator.CACmdLineParser;
import it.polimi.elet.cautils.configurator.CAConfiguration;

import java.sql.Connection;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class MainComposeTest {

	/**
	 * The logger is obtained under DBLoader's class name, so messages from this class appear in
	 * that category.
	 */
	static Logger logger = Logger.getLogger(DBLoader.class);

	public static void main(String[] args) {

		//initiate logger
		Log4JHelper.log4JSetup(logger);

		//Init cmdline parser
		CACmdLineParser par = null;
		try {
			par = CACmdLineParser.getInstance();
		} catch (InstantiationException e) {
			e.printStackTrace();
		}

		//Registering parameters
		par.addStringParameter('h', "host");
		par.addStringParameter('u', "dburl");
		par.addStringParameter('m', "metadbname");
		par.addStringParameter('u', "username");
		par.addStringParameter('p', "password");
		par.addStringParameter('l', "logfile");


		//Parsing
		CAConfiguration conf = par.parse(args);

		//Retrieve values
		String host = (String)conf.getParameterValue("host");
		String dburl = (String)conf.getParameterValue("dburl");
		String metadbname = (String)conf.getParameterValue("metadbname");
		String dbname = (String)conf.getParameterValue("dbname");

		//User
		String username = (String)conf.getParameterValue("username");
		String password = (String)conf.getParameterValue("password");


		System.out.println("PRIM rewriting query: ");


		try {
			// Loading the MySQL driver class registers it for the JDBC connection made next. A
			// failure is only printed, and the run continues.
			Class.forName("com.mysql.jdbc.Driver").newInstance();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		Connection conn = DBUtil.connect(dburl, metadbname, username, password);
		System.out.println("Connected to the DB:" + dburl + " " + metadbname + " " + username);

		//load schema history
		SchemaHistoryLoader shl = new SchemaHistoryLoader(conn, dbname);
		SchemaHistory schemaHistory = shl.loadSchemaHistoryFromDB();
		logger.info("Schema Loaded");

		//load SMO sequence history
		SMOSequenceHistoryLoader sshl = new SMOSequenceHistoryLoader(conn, dbname);
		SMOSequenceHistory ssh = sshl.loadSMOSequenceHistoryFromDB();
		DEDSetHistory dedSetHistory = new DEDSetHistory();

		Iterator<SMOSequence> smoIt = ssh.smoSequences.iterator();
		// This iterator is created once, outside both loops, so it advances one schema per SMO
		// across every sequence. For example, with schemas 1.0, 1.1 and 2.0 and sequences [a] and
		// [b], a gets 1.0 and b gets 1.1. If there are more SMOs than schemas, next() throws
		// NoSuchElementException.
		Iterator<Schema> schemas = schemaHistory.schemas.iterator();
		System.out.println("Number of major and minor versions in schema history: " + schemaHistory.size());
		while (smoIt.hasNext()) {
			SMOSequence ss = smoIt.next();
			Iterator<SMOImpl> sIt = ss.smos.iterator();
			while (sIt.hasNext()) {
				// each SMO is applied to the next schema version in the history
				Schema currentSchema = schemas.next();
				SMOImpl smo = sIt.next();
				// The DEDs are built against the schema the SMO starts from. The SMO's own version
				// numbers are then copied onto the set so composition can locate it by version.
				DEDSet ds = smo.getAllDEDs(currentSchema);
				ds.sourceVersion = smo.getSourceMajor();
				ds.minorSourceVersion = smo.getSourceMinor();
				ds.targetVersion = smo.getTargetMajor();
				ds.minorTargetVersion = smo.getTargetMinor();
				dedSetHistory.add(ds);
			}
		}
		// compose various SMO sequences to generate DEDs
		DEDComposition dedComposeEngine = new DEDComposition(schemaHistory, dedSetHistory);

		// compose merges the DED sets lying between major version 41, minor 0, and major version
		// 42, minor 0 into a single set.
		DEDSet dedSet = dedComposeEngine.compose(41, 0, 42, 0);

		System.out.println("Finished DED composition task");
		System.out.println(dedSet);
		// The process stops here with status 1, right after the composed DEDs are printed.
		System.exit(1);
		// test the rewrite engine
		PrimRewriteEngine pre = new PrimRewriteEngine(schemaHistory, dedSetHistory);
		SQL inputSQL = getSQL();
		System.out.println(inputSQL);
		System.out.println("\nINTO query:");

		// rewrite the query
		Stopwatch timer = new Stopwatch();
		timer.start();
		SQLUnion sqlUnion = null;

		try {
			// The rewrite uses the same 41.0 to 42.0 pair as the composition above.
			sqlUnion = pre.rewrite(inputSQL, 41, 0, 42, 0);
		} catch (ErrorRewritingException e) {
			e.printStackTrace();
		}
		timer.stop();
		System.out.print(sqlUnion);
		System.out.println("\nRewriting elapsed time: " + timer.getElapsedTime() + " ms");
	}

	private static SQL getSQL() {
		// Both queries are constructed from SQL text, but only q42, which reads table cur1, is
		// returned.
		SQL q1= new SQL("SELECT S0=u.user_id FROM user_rights u;");
		SQL q42= new SQL("SELECT S0=c.old_flags FROM cur1 c;");
		return q42;
	}

}
