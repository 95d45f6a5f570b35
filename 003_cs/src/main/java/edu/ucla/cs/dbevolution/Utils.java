package edu.ucla.cs.dbevolution;

import edu.ucla.cs.statistics.StatisticsParameters;

import java.io.File;

/**
 * 
 * Utilities used overall by the tool.
 * 
 */
public class Utils {

	/**
	 * This method resolve issues related to the fact that some different technology doesn't use the revision number, so 1.1 (cvs) doesn't map to 1_1 
	 * 
	 * @param revision a revision number
	 * @return the managed revision number
	 */
	public static String cleanRevisionNumber(String revision)
	{		
		// TODO at the moment just replace in a globaly different way, metacharacter issue ?
		String newRev = revision.replace(".", "_");
		return newRev;
	}
	
	/**
	 * Check for the existence of a directory and eventually creates it
	 * 
	 * @param dir A directory path
	 * @return Always true, also when the directory could not be created
				
		TODO verify the specified directory is readable and writable
	 */
	public static boolean checkCreateDir(String dir)
	{
		
		File fdir = new File(dir);
		if (!fdir.exists())
		{
			try
			{
				System.out.println("Creating directory: " + dir);
				boolean dirCreated = fdir.mkdirs();
				// A failed mkdirs still returns true, so callers cannot tell creation failed; only
				// a SecurityException stops the run.
				if (!dirCreated){
					// possible error
					return true;
				} else {
					System.out.println("Directory schema path created");
					return true;
				}
				
			}
			catch (SecurityException sEx)
			{
				System.out.println("The user doesn't have the privileges to create the directory schema");
				System.exit(1);
				return true;
			}
		} else {
			//folder already exist		
			return true;
		}

		
		
		
		
	}

	/**
	 * Returns the path of the intro page for a given db
	 * @return String of the intro page path
	 */
	public static String getIntroPage() {
		// The parts are joined with no separator added, so any path separators must already be in
		// the configured values.
		return StatisticsParameters.getStatPagePath() + ApplicationParameters.getDbbasename() + StatisticsParameters.getIntroPage();
	}
}
