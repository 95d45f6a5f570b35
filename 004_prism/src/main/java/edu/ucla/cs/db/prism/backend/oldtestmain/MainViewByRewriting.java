/*
 * Builds CREATE OR REPLACE VIEW statements that present the tables of one schema version through
 * queries rewritten from another version. main reads connection parameters and loads the schema
 * history and SMO sequence history from the metadata database. It turns each SMO into a DED set
 * stamped with its versions, then generates and prints views for source version 28.0 against
 * target 42.0, timing that step. For each table of a matching schema, viewForSchema rewrites a
 * SELECT of all its columns into that schema's version. When no rewriting comes back, it falls
 * back to a single row of nulls.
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
import java.util.Vector;

import org.apache.log4j.Logger;

/*! Created views in PRISM based schema evolution rewriting.
 * 
 * Assumption: a source application should see all the data. 
 */
public class MainViewByRewriting {
	static Logger logger = Logger
			.getLogger(DBLoader.class);

	public static void main(String[] args) {
		Log4JHelper.log4JSetup(logger);
		
		CACmdLineParser par = null;
		try {
			par = CACmdLineParser.getInstance();
		} catch (InstantiationException e) {
			e.printStackTrace();
		}
		par.addStringParameter('h',"host");
		par.addStringParameter('u',"dburl");
		
		par.addStringParameter('m',"metadbname");
		
		par.addStringParameter('u',"username");
		par.addStringParameter('p',"password");
		par.addStringParameter('l',"logfile");

		
		CAConfiguration conf = par.parse(args);

		// Retrieve the parameters
		
		String host = (String)conf.getParameterValue("host");
		String dburl = (String)conf.getParameterValue("dburl");
		String metadbname = (String)conf.getParameterValue("metadbname");
		
		String dbname = (String)conf.getParameterValue("dbname");
		String username = (String)conf.getParameterValue("username");
		String password = (String)conf.getParameterValue("password");
		
		int targetMajorVersionID = Integer.parseInt((String)conf.getParameterValue("targetmajor"));
		int targetMinorVersionID = Integer.parseInt((String)conf.getParameterValue("targetminor"));
		
		int sourceMajorVersion = Integer.parseInt((String)conf.getParameterValue("sourcemajor"));
		int sourceMinorVersion = Integer.parseInt((String)conf.getParameterValue("sourceminor"));
	
		System.out.println("PRIM rewriting query: ");
		
		// Load the JDBC driver
		try {
		    // Loads the MySQL JDBC driver by reflection. A failure is only printed, and execution
		    // still goes on to the connect call.
		    Class.forName("com.mysql.jdbc.Driver").newInstance();
		} catch (Exception ex) {
		    ex.printStackTrace();
		}
		// The schema and SMO loaders both read the history of dbname through this one metadata
		// connection.
		Connection conn=DBUtil.connect(dburl,metadbname,username,password);
		//load schema
		SchemaHistoryLoader shl=new SchemaHistoryLoader(conn,dbname);
		
		SchemaHistory schemaHistory=shl.loadSchemaHistoryFromDB(false);
		logger.info("Schema Loaded");

		
		//load smos
		SMOSequenceHistoryLoader sshl=new SMOSequenceHistoryLoader(conn,dbname);
		SMOSequenceHistory ssh=sshl.loadSMOSequenceHistoryFromDB(true);
		DEDSetHistory dedSetHistory = new DEDSetHistory();
		Iterator<SMOSequence> smoIt = ssh.smoSequences.iterator();
		Iterator<Schema> schemas = schemaHistory.schemas.iterator();
		System.out.println("SCHEMA AND SMOs LOADED.");
		String schemaoutfile = (String)conf.getParameterValue("schemaoutfile");
		// Consumes one schema per SMO in history order, so the schema list must hold at least as
		// many entries as there are SMOs in total.
		while(smoIt.hasNext()){
			SMOSequence ss = smoIt.next();
			Iterator<SMOImpl> sIt = ss.smos.iterator();
			while(sIt.hasNext()){
				Schema currentSchema = schemas.next();
				SMOImpl smo = sIt.next();
				DEDSet ds = smo.getAllDEDs(currentSchema);
				ds.sourceVersion = smo.getSourceMajor();
				ds.minorSourceVersion = smo.getSourceMinor();
				ds.targetVersion = smo.getTargetMajor();
				ds.minorTargetVersion = smo.getTargetMinor();
				dedSetHistory.add(ds);
			}
		}
		System.out.println("SMO TO DED COMPUTED");
		Stopwatch timer = new Stopwatch();
		timer.start();
		// The returned statements are not kept here, because viewForSchema already prints each
		// view as it builds it.
		generateViewsForVersion(dbname,28,0, 42, 0, schemaHistory, dedSetHistory);
		timer.stop();
		System.out.println("\nRewriting elapsed time: "+timer.getElapsedTime()+" ms");
	}

