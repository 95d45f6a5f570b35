/*
 * Command line entry point that builds the run configuration and then carries out the requested
 * database operations. main registers the accepted string options, parses the arguments,
 * optionally reads a configuration file, copies command line values into ApplicationParameters and
 * loads it. Only then are the collection queries and statistics settings read, since both take
 * their file paths from ApplicationParameters. executeFunction reads boolean flags to choose which
 * DbOperations steps run and in what order. Configuration errors that surface as
 * NullPointerException, and SQL errors, both end the process with status 1.
 */
package edu.ucla.cs.dbevolution;

import edu.ucla.cs.statistics.StatisticsGenerator;
import edu.ucla.cs.statistics.StatisticsParameters;

import it.polimi.elet.cautils.configurator.CACmdLineParser;
import it.polimi.elet.cautils.configurator.CAConfigFileParser;
import it.polimi.elet.cautils.configurator.CAConfiguration;
import it.polimi.elet.cautils.configurator.CAConfigurator;

import java.sql.SQLException;
import java.util.Iterator;

public class MenuApplication {

	/* starting point of the application */
	public static void main(String[] args) {

		CAConfigurator c = null;
		CAConfiguration conf = null;
		CACmdLineParser cmdParser = null;

		// parsing of the command line parameters
		try {
			cmdParser = CACmdLineParser.getInstance();
		} catch (InstantiationException e) {
			System.out.println("Unable to parse the command line arguments");
			e.printStackTrace();
			System.exit(1);
		}
		// Each name registered here is read back in overrideFromCommandLine, where the flag values
		// are turned from strings into booleans.
		cmdParser.addStringParameter("repositoryType");
		cmdParser.addStringParameter("pathtoschema");
		cmdParser.addStringParameter("dbbasename");
		cmdParser.addStringParameter("svnurl");
		cmdParser.addStringParameter("svnuser");
		cmdParser.addStringParameter("svnpass");
		cmdParser.addStringParameter("cvsRoot");
		cmdParser.addStringParameter("cvsModule");
		cmdParser.addStringParameter("cvsSaveSchemaPath");
		cmdParser.addStringParameter("cvsLocalPath");
		cmdParser.addStringParameter("collect");
		cmdParser.addStringParameter("download");
		cmdParser.addStringParameter("drop");
		cmdParser.addStringParameter("global");
		cmdParser.addStringParameter("install");

		if (args.length < 1) {
			System.out.println("No command line option set, the configuration file must be present\n");
			System.exit(1);
		}
		try{
			conf = cmdParser.parse(args);

			String configpath = (String)(conf.getParameterValue("config"));
	
			if(configpath != null){
				CAConfigFileParser filepar = CAConfigurator.getConfigFileParserInstance();
				// The command line parse below holds the file configuration too, the command line
				// values replacing those of the file.
				conf = filepar.parse(configpath);
			}
			conf = cmdParser.parse(args);
			// Runs after the final parse because it reads repository, path and flag values from
			// conf; a missing repositoryType makes its equals call throw NullPointerException,
			// handled by the catch below.
			overrideFromCommandLine(conf);

			ApplicationParameters.loadConfiguration(conf);

			// setting the configurations files
			setCollectionTableInfo();
			inizializeStatisticsParameters();
		}
			catch(NullPointerException nE)
			{
				// Any NullPointerException in the block lands here, not only one caused by an
				// empty file entry.
				System.out.println("All the parameters in the configuration file must have a value\n");
				System.exit(1);
			}
		// Reached only when configuration succeeded, since the catch above exits.
		executeFunction();
		
	}

	/**
	 * Loads parameters from a configuration file alone, with no command line step; with a null
	 * path, conf is still null when passed to loadConfiguration.
	 */
	public static void inizializeParameters(String configpath) 
	{
		CAConfiguration conf = null;
		// reading properties from configuration file
		if (configpath != null) {
			CAConfigFileParser filepar = CAConfigurator.getConfigFileParserInstance();
			conf = filepar.parse(configpath);
		}
		try
		{
			ApplicationParameters.loadConfiguration(conf);
			// setting the configurations files
			setCollectionTableInfo();
			inizializeStatisticsParameters();
		}catch(NullPointerException nEx) {
					System.out.println("Unable to start: set all the parameters of the configuratino file");
					System.exit(1);
				}
	}

	public static void inizializeStatisticsParameters(){

		CAConfiguration confStatistics = null;

		// Without a statistics file, StatisticsParameters is loaded from a null configuration.
		if (ApplicationParameters.getStatisticsFile() != null) {
			CAConfigFileParser filepar = CAConfigurator.getConfigFileParserInstance();
			confStatistics = filepar.parse(ApplicationParameters.getStatisticsFile());}

		StatisticsParameters.loadConfiguration(confStatistics);
	}

