/*
 * Reads the revision history of a CVS module and checks out single revisions of it over a pserver
 * connection, using the NetBeans CVS client library. Each public method opens its own connection
 * from the configured CVS root, attaches a listener to the client's event manager and runs one
 * command. GetRevisions runs rlog; LogListener turns the log events into DbVersion entries in the
 * shared revisions field, which the method returns. DownloadRevision runs a piped checkout while
 * System.out points at a per-revision .sql file, so the output ExportListener prints becomes that
 * file's content.
 */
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

public class CvsOperations implements Repository{
	
	/**
	 * Set only by LogListener while an rlog command runs; it is null until the first file info
	 * event and is replaced by a new list on each such event.
	 */
	protected Vector<DbVersion> revisions;
	
	@Override
	public Vector<DbVersion> GetRevisions() 
	{
        GlobalOptions globalOptions = new GlobalOptions();

        globalOptions.setCVSRoot(CVSRoot.parse(ApplicationParameters.getCvsRoot()).toString());

        CVSRoot rt = CVSRoot.parse(globalOptions.getCVSRoot());

        try {

            PServerConnection c = new PServerConnection(rt);
            c.setUserName(rt.getUserName());
            c.setEncodedPassword(rt.getPassword());

            c.setHostName(rt.getHostName());
            c.setRepository(rt.getRepository());

            // Any failure from verify, open or the command is printed and swallowed, so the method
            // still returns whatever the field holds.
            c.verify();

            c.open();

            Client client = new Client(c, new StandardAdminHandler());
            client.setLocalPath(ApplicationParameters.getCvsLocalPath());       
            client.getEventManager().addCVSListener(new LogListener());           
             
            RlogCommand rlog = new RlogCommand();
            rlog.setModule(ApplicationParameters.getCvsmodule());
            rlog.setNoTags(true);
            rlog.setDefaultBranch(true);
            
            // executeCommand blocks while LogListener receives the log events and fills revisions,
            // so the field is read only after this returns.
            client.executeCommand(rlog, globalOptions);
            c.close();

        } catch (Exception e) { 
            		e.printStackTrace();
        }
        return revisions;
	}

	@Override
	public void DownloadRevision(String revision, File destination)
	{   
		String sqlExt = ".sql";
		
		GlobalOptions globalOptions = new GlobalOptions();

        globalOptions.setCVSRoot(CVSRoot.parse(ApplicationParameters.getCvsRoot()).toString());
        CVSRoot rt = CVSRoot.parse(globalOptions.getCVSRoot());
        
        try {
            PServerConnection c = new PServerConnection(rt);
            c.setUserName(rt.getUserName());
            c.setEncodedPassword(rt.getPassword());

            c.setHostName(rt.getHostName());
            c.setRepository(rt.getRepository());

            c.verify();

            c.open();

            Client client = new Client(c, new StandardAdminHandler());
            client.setLocalPath(ApplicationParameters.getCvsLocalPath());
            client.getEventManager().addCVSListener(new ExportListener());

            CheckoutCommand check = new CheckoutCommand();
            // With pipe-to-output the file contents arrive as messages rather than being written
            // as working files under the local path.
            check.setPipeToOutput(true);
            check.setCheckoutByRevision(revision);
            check.setModule(ApplicationParameters.getCvsmodule());


            // The checked out file is piped to standard output, redirected here to the schema file
            PrintStream oldstdOut = System.out;
            	// No separator is inserted, so pathtoschema must end with one: with pathtoschema
            	// "schemas/" and revision "1.4" the file is schemas/1.4.sql.
            	File f = new File(ApplicationParameters.getPathtoschema()+ revision + sqlExt);

            // System.out is process-wide, so any println to it during the checkout, including the
            // non-error messages ExportListener echoes, is written into this file.
            System.setOut(new PrintStream(f));
            // Standard output is restored even if executeCommand throws.
            try {
                client.executeCommand(check, globalOptions);
            } finally {
                System.setOut(oldstdOut);
            }
            
            c.close();
            
        }catch (AuthenticationException aE) {
            		aE.printStackTrace();
        }catch (NullPointerException nE) {
            nE.printStackTrace();
        }catch (Exception e) {
            e.printStackTrace();
       }
	}
	
    private class ExportListener extends CVSAdapter {

        private final StringBuffer taggedLine = new StringBuffer();
       
        public void messageSent(MessageEvent e) {

            String line = e.getMessage();

            PrintStream stream = e.isError() ? System.err : System.out;
            
            if (e.isTagged()) {
                String message = "";

                if (message != null) {
                    stream.println(message);
                }
            }else {
                stream.println(line);
            }
        }
        public void fileAdded(FileAddedEvent e){
            System.out.println(e.getFilePath());
        }
    }
    /**
     * Builds the revision list from rlog output; each file info event starts a fresh list, so with
     * several files in the module the field keeps only the last file's revisions.
     */
    private class LogListener extends CVSAdapter {
    	
        public void fileInfoGenerated(FileInfoEvent e) {
	           revisions = new Vector<DbVersion>();
	           LogInformation linfo = (LogInformation) e.getInfoContainer();
	           
	             Iterator itRevisions = linfo.getRevisionList().iterator();
		         while (itRevisions.hasNext()) 
		         {
				   LogInformation.Revision rev = (LogInformation.Revision) itRevisions.next();
				   DbVersion version = new DbVersion();
	               version.setSchemaName(ApplicationParameters.getDbbasename());
	               version.setSvnVersion(rev.getNumber());
	               version.setTStart(rev.getDate());
	               revisions.add(version);
	 	           System.out.println("Revision added");
	 	           
	   	        }
	               // Each revision is valid until the date of the following one
	               for(int i = revisions.size()-1 ; i > 0; i-- )
	               {
	            	   // Walking from the end, each entry ends where the entry before it starts,
	            	   // which treats the list as newest first: with three entries, entry 2 ends
	            	   // at entry 1's start and entry 1 at entry 0's start.
	            	   revisions.get(i).setTEnd(revisions.get(i-1).getTStart());
	               }
	               // Entry 0, the newest, is still current, so its end is the present time.
	               revisions.firstElement().setTEnd(new Date());
	        }
    }
}
