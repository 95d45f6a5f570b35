/*
 * Loads the schema history and SMO sequence history of one database from a MySQL metadata
 * database, then turns them into SQL view definitions that are printed to standard output. The
 * SMOs are replayed in order on one running schema. Each SMO yields a DED set, which goes into a
 * DEDSetHistory, and a clone of the schema that SMO acts on, which goes into a second
 * SchemaHistory. For each major version i from 48 down to 29, the schemas at version (i-1).0 are
 * passed to PrimRewriteEngine together with the pair (i, 0). Each table in those schemas becomes
 * one CREATE OR REPLACE VIEW statement.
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

/**
 * Generates the inverse view DDLs.
 */
public class MainDDLInverse {
    /**
     * The logger uses DBLoader's category, so its output follows whatever log4j configuration
     * applies to DBLoader; log4JSetup configures it first in main.
     */
    static Logger logger=Logger.getLogger(DBLoader.class);

	@SuppressWarnings({ "unused" })
	public static void main(String[] args) {
		Log4JHelper.log4JSetup(logger);

		CACmdLineParser par=null;
		try {
			par=CACmdLineParser.getInstance();
		} catch (InstantiationException e) {
			e.printStackTrace();
		}
    	
		// Each parameter is registered with a one-letter flag and a long name, and the values are
		// read back below by long name.
		par.addStringParameter('h', "host");
		par.addStringParameter('u', "dburl");
    	
		par.addStringParameter('m', "metadbname");
    	
		par.addStringParameter('u', "username");//db username
		par.addStringParameter('p', "password");//db password
    	
		par.addStringParameter('l', "logfile");
    	
		CAConfiguration conf=par.parse(args);
    	
		String host=(String)conf.getParameterValue("host");
		String dburl=(String)conf.getParameterValue("dburl");
		String metadbname=(String)conf.getParameterValue("metadbname");
		String dbname=(String)conf.getParameterValue("dbname");
		String username=(String)conf.getParameterValue("username");
		String password=(String)conf.getParameterValue("password");

    	@SuppressWarnings("unused")
		int targetMajor=Integer.parseInt((String)conf.getParameterValue("targetmajor"));
    	@SuppressWarnings("unused")
		int targetMinor=Integer.parseInt((String)conf.getParameterValue("targetminor"));

    	@SuppressWarnings("unused")
		int sourceMajor=Integer.parseInt((String)conf.getParameterValue("sourcemajor"));
    	@SuppressWarnings("unused")
		int sourceMinor=Integer.parseInt((String)conf.getParameterValue("sourceminor"));

		System.out.println("PRIM rewriting query: ");
    	
		try {
			// Loads the MySQL JDBC driver by reflection so that DriverManager can resolve the
			// connection URL; a failure here is only printed and execution continues.
			Class.forName("com.mysql.jdbc.Driver").newInstance();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		Connection conn = DBUtil.connect(dburl, metadbname, username, password);

		// loads all info given dbname
		SchemaHistoryLoader shl = new SchemaHistoryLoader(conn, dbname);
		// This history supplies only the starting schema; the rewrite engine below uses the
		// history rebuilt in the loop.
		SchemaHistory schemaHistory = shl.loadSchemaHistoryFromDB(false);
		SchemaHistory schemaHistoryInverse = new SchemaHistory();
		logger.info("Schema Loaded");

		SMOSequenceHistoryLoader sshl = new SMOSequenceHistoryLoader(conn, dbname);
		SMOSequenceHistory ssh = sshl.loadSMOSequenceHistoryFromDB(true);

		DEDSetHistory dedSetHistory = new DEDSetHistory();

		Iterator<SMOSequence> smoIt= ssh.smoSequences.iterator();
		Iterator<Schema> schemas = schemaHistory.schemas.iterator();
		System.out.println("SCHEMA AND SMOs LOADED.");
		// for each SS - chain of SMOs
		// for each SMO 
		// calculate the schema and the DED
		Schema currentSchema = schemas.next();
		SMOImpl smo = null;
		while(smoIt.hasNext())
		{
			SMOSequence ss = smoIt.next();
			Iterator<SMOImpl> sIt = ss.smos.iterator();
			while(sIt.hasNext())
			{
				// Applying the previous SMO is deferred to the next step, so getAllDEDs and the
				// clone below both see the schema the current SMO starts from. The last SMO is
				// computed but never applied.
				if(smo != null){
					try {
						currentSchema.applySMO(smo);
					} catch (IllegalSMOException e) {
						e.printStackTrace();
					}
				}
				smo = sIt.next();
				
				// The DED set is tagged with the SMO's source and target major/minor versions, so
				// the rewrite engine can pick it by version pair.
				DEDSet ds = smo.getAllDEDs(currentSchema);
				ds.sourceVersion = smo.getSourceMajor();
				ds.minorSourceVersion = smo.getSourceMinor();
				ds.targetVersion = smo.getTargetMajor();
				ds.minorTargetVersion = smo.getTargetMinor();
				dedSetHistory.add(ds);
				// A clone is stored because currentSchema keeps being mutated; storing the
				// reference itself would leave every entry as the final schema.
				schemaHistoryInverse.schemas.add(currentSchema.clone());
			}
		}
		System.out.println("SMO TO DED COMPUTED");
		// generate views for each sourceversion
		// need to take care of dependencies. e.g. source should be working on target.
		int i = 48;
		// Trace: i=48 builds views for schemas at 47.0 with the pair (48, 0), and the last pass,
		// i=29, handles 28.0. That is 20 passes in all.
		for( ; i >28; i--){
			generateViewsForVersion(dbname, i, 0, i-1, 0, schemaHistoryInverse, dedSetHistory);
		}
	}
	
	@SuppressWarnings("unused")
	private static Vector<String> generateAllMajorVersionView(String dbname, int targetMajor, int targetMinor, SchemaHistory schemaHistory, DEDSetHistory dedSetHistory){

		// Same flow as generateViewsForVersion, but it selects every schema whose major versionID
		// is 0, whatever its minor version.
		PrimRewriteEngine pre = new PrimRewriteEngine(schemaHistory, dedSetHistory);
		Vector<String> views = new Vector<String>();
		// for all different t. always ensure sv<tv. otherwise will probably fail.
		Iterator<Schema> schemas = schemaHistory.schemas.iterator();
		while(schemas.hasNext()){
			Schema cs = schemas.next();
			if(cs.versionID==0){
				views.addAll(viewForSchema(dbname, pre, cs, targetMajor, targetMinor));
			}
		}	
		return views;
	}
	private static Vector<String> generateViewsForVersion(String dbname, int sourceMajor, int sourceMinor, int targetMajor, int targetMinor, SchemaHistory schemaHistory, DEDSetHistory dedSetHistory){

		PrimRewriteEngine pre = new PrimRewriteEngine(schemaHistory, dedSetHistory);
		Vector<String> views = new Vector<String>();
		// for all different t. always ensure sv<tv. otherwise will probably fail.
		Iterator<Schema> schemas = schemaHistory.schemas.iterator();
		while(schemas.hasNext()){
			Schema cs = schemas.next();
			// Only schemas matching both the major and the minor version are used; when none
			// match, the result is an empty vector.
			if(cs.minorVersionID==targetMinor && cs.versionID==targetMajor){
				views.addAll(viewForSchema(dbname, pre, cs, sourceMajor, sourceMinor));
			}
		}	
		return views;
	}
	
	/**
	 * Builds one view statement per table of cs, all with the same version pair. The view body is
	 * the rewritten SELECT of all of the table's columns, or a row of nulls when no rewriting is
	 * obtained. Each statement is printed and collected.
	 */
	private static Vector<String> viewForSchema(String dbname, PrimRewriteEngine pre, Schema cs, int targetMajor, int targetMinor){
		Vector<String> views = new Vector<String>();
		Iterator<Table> tit = cs.getTables().iterator();
		while(tit.hasNext()){
			Table tab = tit.next();
			String view = "";	
			// considering for each t, the removal and addition of views.
			System.out.println("-- "+cs.versionID + "."+cs.minorVersionID+" -> " + targetMajor + "." + targetMinor);
			// The view's schema name uses only the major version, so schemas sharing a major
			// version target the same view name, and OR REPLACE lets a later one overwrite an
			// earlier one.
			view = "CREATE OR REPLACE VIEW "+dbname+"_"+cs.versionID+"."+tab.getTableName();
			view += "("+tab.getColumnsString()+")";
			view += " AS \n";
			String v = null;
			// The query reads the table under the alias t, listing columns in the form produced by
			// getColumnsStringMars, which is what the rewrite engine receives.
			SQL inputSQL = new SQL("SELECT "+tab.getColumnsStringMars()+" FROM "+tab.getTableName()+" t;");
			SQLUnion sqlUnion = null;
			try {
				// A caught ErrorRewritingException leaves sqlUnion null, so the null-row branch
				// below also covers failed rewrites.
				sqlUnion = pre.rewrite(inputSQL, targetMajor, targetMinor, cs.versionID, cs.minorVersionID);
				
			} catch (ErrorRewritingException e) {
				e.printStackTrace();
			}
			
			/* if it is not a result from a merge SMO, e.g. join, merge, rename column and add table we will have no rewriting.
			 * This means that buildings really needs to be done at a earlier version
			 * But there are some cases we can have a null rewriting.
			 * e.g. VSN -> V and S.VSN -> S.VS rw{S,V}(S.VS) = null
			 */
			if(sqlUnion == null){
				String nulls = "";
				// One "null" is emitted per column, separated by commas; for a 3-column table the
				// body is "SELECT null,null,null;". This keeps the column count equal to the
				// view's declared column list.
				for(int i=0; i< tab.getColumns().size(); i++){
					nulls+="null";
					if(i!=tab.getColumns().size()-1)
						nulls+=",";
				}
				v = view + "SELECT "+nulls+";";
			}
			else{
				// The rewritten union is rendered against the "<dbname>_main" database.
				v = view + sqlUnion.toViewString(dbname+"_main") + ";";
			}
			views.add(v);
			
			System.out.println(v);
		}
		return views;
	}

}
