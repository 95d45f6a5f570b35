/*
 * Builds CREATE OR REPLACE VIEW statements for the tables of one schema version. It replays the
 * stored SMO sequence forward from schema 48.0 and rewrites each table's full-column SELECT
 * through PrimRewriteEngine. main loads the schema and SMO histories from the metadata database
 * and walks the SMOs in order. For each SMO it derives a DEDSet from the schema that SMO starts
 * from and adds that schema to a second, derived history. That history and the DEDSet history feed
 * generateViewsForVersion, which picks schemas by version and hands each to viewForSchema, which
 * emits one view per table.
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
import edu.ucla.cs.db.prism.backend.util.Stopwatch;
import edu.ucla.cs.db.prism.backend.util.db.DBUtil;
import edu.ucla.cs.db.prism.gui.server.DBLoader;

import it.polimi.elet.cautils.configurator.CACmdLineParser;
import it.polimi.elet.cautils.configurator.CAConfiguration;

import java.sql.Connection;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

public class MainViewInverse {
	
	static Logger logger = Logger.getLogger( DBLoader.class );	
	
	public static void main(String[] args) {
		Log4JHelper.log4JSetup(logger);
		
		////////////////////////////////////////////////////////
		/////	Parse command line
		////////////////////////////////////////////////////////
		CACmdLineParser par = null;
		try {
			par = CACmdLineParser.getInstance();
		} catch (InstantiationException e) {
			e.printStackTrace();
		}
		par.addStringParameter('h', "host") ;
		par.addStringParameter('u', "dburl") ;
		par.addStringParameter('m', "metadbname") ;
		par.addStringParameter('u', "username");
		par.addStringParameter('p', "password");
		par.addStringParameter('l', "logfile");
		CAConfiguration conf = par.parse(args);		
		
		String host = ( String ) conf.getParameterValue ( "host" ) ;
		String dburl = ( String ) conf.getParameterValue ( "dburl" ) ;
		String metadbname = ( String ) conf.getParameterValue ( "metadbname" ) ;
		String dbname = ( String ) conf.getParameterValue ( "dbname" ) ;
		String username = ( String ) conf.getParameterValue ( "username" ) ;
		String password = ( String ) conf.getParameterValue ( "password" ) ;
		Integer targetMajor = Integer.parseInt(( String ) conf.getParameterValue ( "targetmajor" ));
		Integer targetMinor = Integer.parseInt(( String ) conf.getParameterValue ( "targetminor" ));
		Integer sourceMajor = Integer.parseInt(( String ) conf.getParameterValue ( "sourcemajor" ));
		Integer sourceMinor = Integer.parseInt(( String ) conf.getParameterValue ( "sourceminor" ));
        
		//////////////////////////////////////////////////////////////
		/////////// Load from DB connection
		//////////////////////////////////////////////////////////////
	    System.out.println ( "PRIM rewriting query: " ) ;
	    System.out.println ( "  - metadb: " + metadbname ) ;

	    // Initialize the database driver
	    try {
	      // Loads the MySQL JDBC driver class so the connection below can use it; a failure is
	      // only printed, and execution still continues to DBUtil.connect.
	      Class.forName ( "com.mysql.jdbc.Driver" ).newInstance() ;
	    } catch (Exception ex) {
	      // report error
	      ex.printStackTrace() ;
	    }
	    // One connection serves both loaders, and each reads the history stored under dbname.
	    Connection conn = DBUtil.connect ( dburl , metadbname , username , password ) ;
		
	    //////////////////////////////////////////////////////////////////
		/////	Load schemas from DB
		//////////////////////////////////////////////////////////////////
		SchemaHistoryLoader shl = new SchemaHistoryLoader ( conn , dbname ) ;
		SchemaHistory schemaHistory = shl.loadSchemaHistoryFromDB(false);
		// Starts empty and is filled only by the SMO replay below; this derived history, not the
		// one loaded from the database, is what the rewrite engine receives.
		SchemaHistory schemaHistoryInverse = new SchemaHistory();
		
		logger.info ( "Schema Loaded" ) ;
		
		//////////////////////////////////////////////////////////////////
		/////	Load the smo from the DB
		//////////////////////////////////////////////////////////////////
		SMOSequenceHistoryLoader sshl = new SMOSequenceHistoryLoader( conn , dbname ) ;
		SMOSequenceHistory ssh = sshl.loadSMOSequenceHistoryFromDB(true) ;
		
		//////////////////////////////////////////////////////////////////
		/////	Load the dedset history from smos and schemas
		//////////////////////////////////////////////////////////////////
		DEDSetHistory dedSetHistory = new DEDSetHistory() ;
		
		Iterator<SMOSequence> smoIt = ssh.smoSequences.iterator() ;
		Iterator<Schema> smIt = schemaHistory.schemas.iterator(); 
		SchemaHistory historyTmp = new SchemaHistory();
		System.out.println("SCHEMA AND SMO LOADED");
		
		// The replay starts from schema version 48.0 of the loaded history; every later schema is
		// produced by applying SMOs to it.
		Schema currentSchema=schemaHistory.getSchemaByVersion(48,0);
		// Holds the previous SMO across iterations, and across sequence boundaries, so it can be
		// applied at the start of the next iteration.
		SMOImpl smo = null;
		while ( smoIt.hasNext() ) {
			SMOSequence ss = smoIt.next();
			Iterator<SMOImpl> sIt = ss.smos.iterator() ;
			
			while ( sIt.hasNext() ) {
				// The previous SMO is applied before the next one is read, so each SMO's DEDs come
				// from the schema it starts from. With SMOs s1 and s2, iteration one uses 48.0 for
				// s1; iteration two first applies s1, then uses the result for s2. If applying an
				// SMO throws, the error is printed and currentSchema stays as it was.
				if(smo!=null)
					try {
						currentSchema=currentSchema.cloneApplySMO(smo);
					} catch (IllegalSMOException e) {
						e.printStackTrace();
					}
				System.out.println(currentSchema.toStringWithMetadata());	
			    smo = sIt.next() ;
			    System.out.println(smo.toMetadataString());
			    DEDSet ds = smo.getAllDEDs(currentSchema);
				// Stamps the DEDSet with the SMO's source and target major and minor versions
				// before it is added to the history.
				ds.sourceVersion = smo.getSourceMajor();
				ds.minorSourceVersion = smo.getSourceMinor();
				ds.targetVersion = smo.getTargetMajor();
				ds.minorTargetVersion = smo.getTargetMinor();
				dedSetHistory.add(ds);				
				// update inverse schema
				schemaHistoryInverse.schemas.add(currentSchema);
			}
		}
		// The loop never applies the last SMO, so it is applied here. For n SMOs, the derived
		// history ends with n+1 schemas: one per SMO plus this final one.
		try {
			currentSchema=currentSchema.cloneApplySMO(smo);
		} catch (IllegalSMOException e) {
			e.printStackTrace();
		}
		schemaHistoryInverse.schemas.add(currentSchema);
		System.out.println(currentSchema.toStringWithMetadata());	
		
		////////////////////////////////
		////	Generate target views
		////////////////////////////////
		Stopwatch timer = new Stopwatch();
		timer.start();
		
		Vector<String> sourceViewsOld = null;
		// Selects schemas at version 28.0 in the derived history and passes 48.0 as the other
		// version pair to rewrite.
		sourceViewsOld =  generateViewsForVersion(dbname,48,0,28,0,schemaHistoryInverse,dedSetHistory);
		timer.stop();
		// Per-view time is the total elapsed time divided by the number of view statements
		// produced.
		System.out.println("TIME: "+timer.getElapsedTime()+" TIME PER VIEW: "+timer.getElapsedTime()/sourceViewsOld.size());
	}
	
	
	/**
	 * Builds one engine over the given histories and emits views for every schema whose versionID
	 * is 0, each rewritten with targetMajor and targetMinor as the first two rewrite arguments.
	 */
	private static Vector<String> generateAllMajorVersionView(String dbname, int targetMajor, int targetMinor, SchemaHistory schemaHistory, DEDSetHistory dedSetHistory) {
		PrimRewriteEngine pre = new PrimRewriteEngine( schemaHistory , dedSetHistory) ;
		Vector<String> views = new Vector<>();
		Iterator<Schema> schemas = schemaHistory.schemas.iterator();
		while(schemas.hasNext()){
			Schema cs = schemas.next();
			if(cs.versionID==0){
				views.addAll(viewForSchema(dbname,pre,cs,targetMajor,targetMinor));
			}
		}
		return views;
	}


	/**
	 * Keeps only schemas whose major and minor versions both equal the target pair. It then passes
	 * the source pair to viewForSchema, which puts it in the first two rewrite positions.
	 */
	private static Vector<String> generateViewsForVersion(String dbname, int sourceMajor, int sourceMinor, int targetMajor,
			int targetMinor, SchemaHistory schemaHistory, DEDSetHistory dedSetHistory) {
		PrimRewriteEngine pre = new PrimRewriteEngine( schemaHistory , dedSetHistory) ;
		Vector<String> views = new Vector<>();
		Iterator<Schema> schemas = schemaHistory.schemas.iterator();
		while(schemas.hasNext()){
			Schema cs = schemas.next();
			if(cs.minorVersionID==targetMinor && cs.versionID==targetMajor ){
				views.addAll(viewForSchema(dbname,pre,cs,sourceMajor,sourceMinor));
			}
		}
		return views;
	}
	
	

	/**
	 * Emits one statement per table of cs. The int pair goes into the first two rewrite arguments,
	 * and the schema's own version goes into the last two.
	 */
	private static Vector<String> viewForSchema(String dbname, PrimRewriteEngine pre, Schema cs, int targetMajor, int targetMinor) {
		Vector<String> views = new Vector<>();
		Iterator<Table> tit=cs.getTables().iterator();
		while (tit.hasNext()){
			Table tab = tit.next();
			System.out.println("-- "+cs.versionID+"."+cs.minorVersionID+" -> "+targetMajor+"."+targetMinor);
			// Example: dbname wiki, schema 28.0 and table page give the prefix CREATE OR REPLACE
			// VIEW wiki_28.page, followed by the column list from getColumnsString.
			String view="CREATE OR REPLACE VIEW "+dbname+"_"+cs.versionID+"."+tab.getTableName();
			view+="("+tab.getColumnsString()+")";
			view+= " AS \n" ;
			String v = null;
			// The query fed to the engine selects the table's columns from the table under the
			// alias t.
			SQL inputSQL = new SQL("SELECT " + tab.getColumnsStringMars() + " FROM " + tab.getTableName() + " t;");
			SQLUnion sqlUnion = null;
			
			try {
				// A rewriting error is caught and printed, which leaves sqlUnion null and sends
				// this table to the null-row branch.
				sqlUnion = pre.rewrite(inputSQL,targetMajor,targetMinor,cs.versionID, cs.minorVersionID);
			} catch (ErrorRewritingException e) {
				e.printStackTrace();
			}
			if(sqlUnion==null){
				// no rewriting available: the view returns a single row of nulls
				String nulls = "";
				// Example: for a table with three columns this yields null,null,null, with no
				// comma after the last one, so the view body is SELECT null,null,null;.
				for (int i = 0; i < tab.getColumns().size(); i++) {
					nulls+="null";
					if(i!=tab.getColumns().size()-1){
						nulls+=",";
					}
				}
				v = view + "SELECT " +nulls +";";
			}
			else{
				// The rewritten union is rendered against the dbname_main database, so for dbname
				// wiki the body refers to wiki_main.
				v = view+sqlUnion.toViewString(dbname+"_main") + ";";
			}
			views.add(v);
			System.out.println(v);
		}
		return views;
	}
	
}
