package edu.ucla.cs.dbevolution;

import edu.ucla.cs.dbevolution.DbBackend.DbVersion;

import java.io.File;
import java.io.PrintStream;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import org.netbeans.lib.cvsclient.CVSRoot;
import org.netbeans.lib.cvsclient.Client;
import org.netbeans.lib.cvsclient.admin.StandardAdminHandler;
import org.netbeans.lib.cvsclient.command.CommandAbortedException;
import org.netbeans.lib.cvsclient.command.GlobalOptions;
import org.netbeans.lib.cvsclient.command.checkout.CheckoutCommand;
import org.netbeans.lib.cvsclient.command.log.LogInformation;
import org.netbeans.lib.cvsclient.command.log.RlogCommand;
import org.netbeans.lib.cvsclient.connection.AuthenticationException;
import org.netbeans.lib.cvsclient.connection.PServerConnection;
import org.netbeans.lib.cvsclient.event.CVSAdapter;
import org.netbeans.lib.cvsclient.event.FileAddedEvent;
import org.netbeans.lib.cvsclient.event.FileInfoEvent;
import org.netbeans.lib.cvsclient.event.MessageEvent;

/**
 * Revisions are gathered through the rlog listener as a side effect, so the field is only valid
 * after GetRevisions has run.
 */
public class CvsRepository implements Repository{

	//The cvs rlog returns the entire sequence of revisions of the specified file, we want to keep this set for later use
	protected Vector<DbVersion> revisions;
	
	/**
	 * Connect to a cvs repository and retrieve all the used revisions of the given module
	 * 
	 * @return A collection of triple <revision, timestamp start, timestamp end>
	 */
	public Vector<DbVersion>  GetRevisions()
	{
		//TODO conditional, at the moment we are assuming to work on pserver
		
		//Create a global options object
        org.netbeans.lib.cvsclient.command.GlobalOptions globalOptions = new org.netbeans.lib.cvsclient.command.GlobalOptions();
        globalOptions.setCVSRoot(org.netbeans.lib.cvsclient.CVSRoot.
                parse(ApplicationParameters.getCvsRoot()).toString());
        
        
        // create the CVSRoot object from the global options string
        CVSRoot rt = CVSRoot.parse(globalOptions.getCVSRoot());
        
        PServerConnection c = null;
        try
        {
        	//Execute first the rlog log command
        	c=getPServerConnection(rt);
        	
	        // The client reports results through listeners, so the listener must be registered
	        // before executeCommand runs or no revisions are collected.
	        Client client = new Client(c, new StandardAdminHandler());
	        client.setLocalPath(ApplicationParameters.getCvsLocalPath());
	        client.getEventManager().addCVSListener(new LogListener());
	        RlogCommand rlog = new RlogCommand();
	        
	        rlog.setModule(ApplicationParameters.getCvsmodule());
	        // Tags are left out and only the default branch is logged, so the list follows the
	        // main line of the module.
	        rlog.setNoTags(true);
	        rlog.setDefaultBranch(true);
	        client.executeCommand(rlog, globalOptions);
	        // The connection is closed only on success; the failure paths either exit the JVM or
	        // return with it still open.
	        c.close();
        
        }
        catch (AuthenticationException aEx)
        {
        	System.out.println("An error occurred during the connection creation: " + aEx.getMessage());
        	aEx.printStackTrace();
        	System.exit(1);
        }
        catch (CommandAbortedException cEx)
        {        	
        	System.out.println("An error occurred during the execution of the command: " + cEx.getMessage());
        	cEx.printStackTrace();
        	System.exit(1);
        }
        catch (Exception e) 
        {
        	e.printStackTrace();
		}
        // Only LogListener fills revisions, so this is null when rlog produced no file
        // information, and a general failure lands here after a stack trace, not an exit.
        return revisions;
	}
	
	/**
	 * Creates and open a connection with local or remote CVS repository 
	 * 
	 * @param root A CVS root structure
	 * @return A CVS connection
	 */
	private PServerConnection getPServerConnection(CVSRoot root) 
	{		
		//TODO parametrize with pserver or local
		PServerConnection c=new PServerConnection(root);
		c.setUserName(root.getUserName());
		// The password taken from the CVS root is passed as already encoded, the form pserver
		// expects.
		c.setEncodedPassword(root.getPassword());
		c.setHostName(root.getHostName());
		c.setRepository(root.getRepository());
		try
		{			
			// verify checks that the server can be reached and the login accepted before open; an
			// authentication failure ends the JVM instead of returning.
			c.verify();
			c.open();
		}
		//TODO correct messages
        catch (AuthenticationException aEx)
        {
        	System.out.println("An error occurred during the connection creation: " + aEx.getMessage());
        	aEx.printStackTrace();
        	System.exit(1);
        }
        catch (CommandAbortedException cEx)
        {        	
        	System.out.println("An error occurred during the execution of the command: " + cEx.getMessage());
        	cEx.printStackTrace();
        	System.exit(1);
        }
		return c;
	}
	