	/**
	 * Unlike generateViewsForVersion, this selects every schema whose major version id is 0,
	 * whatever its minor version.
	 */
	private static Vector<String> generateAllMajorVersionView(String dbname, int targetMajor, int targetMinor, 
			SchemaHistory schemaHistory, DEDSetHistory dedSetHistory) {
		PrimRewriteEngine pre = new PrimRewriteEngine (schemaHistory, dedSetHistory);
		Vector<String> views = new Vector<String>();
		Iterator<Schema> schemas= schemaHistory.schemas.iterator();
		while(schemas.hasNext() ) {
			Schema cs = schemas.next();
			if (cs.versionID == 0) {
				views.addAll(viewForSchema(dbname, pre, cs, targetMajor, targetMinor));
			}
		}
		return views;
	}
	
	/**
	 * Uses one rewrite engine for all matching schemas. A schema matches only when both its major
	 * and minor ids equal the source pair; if none match, the result is empty.
	 */
	private static Vector<String>  generateViewsForVersion(String dbname, int sourceMajor, int sourceMinor,
			int targetMajor, int targetMinor, SchemaHistory schemaHistory,
			DEDSetHistory dedSetHistory) {
		PrimRewriteEngine pre = new PrimRewriteEngine (schemaHistory, dedSetHistory);
		Vector<String> views = new Vector<String>();
		Iterator<Schema> schemas= schemaHistory.schemas.iterator();
		while(schemas.hasNext() ) {
			Schema cs = schemas.next();
			if (cs.minorVersionID == sourceMinor &&  cs.versionID == sourceMajor) {
				views.addAll(viewForSchema(dbname, pre, cs, targetMajor, targetMinor));
			}
		}
		return views;
	}

	/**
	 * The view is named dbname, an underscore and the schema's major version, then the table name,
	 * and it carries the table's own column list. For example, dbname "wiki", version 28 and table
	 * "page" give CREATE OR REPLACE VIEW wiki_28.page(...). The view body is rewritten from the
	 * target version into cs's version.
	 */
	private static Vector<String> viewForSchema(String dbname, PrimRewriteEngine pre,
			Schema cs, int targetMajor, int targetMinor) {
		Vector<String> views = new Vector<String>();
		
		
		Iterator<Table> tit = cs.getTables().iterator();
		
		while(tit.hasNext()) {
			Table tab = tit.next();
			System.out.println("-- " + cs.versionID + "." + cs.minorVersionID + " -> " 
					+ targetMajor + "." + targetMinor);
			// might need to check for duplicate columns?
			String view = "CREATE OR REPLACE VIEW "+dbname+"_" + cs.versionID + "."+tab.getTableName();
			
			view=view+"("+tab.getColumnsString()+")";
			view=view+" AS \n";
			String v="";
			SQL inputSQL = new SQL("SELECT "+tab.getColumnsStringMars()+" FROM "+tab.getTableName()+" t;");
			
			SQLUnion sqlUnion=null;
			try {
				// The target pair is passed as the source of the rewrite and cs's own version as
				// its destination. An ErrorRewritingException leaves sqlUnion null, which leads to
				// the null-row view.
				sqlUnion = pre.rewrite(inputSQL, targetMajor, targetMinor, cs.versionID, cs.minorVersionID);
			} catch (ErrorRewritingException e) {
				e.printStackTrace();
			}
			
			if (sqlUnion == null) { // null view to original schema
				String nulls=""; // empty at first
				for (int i=0;i< tab.getColumns().size(); i ++ ) {
					nulls=nulls+"null,";
				}
				// For a table with 3 columns, nulls is "null,null,null," and trimming gives
				// "null,null,null". With no columns, substring(0, -1) throws
				// StringIndexOutOfBoundsException.
				nulls = nulls.substring(0, nulls.length()-1); // drop out the last comma
				v = v+ view + "SELECT "+nulls  +";"; // select a dummy column of null values.
			}
			else { // there is actually a result
				// The union is rendered through toViewString, given dbname with "_main" appended;
				// for dbname "wiki" that is "wiki_main".
				v= view +sqlUnion.toViewString(dbname+"_main")+";";
			}

			views.add(v);
			System.out.println(v);
		}
		
		
		return views;
	}
}
