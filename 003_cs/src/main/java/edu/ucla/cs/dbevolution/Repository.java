package edu.ucla.cs.dbevolution;

import edu.ucla.cs.dbevolution.DbBackend.DbVersion;

import java.io.File;
import java.util.Vector;

/**
 * Interface required to interact with a database schema repository, it provides
 * methods to fetch meta-information about the past releases of the schema and
 * to download schema files.
 * 
 */
public interface Repository {

	/**
	 * Retrieve from the repository the whole list of past revisions of the
	 * database schema, meta-information about the revisions like timestamps are
	 * retrieved too.
	 * 
	 * @return A vector of revisions, metainfo related to the revisions, such as timestamps, are also retrieved
	 * 				 
	 */
	public Vector<DbVersion> GetRevisions();
	
	/**
	 * Download the schema file of a given revision.
	 * 
	 * @param version 		The revision number associated to the schema
	 * @param destination 	The path where to download the schema
	 */
	public void DownloadRevision(String version, File destination);
}
