/*
 * Loads a stored schema history and SMO sequence history from a MySQL metadata database, then
 * replays every SMO against a working schema, in order. For each SMO it derives a DED set from the
 * schema as it stands just before that SMO, stamps the set with the SMO's version numbers and
 * keeps a snapshot of that schema. The DED sets and snapshots are then handed to
 * PrimRewriteEngine, which rewrites a plain select over each table of one version into another
 * version. Each rewrite becomes a CREATE OR REPLACE VIEW statement, which is printed and
 * collected.
 */
package edu.ucla.cs.db.prism.backend.oldtestmain;

import edu.ucla.cs.db.prism.backend.SQL.SQL;
import edu.ucla.cs.db.prism.backend.SQL.SQLUnion;
import edu.ucla.cs.db.prism.backend.ded.DEDSet;
import edu.ucla.cs.db.prism.backend.ded.DEDSetHistory;
import edu.ucla.cs.db.prism.backend.exception.ErrorRewritingException;
import edu.ucla.cs.db.prism.backend.rewrite.PrimRewriteEngine;
import edu.ucla.cs.db.prism.backend.schema.Schema;
import edu.ucla.cs.db.prism.backend.schema.SchemaHistory;
import edu.ucla.cs.db.prism.backend.schema.SchemaHistoryLoader;
import edu.ucla.cs.db.prism.backend.schema.Table;
import edu.ucla.cs.db.prism.backend.schema.exception.IllegalSMOException;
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

public class MainNEWSMOTEST
{
	// logger
	static Logger logger = Logger.getLogger(DBLoader.class); 

