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
 * Repository interface towards a svn repository, it provides methods to download a file from a svn revision
 *
 */
public class SvnRepository implements Repository{

	private static final String PROTOCOL = "http";

	public Vector<DbVersion> GetRevisions()
	{
        Vector<DbVersion> revisions = new Vector<>();

		String url = ApplicationParameters.getSvnurl();

        long startRevision = 0;             //first revision
        // -1 stands for HEAD here and is replaced by the real latest revision number before the
        // log call.
        long endRevision = -1;              //HEAD (i.e. the latest) revision

            /*
             * Initialize the library (it must be done before ever using the
             * library itself)
             */
            setupLibrary();

            SVNRepository repository = null;
            try {

              /*
               * Creates an instance of SVNRepository to work with the
               * repository. All user's requests to the repository are relayed
               * to the repository instance.
               */
              repository = SVNRepositoryFactory.create(SVNURL.parseURIEncoded(url));
            } catch (SVNException svne) {
              /*
               * Perhaps a malformed URL is the cause of the error.
               */
              System.err.println("error while creating an SVNRepository for the location '"
                  + url + "': " + svne.getMessage());
              System.exit(1);
            }

          //TODO check
          repository.setAuthenticationManager(GetAuthManager());

              try {
                endRevision = repository.getLatestRevision();
              } catch (SVNException svne) {
                System.err.println("error while fetching the latest repository revision: "
                        + svne.getMessage());
                System.exit(1);
              }

            Collection logEntries = null;
            try {
              // The empty path logs the whole repository from revision 0 to the latest. The two
              // true flags ask for changed paths and strict node history, and entries come back
              // oldest first.
              logEntries = repository.log(new String[] { "" }, null, startRevision,endRevision, true, true);
            } catch (SVNException svne) {
              System.out.println("error while collecting log information for '" + url
                  + "': " + svne.getMessage());
              System.exit(1);
            }
            // list all the entries in logEntries
            Iterator entries = logEntries.iterator();
            while (entries.hasNext()) {
              /*
               * gets a next SVNLogEntry
               */
              SVNLogEntry logEntry = (SVNLogEntry) entries.next();
              System.out.println("revision: " + logEntry.getRevision());

              System.out.println("date: " + logEntry.getDate());

              DbVersion version = new DbVersion();
              version.setSchemaName(ApplicationParameters.getDbbasename());
              version.setSvnVersion(Long.toString(logEntry.getRevision()));
              version.setTStart(logEntry.getDate());
              revisions.add(version);
            }

            for (int i=0; i < revisions.size() - 1; i++)
            {
                   // Entries are oldest first, so each revision ends when the next one starts:
                   // start times 10, 20, 30 give ends 20 and 30 for the first two.
                   revisions.get(i).setTEnd(revisions.get(i + 1).getTStart());
            }
            //TODO revert, we actually lose the most recent finishing time
            //Set the last revision to today date
    	    revisions.lastElement().setTEnd(new Date());

        return revisions;
	}

	public void DownloadRevision(String revision, File destination)
	{

		//Maybe this isn't required at all
        SVNRevision startingRevision;
        SVNRevision endingRevision;
        try
        {
        	//Just as a precaution, we check that the revisions doesn't contains any char, in such a case
        	//we just skip the execution
        	startingRevision = SVNRevision.create(Long.parseLong(revision));
            endingRevision = SVNRevision.create(Long.parseLong(revision));

        }
        catch(NumberFormatException ne)
        {
        	System.out.println("NumberFormatException: " + ne.getMessage());
			System.out.println("The Revision can't be parsed as a long number, the revision: " + revision + "will be skipped");
			return;
        }

      /*
       * initialize the library
       */
      try {
      setupLibrary();
      
      /*
       * Create an instance of SVNUpdateClient to be used for the export.
       */
      SVNURL url = SVNURL.parseURIEncoded(ApplicationParameters.getSvnurl());
      
      SVNUpdateClient updateClient = new SVNUpdateClient(GetAuthManager(),
                                                          SVNWCUtil.createDefaultOptions(true));
      /*
       * Export the content at the given revision from the repository url
       * into the destination path, using native end-of-line markers.
       */
       updateClient.doExport(url, destination, startingRevision, endingRevision, null, true , SVNDepth.EMPTY);
      } catch (SVNException svne) {
        System.out.println("An error occurred while downloading the schema" + revision + ": " + svne.getMessage());
        System.exit(1);
      }
	}

	private ISVNAuthenticationManager GetAuthManager()
	{
		String name = "anonymous";
        String password = "anonymous";
        
        // Missing user name or password falls back to anonymous on its own, so a user may be set
        // without a password.
        name = ApplicationParameters.getSvnuser() != null ? ApplicationParameters.getSvnuser() : name;
        password = ApplicationParameters.getSvnpwd() != null ? ApplicationParameters.getSvnpwd() : password;
        
        ISVNAuthenticationManager authManager = SVNWCUtil
        .createDefaultAuthenticationManager(name, password);

        return authManager;
	}
	
	 private static void setupLibrary() {
	        /*
	         * For using over http:// and https://
	         */
	        if (PROTOCOL.equals("http")) {
	            DAVRepositoryFactory.setup();
	        }
	        /*
	         * For using over svn:// and svn+xxx://
	         */
	        else if (PROTOCOL.equals("svn")) {
	            SVNRepositoryFactoryImpl.setup();
	        }
	        /*
	         * For using over file:///
	         */
	        else if (PROTOCOL.equals("file")) {
	            FSRepositoryFactory.setup();
	        }
	    }
}
