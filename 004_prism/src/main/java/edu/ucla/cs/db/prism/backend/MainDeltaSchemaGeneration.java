/*
 * Builds a finer-grained schema history by replaying each schema's SMO sequence and recording
 * every intermediate schema as a minor version. Both the schema history and the SMO sequence
 * history are read through the metadb connection and paired by position, so the i-th schema goes
 * with the i-th sequence. Each schema from the loaded history is added to the output, followed by
 * the schemas obtained by applying its sequence's SMOs one at a time. The combined history is then
 * written through a second connection.
 */
package edu.ucla.cs.db.prism.backend;

import edu.ucla.cs.db.prism.backend.schema.Schema;
import edu.ucla.cs.db.prism.backend.schema.SchemaHistory;
import edu.ucla.cs.db.prism.backend.schema.SchemaHistoryLoader;
import edu.ucla.cs.db.prism.backend.schema.exception.IllegalSMOException;
import edu.ucla.cs.db.prism.backend.smo.SMOImpl;
import edu.ucla.cs.db.prism.backend.smo.util.SMOSequence;
import edu.ucla.cs.db.prism.backend.smo.util.SMOSequenceHistory;
import edu.ucla.cs.db.prism.backend.smo.util.SMOSequenceHistoryLoader;
import edu.ucla.cs.db.prism.backend.util.Log4JHelper;
import edu.ucla.cs.db.prism.backend.util.db.DBUtil;

import it.polimi.elet.cautils.configurator.CACmdLineParser;
import it.polimi.elet.cautils.configurator.CAConfiguration;

import java.sql.Connection;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class MainDeltaSchemaGeneration {
	
	static Logger logger = Logger.getLogger(MainDeltaSchemaGeneration.class);
	
	public static void main(String args[]) {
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
			Class.forName("com.mysql.jdbc.Driver").newInstance();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		Connection conn = DBUtil.connect(dburl, metadbname, username, password);
		// This second connection targets the fixed database prim_metadb2 and is used only to write
		// the output history, so metadbname is only read from.
		Connection conn2 = DBUtil.connect(dburl, "prim_metadb2", username, password);
		logger.info("Connected to the DB:" + dburl + " " + metadbname + " " + username);
		
		SMOSequenceHistoryLoader smosshl = new SMOSequenceHistoryLoader(conn, dbname);
		SMOSequenceHistory smossh = smosshl.loadSMOSequenceHistoryFromDB();
		SchemaHistoryLoader shl = new SchemaHistoryLoader(conn, dbname);
		SchemaHistory sh = shl.loadSchemaHistoryFromDB();
		
		SchemaHistory shoutput = new SchemaHistory();
		
		// Interleave each schema with the intermediate schemas produced by its SMO sequence
		Iterator<Schema> schemaIt = sh.schemas.iterator();
		Iterator<SMOSequence> smoIt = smossh.smoSequences.iterator();
		// When there are fewer sequences than schemas, the remaining schemas are copied to the
		// output alone; any extra sequences are never read.
		while(schemaIt.hasNext()) {
			Schema schema = schemaIt.next();
			shoutput.addSchema(schema);
			if(smoIt.hasNext()) {
				SMOSequence sequence = smoIt.next();
				Iterator<SMOImpl> smoit = sequence.smos.iterator();
				// index counts the SMOs tried, starting at 1, and becomes the minor version of the
				// schema each one produces.
				int index = 0;
				while(smoit.hasNext()) {
					index++;
					SMOImpl smo = smoit.next();
					
					try {
						// If an SMO is rejected, schema keeps its previous value and the loop
						// moves on to the next SMO without renumbering or adding it.
						schema = schema.cloneApplySMO(smo);
					} catch (IllegalSMOException e) {
						e.printStackTrace();
						continue;
					}
					System.out.println(schema.toStringWithMetadata());
					// Example: for SMOs s1, s2, s3 the results get minor versions 1, 2 and 3. Only
					// the results of s1 and s2 are added here, because hasNext() is false after
					// s3, so the last SMO's result is not stored.
					schema.minorVersionID = index;
					if(smoit.hasNext()) {
						shoutput.addSchema(schema);
					}
				}
			}
			
		}
		
		SchemaHistoryLoader shl2 = new SchemaHistoryLoader(conn2, dbname);
		shl2.storeSchemaHistoryToDB(shoutput);
		
		logger.info("Schema Loaded");
	}
}
