package edu.ucla.cs.dbevolution;

import edu.ucla.cs.dbevolution.DbBackend.DbVersion;

import java.io.File;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNUpdateClient;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

/**
 *
 * Class used to implement svn operation in order
 * to fetch the revisions available in the repository
 * and to download the ddl for each available revision
 *
 */
public class SvnOperations implements Repository{
	
	private static final String PROTOCOL = "http";
	
	
	@Override
	public Vector<DbVersion> GetRevisions() {
		// One DbVersion per log entry, in the order the log returns them, which for a range from 0
		// up to HEAD is ascending revision order.
		Vector<DbVersion> revisions = new Vector<DbVersion>();
		String url = ApplicationParameters.getSvnurl();
		
		// -1 stands for HEAD until the real latest revision number is fetched below.
		long startRevision = 0;
        long endRevision = -1;	//HEAD (the latest) revision
		
		// The protocol factory must be registered before SVNRepositoryFactory.create, or the URL
		// scheme cannot be resolved.
		setupLibrary();

		SVNRepository repository = null;
	    try {
	            /*
	             * Creates an instance of SVNRepository to work with the repository.
	             * All user's requests to the repository are relative to the
	             * repository location used to create this SVNRepository.
	             * SVNURL is a wrapper for URL strings that refer to repository locations.
	             */
	        	repository = SVNRepositoryFactory.create(SVNURL.parseURIEncoded(url));
	        } catch (SVNException svne) {
	            System.err.println("error while creating an SVNRepository for the location '" + url + "': " + svne.getMessage());
	            // Any failure to reach the repository ends the whole program rather than returning
	            // an empty list.
	            System.exit(1);
	        }

	        /*
	         * Passes a user's authentication manager to the session object.
	         * Without an authentication manager the session won't be able
	         * to authenticate a user with his/her credentials if the
	         * repository requires user authentication.
	         * ISVNAuthenticationManager provides user credentials which are used
	         * each time the server requires client's authentication.
	         */
	        repository.setAuthenticationManager(GetAuthManager());

	        /*
	         * Retrieves the latest revision of the repository.
	         */
	        try {
	            endRevision = repository.getLatestRevision();
	        } catch (SVNException svne) {
	            System.err.println("error while fetching the latest repository revision: " + svne.getMessage());
	            System.exit(1);
	        }
	       
	        /*
	         * Collects and displays all log entries for  a set of paths (we need all here) 
	         * starting at revision 0 and finishing at revision 'endRevision'
	         * for the repository location 'url'.
	         */
	        Collection logEntries = null;
	        try {
	            // The empty path means the repository root, so every commit is logged. Both
	            // boolean flags ask for changed paths and strict node history.
	            logEntries = repository.log(new String[] { "" }, null, startRevision, endRevision, true, true);
	        } catch (SVNException svne) {
	            System.out.println("error while collecting log information for '" + url + "': " + svne.getMessage());
	            System.exit(1);
	        }
	        for (Iterator entries = logEntries.iterator(); entries.hasNext();) {
	            SVNLogEntry logEntry = (SVNLogEntry) entries.next();
	            System.out.println("revision: " + logEntry.getRevision());
	            System.out.println("date: " + logEntry.getDate());
	            
	            //Create a version object for each commit done in the svn
	            DbVersion version = new DbVersion();
	            version.setSchemaName(ApplicationParameters.getDbbasename());
	            version.setSvnVersion(Long.toString(logEntry.getRevision()));
	            version.setTStart(logEntry.getDate());
	            revisions.add(version);
	        }
	        
	        //Each revision ends when the following one starts
	        for(int i=0;i<revisions.size()-1;i++){
	        	revisions.get(i).setTEnd(revisions.get(i+1).getTStart());
	        }
	        //Set the Date of the last commit to the current date
	        revisions.lastElement().setTEnd(new Date());
	        
	        	        
		
		
		return revisions;
	}

	/**
	 * Download the ddl of an existing version
	 * @param revision revision that identify the version uniquely 
	 */
	@Override
	public void DownloadRevision(String revision, File destination) {
		// The revision string must be a plain decimal number; otherwise Long.parseLong throws
		// NumberFormatException, which the SVNException handler below does not catch.
		SVNRevision startingRevision = SVNRevision.create(Long.parseLong(revision));
		SVNRevision endingRevision = SVNRevision.create(Long.parseLong(revision));
		
		try{
			setupLibrary();
			SVNURL url = SVNURL.parseURIEncoded(ApplicationParameters.getSvnurl());
			SVNUpdateClient updateClient = new SVNUpdateClient(GetAuthManager(), SVNWCUtil.createDefaultOptions(true));
			// Exports the single file at the configured URL as it was at that revision.
			// SVNDepth.EMPTY stops any recursion and the true flag overwrites an existing file.
			updateClient.doExport(url, destination, startingRevision, endingRevision, null, true, SVNDepth.EMPTY);
		}
		catch(SVNException svne){
			System.out.println("error while downloading the schema" + revision + ": " + svne.getMessage());
	        System.exit(1);
		}		
		
	}
	
	private ISVNAuthenticationManager GetAuthManager() {
		// Fallback credentials, used when no user or password is configured; each one is replaced
		// independently when its parameter is non-null.
		String name = "anonymous";
		String password = "anonymous";
		
		name = ApplicationParameters.getSvnuser() != null ? ApplicationParameters.getSvnuser() : name;
		password = ApplicationParameters.getSvnpwd() != null ? ApplicationParameters.getSvnpwd(): password;
		
		ISVNAuthenticationManager authManager = SVNWCUtil.createDefaultAuthenticationManager(name, password);
				
		return authManager;
	}
	
	 /**
	  * Registers the repository factory that matches PROTOCOL. Calling it again on every operation
	  * has no further effect.
	  */
	 private static void setupLibrary() {
	        /*
	         * For using over http:// and https://
	         */
	        if (SvnOperations.PROTOCOL.equals("http")) {
	            DAVRepositoryFactory.setup();
	        }
	        /*
	         * For using over svn:// and svn+xxx://
	         */
	        else if (SvnOperations.PROTOCOL.equals("svn")) {
	            SVNRepositoryFactoryImpl.setup();
	        }
	        /*
	         * For using over file:///
	         */
	        else if (SvnOperations.PROTOCOL.equals("file")) {
	            FSRepositoryFactory.setup();
	        }
	    }

}