	public static void main(String[] args) 
	{
		Log4JHelper.log4JSetup(logger);

		CACmdLineParser par = null;
		try {
			par = CACmdLineParser.getInstance();
		}
		catch (InstantiationException e) {e.printStackTrace();} 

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
		
		int creationMajor = Integer.parseInt((String) conf.getParameterValue("targetmajor"));
		int creationMinor = Integer.parseInt((String) conf.getParameterValue("targetminor"));
		
		int latestMajor = Integer.parseInt((String) conf.getParameterValue("sourcemajor")); 
		int latestMinor = Integer.parseInt((String) conf.getParameterValue("sourceminor"));
		 
		System.out.println("PRIM rewriting query: ");
		
		Connection conn;
		try {	
			// Loads the MySQL JDBC driver class by name so the driver is available before
			// DBUtil.connect; a failure here is only printed and the connection is still
			// attempted.
			Class.forName("com.mysql.jdbc.Driver").newInstance();	
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		conn = DBUtil.connect(dburl, metadbname, username, password);

		SchemaHistoryLoader shl = new SchemaHistoryLoader(conn, dbname);
		SchemaHistory schemaHistory = shl.loadSchemaHistoryFromDB(true);
		SchemaHistory schemaHistoryInverse = new SchemaHistory();
		logger.info("Schema Loaded");
		
		SMOSequenceHistoryLoader sshl = new SMOSequenceHistoryLoader(conn, dbname);
		SMOSequenceHistory ssh = sshl.loadSMOSequenceHistoryFromDB(false);
		DEDSetHistory dedSetHistory = new DEDSetHistory();		

		Iterator<SMOSequence> smoIt = ssh.smoSequences.iterator();
		
		Iterator<Schema>  schemas = schemaHistory.schemas.iterator();
		
		System.out.println("SCHEMA AND SMOs LOADED.");
		
		// The first schema of the loaded history is the starting state that every SMO is then
		// applied to, one after another.
		Schema currentSchema  = schemas.next();		
		SMOImpl smo = null;
		
		while(smoIt.hasNext())
		{
			SMOSequence ss = smoIt.next();
			Iterator<SMOImpl> sIt = ss.smos.iterator();
			
			while(sIt.hasNext())
			{
				// The previous SMO is applied only when the loop comes round again, so the DEDs
				// below are computed against the schema as it was before the current SMO; smo is
				// kept across sequences, so the first pass of a new sequence applies the last SMO
				// of the one before.
				if(smo != null)
				{
					//SCHEMA EVOLUTION INCREMENTAL!!
					try {
						currentSchema.applySMO(smo);
					} catch (IllegalSMOException e) {
						e.printStackTrace();
					}		
				}
				
				System.out.println(currentSchema.toStringWithMetadata());
				smo = sIt.next();
				System.out.println(smo.toMetadataString());			
								
				// Each DED set records the major and minor source and target versions of the SMO
				// it came from.
				DEDSet ds = smo.getAllDEDs(currentSchema);
				ds.sourceVersion = smo.getSourceMajor();
				ds.minorSourceVersion = smo.getSourceMinor();
				ds.targetVersion = smo.getTargetMajor();
				ds.minorTargetVersion = smo.getTargetMinor();
				
				dedSetHistory.add(ds);
				// Stored through clone() because the same currentSchema object is passed to
				// applySMO on later passes, so each snapshot is the schema the matching DED set
				// was derived from.
				schemaHistoryInverse.schemas.add(currentSchema.clone());
			}
			
		}

		System.out.println("SMO TO DED COMPUTED");
		
		// Walks twenty adjacent major version pairs downwards: i = 48 builds views for schema 47.0
		// rewritten from version 48.0, and the last pass, i = 29, builds them for 28.0 from 29.0.
		for(int i=48; i>28; i--)
		{	
			generateViewsForVersion(dbname, i, 0, i-1,0, schemaHistoryInverse, dedSetHistory);
		}
	}
	
	/**
	 * Collects views for every schema whose major version is 0, whatever its minor version, each
	 * rewritten toward targetMajor.targetMinor, with one fresh engine shared by all of them.
	 */
	private static Vector<String> generateAllMajorVersionView(String dbname, int targetMajor, int targetMinor, SchemaHistory schemaHistory, DEDSetHistory dedSetHistory)
	{
		PrimRewriteEngine pre = new PrimRewriteEngine(schemaHistory, dedSetHistory);
		
		Vector<String> views = new Vector<String>();
		Iterator<Schema>  schemas = schemaHistory.schemas.iterator();
		while(schemas.hasNext())
		{
			Schema cs = schemas.next();
			
			if(cs.versionID == 0)
			{
				Vector<String> vfs = viewForSchema(dbname, pre, cs, targetMajor, targetMinor);
				views.addAll(vfs);
			}
		}
		return views;
	}
	
	private static Vector<String> generateViewsForVersion(String dbname, int sourceMajor, int sourceMinor, int targetMajor, int targetMinor, SchemaHistory schemaHistory, DEDSetHistory dedSetHistory)
	{
		PrimRewriteEngine pre = new PrimRewriteEngine(schemaHistory, dedSetHistory);
		
		Vector<String> views = new Vector<String>();
		Iterator<Schema>  schemas = schemaHistory.schemas.iterator();
		while(schemas.hasNext())
		{
			Schema cs = schemas.next();
			
			// Picks the schemas at targetMajor.targetMinor; their views are then rewritten from
			// sourceMajor.sourceMinor, so these values go into viewForSchema's
			// targetMajor/targetMinor parameters.
			if((cs.minorVersionID == targetMinor && cs.versionID == targetMajor))
			{
				Vector<String> vfs = viewForSchema(dbname, pre, cs, sourceMajor, sourceMinor);
				views.addAll(vfs);
			}
		}
		
		return views;
	}
	
	/**
	 * Makes one view per table of cs: the view is named after the database, cs's major version and
	 * the table, lists the table's columns, and has as its body a rewrite of a select over that
	 * table.
	 */
	private static Vector<String> viewForSchema(String dbname, PrimRewriteEngine pre, Schema cs, int targetMajor, int targetMinor)
	{
		Vector<String> views = new Vector<String>();
		Iterator<Table> tit = cs.getTables().iterator();
		
		while(tit.hasNext())
		{
			Table tab = tit.next();
			
			System.out.println("-- " + cs.versionID + "." + cs.minorVersionID + " -> " + targetMajor + "." + targetMinor);
			
			String view = "CREATE OR REPLACE VIEW " + dbname + "_" + cs.versionID + "." + tab.getTableName();
			view += "(" + tab.getColumnsString() + ")";
			view += " AS \n";
			
			String v = null;
			
			// The query is written against cs's own table, aliased t, and is what the engine
			// translates into the other version.
			SQL inputSQL = new SQL("SELECT " + tab.getColumnsStringMars() + " FROM " + tab.getTableName() + " t;");
			
			SQLUnion sqlUnion = null;
			try {
				// The other version is passed first and cs's own version second; a rewriting error
				// is printed and leaves sqlUnion null, which falls through to the null-row body
				// below.
				sqlUnion = pre.rewrite(inputSQL, targetMajor, targetMinor, cs.versionID, cs.minorVersionID);
			} catch (ErrorRewritingException e) {
				e.printStackTrace();
			}
		
			if(sqlUnion == null)
			{
				// no rewriting available: the view returns a single row of nulls
				String nulls = "";
				// A comma follows every entry but the last, so a three-column table gives
				// "null,null,null".
				for(int i = 0; i < tab.getColumns().size(); i++)
				{
					nulls += "null";
					
					if(i != tab.getColumns().size() - 1)
						nulls += ",";
				}
				
				v = view + "SELECT " + nulls + ";";
			}
			else
			{
				// The rewritten union is rendered against a database named after dbname with a
				// _main suffix.
				v = view + sqlUnion.toViewString(dbname + "_main") + ";";
			}
			
			views.add(v);
			
			System.out.println(v);
		
		}
		
		return views;
	}
}