    /**
     * Download the given cvs revision into a folder
     *  
     * @param revision The desired revision
     * @param destination The folder that will contains the files of the given revision
     */

	
	public void DownloadRevision(String revision, File destination)
	{
        // create a settings object for the global options (command arguments)
        GlobalOptions globalOptions = new GlobalOptions();
        CVSRoot rt=null;
        
        try
        {
        	//Try to parse the cvs directory
        	globalOptions.setCVSRoot(org.netbeans.lib.cvsclient.CVSRoot.
        			parse(ApplicationParameters.getCvsRoot()).toString());
        	rt = CVSRoot.parse(globalOptions.getCVSRoot());
        }
        catch (IllegalArgumentException iEx)
        {
        	//Problems during the parsing of the cvs location
        	//TODO what kind of exception can be raised ?
        	System.out.println("An error occurred during the creation of the cvs location, check in the configuration file if the CVSRoot is a valid one\n" + iEx.getMessage());
        	// rt stays null after a parse failure, and the exit keeps it from reaching
        	// getPServerConnection.
        	System.exit(1);
        }
        
        try
        {
        	//Try to open the connection
        	PServerConnection c = getPServerConnection(rt);
        	
	        Client client = new Client(c, new StandardAdminHandler());        
	        client.setLocalPath(ApplicationParameters.getCvsLocalPath());
	        client.getEventManager().addCVSListener(new ExportListener());
	
	        // create the checkout command
	        CheckoutCommand check = new CheckoutCommand();
	        //Do we actually need to pipe the output ? Maybe in some particular situations
	        check.setPipeToOutput(true);
	        //TODO verify that the cvs module is not by default
	        check.setCheckoutByRevision(revision);
	        check.setModule(ApplicationParameters.getCvsmodule());
	        PrintStream oldstdOut = System.out;
	        // Checkout output is piped to standard output, so stdout is redirected into the
	        // destination file for the call and restored afterwards; anything else printed
	        // meanwhile, listener output included, also lands in that file.
	        System.setOut(new PrintStream(destination));
	        //Maybe we should avoid stderr
	        client.executeCommand(check, globalOptions);
	        c.close();
	        // Restoring stdout is skipped when the command throws, but every catch below then
	        // exits the JVM.
	        System.setOut(oldstdOut);
        }
        catch (AuthenticationException aEx)
        {
        	System.out.println("An error occurred during the connection creation:" + aEx.getMessage());
        	aEx.printStackTrace();
        	System.exit(1);
        }
        catch (CommandAbortedException cEx)
        {        	
        	System.out.println("An error occurred during the execution of the command:" + cEx.getMessage());
        	cEx.printStackTrace();
        	System.exit(1);
        }
        catch (NullPointerException nE)
        {
        	nE.printStackTrace();
        	System.exit(1);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
			System.exit(1);
		}        
	}
	
    /**
     * Listener for the export operation 
     */
    private class ExportListener extends CVSAdapter {

        /**
         * The buffer used to format the binary message sent by the server.
         */
        private final StringBuffer taggedLine = new StringBuffer();

        //Just for debug, not really required;
        public void messageSent(MessageEvent e) {
            String line = e.getMessage();
            PrintStream stream = e.isError() ? System.err : System.out;
            if (e.isTagged()) {
                // Tagged messages always print an empty line, because message is never null and
                // the tagged text is discarded.
                String message = "";
                if (message != null) {
                    stream.println(message);
                }
            }
            else {
                stream.println(line);
            }
        }
        //Just for debug, not really required
        public void fileAdded(FileAddedEvent e)
        {
        	System.out.println(e.getFilePath());
        }
    }
    
    /**
     * Listener for the cvs log operation
     */
    private class LogListener extends CVSAdapter{
    	
    	public void fileInfoGenerated(FileInfoEvent e)
		{
    		//Create the vector for storing the revisions found inside the module
    		revisions = new Vector<DbVersion>();
			//cast the information event to a log information event 
    		LogInformation linfo = (LogInformation)e.getInfoContainer();
    		//Extract the list of revisions
    		Iterator itRevisions = linfo.getRevisionList().iterator();
    		
    		while (itRevisions.hasNext())
    		{
    			//fetch the current revision
    			LogInformation.Revision rev = (LogInformation.Revision)itRevisions.next();
    			DbVersion version = new DbVersion();
    			version.setSchemaName(ApplicationParameters.getDbbasename());
    			version.setSvnVersion(rev.getNumber());    			
    			version.setTStart(rev.getDate());
    			revisions.add(version);
    			System.out.println("Revision added");
    		}
    		//At this point, to calculate the revision end we check again the vector starting from the last element, we assume that the vector contains the
    		//entire list of version
    	    for (int i=revisions.size()-1; i > 0; i--)
    	    {
   	    	   // Revisions are taken to be listed newest first, so each one ends where the
   	    	   // revision listed just before it (the next newer one) starts. With start times 30,
   	    	   // 20, 10 the ends become 30 and 20 for the two older entries.
   	    	   revisions.get(i).setTEnd(revisions.get(i - 1).getTStart());
    	    }
    	    //Set the last revision to today date
    	    //TODO avoid today date as last
    	    revisions.firstElement().setTEnd(new Date());
    	}
    }
}