	public static void executeFunction() {
		// One DbOperations instance serves every step, and steps run in the order written here
		// whatever order the arguments had.
		DbOperations dbOp = new DbOperations();
		
		try
		{
		// global takes precedence: it drops, downloads, installs and collects, then drops the
		// databases again, and never runs statistics. Without it each flag is checked on its own
		// in the fixed order drop, download, install, collect, statistics, so any mix may be set.
		if (ApplicationParameters.getParameterValue("global")) {
			System.out.println("ALL THE OPERATION WILL BE PERFORMED");

			dbOp.DropDbs();
			dbOp.DownloadRevisions();
			dbOp.InstallDbs();
			dbOp.CreateEvolutionTables();
			dbOp.DropDbs();
		
		} else {
			
/*Delete the databases*/	
		if (ApplicationParameters.getParameterValue("drop")){
			System.out.println("DROP");
			dbOp.DropDbs(); }
/*Download the sql dump*/	
		if (ApplicationParameters.getParameterValue("download"))
		dbOp.DownloadRevisions();
/*Install the dbs*/		
		if (ApplicationParameters.getParameterValue("install")) {
			System.out.println("INSTALL");
			dbOp.InstallDbs(); }
/*Fill the evolution table*/
		if (ApplicationParameters.getParameterValue("collect")){
			System.out.println("FILL");
			dbOp.CreateEvolutionTables();}
/*Calculate and output the statistics*/
		if (ApplicationParameters.getParameterValue("statistics")){
			System.out.println("STATISTICS");
			StatisticsGenerator stat = new StatisticsGenerator();
			stat.executeStatistics();}
		
		}
	} catch(SQLException sEx)
	{
		// An SQLException from any step skips the remaining steps and ends the run with status 1.
		System.out.println("An error is occured during the required operation:  " + sEx.getMessage());
		System.out.println("The operation will be aborted ");
		System.exit(1);
	}
}

	
	/*
	 * reading of properties from command line if they are present
	 */
	private static void overrideFromCommandLine(CAConfiguration conf) {

		// repositoryType chooses which connection options are copied: "svn" copies the svn group,
		// "cvs" the cvs group, and any other value neither; it must be present, or equals is
		// called on null.
		if(((String)(conf.getParameterValue("repositoryType"))).equals("svn"))
		{
			if ((String) conf.getParameterValue("svnurl") != null)
			ApplicationParameters.setSvnurl((String) conf.getParameterValue("svnurl"));
			if ((String) conf.getParameterValue("svnuser") != null)
			ApplicationParameters.setSvnuser((String) conf.getParameterValue("svnuser"));
		    if ((String) conf.getParameterValue("svnpwd") != null)
			ApplicationParameters.setSvnpwd((String) conf.getParameterValue("svnpwd"));
		}
		else if(((String)(conf.getParameterValue("repositoryType"))).equals("cvs"))
		{
			if ((String) conf.getParameterValue("cvsRoot") != null)
				ApplicationParameters.setCvsRoot((String) conf.getParameterValue("cvsRoot"));
			if ((String) conf.getParameterValue("cvsLocalPath") != null)
			    ApplicationParameters.setCvsLocalPath((String) conf.getParameterValue("cvsLocalPath"));
			if ((String) conf.getParameterValue("cvsModule") != null)
				ApplicationParameters.setCvsmodule((String) conf.getParameterValue("cvsModule"));
			if ((String) conf.getParameterValue("cvsSaveSchemaPath") != null)
				ApplicationParameters.setCvsSaveSchemaPath((String) conf.getParameterValue("cvsSaveSchemaPath"));
		}
		if ((String) conf.getParameterValue("pathtoschema") != null)
			ApplicationParameters.setPathtoschema((String) conf.getParameterValue("pathtoschema"));	
		// Boolean.parseBoolean gives true only for "true" in any letter case, so "TRUE" enables a
		// step while "yes" or "1" disables it; an option left off keeps the value already loaded.
		if ((String) conf.getParameterValue("drop") != null)
			ApplicationParameters.addParameter("drop", Boolean.parseBoolean((String) conf.getParameterValue("drop")));
		if ((String) conf.getParameterValue("download") != null)
			ApplicationParameters.addParameter("download",
					Boolean.parseBoolean((String) conf.getParameterValue("download")));
		if ((String) conf.getParameterValue("install") != null)
			ApplicationParameters.addParameter("install",
					Boolean.parseBoolean((String) conf.getParameterValue("install")));
		if ((String) conf.getParameterValue("collect") != null)
			ApplicationParameters.addParameter("collect",
					Boolean.parseBoolean((String) conf.getParameterValue("collect")));
		if ((String) conf.getParameterValue("global") != null)
			ApplicationParameters.addParameter("global",
					Boolean.parseBoolean((String) conf.getParameterValue("global")));
		if ((String) conf.getParameterValue("dbbasename") != null)
			ApplicationParameters.setDbbasename((String) conf.getParameterValue("dbbasename"));
	}

	
	/**
	 * Reads the file named by the collection query parameter as key/value pairs; each key is a
	 * table name and its value the query registered for that table.
	 */
	private static void setCollectionTableInfo() {
		
		CAConfiguration conf = null;
		
		CAConfigFileParser filepar = CAConfigurator.getConfigFileParserInstance();
		conf = filepar.parse(ApplicationParameters.getCollectionQuery());
		
		// Reading of the collection query from its file
		Iterator it1 = conf.keys();
		// Tables are registered in whatever order conf.keys() yields them.
		while (it1.hasNext()) {
			String table = it1.next().toString();
			ApplicationParameters.addCollectionTable(table,
					(String) conf.getParameterValue(table));
		}
	}
}
