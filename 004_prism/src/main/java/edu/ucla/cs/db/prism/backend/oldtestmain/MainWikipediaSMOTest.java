/*
 * Runs a single PRIM query rewrite against the schema and SMO histories stored in the metadata
 * database, then prints the result and how long the rewrite took. main parses connection settings,
 * loads both histories, and pairs each SMO, in order, with the next schema of the history to
 * derive its DEDSet. A PrimRewriteEngine is then built from the schema history and the DEDSet
 * history. getSQL supplies the query, which is rewritten with the fixed version arguments 46, 3,
 * 46, 4.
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

public class MainWikipediaSMOTest {
		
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
        
		//////////////////////////////////////////////////////////////
		/////////// Load from DB connection
		//////////////////////////////////////////////////////////////
	    System.out.println ( "PRIM rewriting query: " ) ;

	    // Initialize the database driver
	    try {
	      // Loads the MySQL JDBC driver class; a failure is only printed, and connecting is still
	      // attempted.
	      Class.forName ( "com.mysql.jdbc.Driver" ).newInstance() ;
	    } catch (Exception ex) {
	      // report error
	      ex.printStackTrace() ;
	    }
	    Connection conn = DBUtil.connect ( dburl , metadbname , username , password ) ;
		System.out.println("Connected to the DB:"+dburl+" "+metadbname+" "+username); 
		
	    //////////////////////////////////////////////////////////////////
		/////	Load schemas from DB
		//////////////////////////////////////////////////////////////////
		SchemaHistoryLoader shl = new SchemaHistoryLoader ( conn , dbname ) ;
		// Unlike the flag-taking overloads, the no-argument loaders are used here for both the
		// schema and the SMO history.
		SchemaHistory schemaHistory = shl.loadSchemaHistoryFromDB() ;
		logger.info ( "Schema Loaded" ) ;
		
		//////////////////////////////////////////////////////////////////
		/////	Load the smo from the DB
		//////////////////////////////////////////////////////////////////
		SMOSequenceHistoryLoader sshl = new SMOSequenceHistoryLoader( conn , dbname ) ;
		SMOSequenceHistory ssh = sshl.loadSMOSequenceHistoryFromDB() ;
		
		//////////////////////////////////////////////////////////////////
		/////	Load the dedset history from smos and schemas
		//////////////////////////////////////////////////////////////////
		DEDSetHistory dedSetHistory = new DEDSetHistory() ;
		
		Iterator<SMOSequence> smoIt = ssh.smoSequences.iterator() ;
		// One schema iterator is shared by all SMO sequences and advanced once per SMO. The nth
		// SMO overall is therefore paired with the nth schema in history order.
		Iterator<Schema> schemas = schemaHistory.schemas.iterator();
		
		System.out.println("Number of major and minor versions in schema history: "+schemaHistory.size());
		while ( smoIt.hasNext() ) {
			SMOSequence ss = smoIt.next();
			Iterator<SMOImpl> sIt = ss.smos.iterator() ;
			while ( sIt.hasNext() ) {
				// The history must hold at least as many schemas as there are SMOs in all
				// sequences; otherwise next() throws NoSuchElementException.
				Schema currentSchema=schemas.next();
			    SMOImpl smo = sIt.next() ;
				DEDSet ds = smo.getAllDEDs ( currentSchema );
				// Stamps the DEDSet with the SMO's source and target major and minor versions
				// before it joins the history.
				ds.sourceVersion = smo.getSourceMajor();
				ds.minorSourceVersion = smo.getSourceMinor();
				ds.targetVersion = smo.getTargetMajor();
				ds.minorTargetVersion = smo.getTargetMinor();
				dedSetHistory.add( ds );				
			}
		}

		//////////////////////////////////////
		/////	Instantiate prim rewriting engine
		//////////////////////////////////////
		PrimRewriteEngine pre = new PrimRewriteEngine( schemaHistory , dedSetHistory) ;
		
		SQL inputSQL = getSQL();
		// Prints the query before rewriting so it appears above the rewritten form.
		System.out.println(inputSQL);
		
		//////////////////////////////////////
		/////	Execute SQL
		//////////////////////////////////////
		
		System.out.println("\nINTO query:");
		Stopwatch timer = new Stopwatch () ;
		// The timer brackets only the rewrite call, so loading and DED derivation are excluded
		// from the reported time.
		timer.start();
		SQLUnion sqlUnion = null;
		try {
			// The version pairs are fixed at 46.3 and 46.4. A rewriting error is printed and
			// leaves sqlUnion null.
			sqlUnion = pre.rewrite(inputSQL,46,3,46,4);
		} catch (ErrorRewritingException e) {
			e.printStackTrace();
		}
		
		timer.stop();

	    // If the rewrite failed, this prints the literal null.
	    System.out.print ( sqlUnion ) ;
		System.out.println ( "\nRewriting elapsed time: " + timer.getElapsedTime() + " ms" ) ;
		
	}

	// builds a set of sample queries; only the last one is returned
	private static SQL getSQL() {
		// Each of these SQL objects is constructed and then discarded.
		new SQL("SELECT S0=p.page_id FROM page p");
		new SQL("SELECT S0=o.old_id FROM old o");
		new SQL("SELECT S0=P.page_id FROM page P WHERE P.page_namespace = \"0\" AND P.page_title = \"Main_Page\"");
		new SQL("SELECT S0=P.page_namespace, S1=P.page_title, S2=P.page_latest, S3=R.rev_id, S4=R.rev_page, S6=R.rev_comment, S7=R.rev_user_text, S8=R.rev_user, S9=R.rev_minor_edit, S10=R.rev_timestamp FROM page P, revision R WHERE R.rev_id=P.page_latest AND R.rev_page = \"1\" AND P.page_id=R.rev_page ");
		new SQL("SELECT S0=R.rev_timestamp FROM revision R WHERE R.rev_page = \"1\"");
		SQL sql = new SQL("SELECT type=pa.DoubleRedirects, namespace=pa.page_namespace, title=pa.page_title, nsb=pb.page_namespace, tb=pb.page_title, nsc=pc.page_namespace, nsc=pc.page_title FROM pagelinks la, pagelinks lb, page pa, page pb, page pc WHERE pa.page_is_redirect=\"1\" AND pb.page_is_redirect=\"1\" AND       la.pl_from=pa.page_id AND la.pl_namespace=pb.page_namespace AND       la.pl_title=pb.page_title AND lb.pl_from=pb.page_id AND       lb.pl_namespace=pc.page_namespace AND lb.pl_title=pc.page_title");
		new SQL("SELECT S0=t.user_email, S1=t.user_id, S2=t.user_name, S3=t.user_newpassword, S4=t.user_options, S5=t.user_password, S6=t.user_real_name, S7=t.user_token, S8=t.user_touched FROM user t");
		new SQL("SELECT S0=u.user_token FROM user u;");
		new SQL("SELECT S0=w.wl_notificationtimestamp FROM watchlist w;");
		// Returning a different SQL object here changes the query that main rewrites.
		SQL q3 = new SQL("SELECT S0=p.page_len FROM page p;");
		return q3;
	}
	
}
