/*
 * Holds the program's settings in static maps shared by the whole process. String settings, plus
 * the integer versionNumber, go in a Hashtable; on/off operation switches go in a Boolean map; and
 * a table-to-value map comes from the collection query file. loadApplicationParameters fills them
 * from the command line arguments, the collection query file and, when one is named, a statistics
 * file, whose contents it hands to StatisticsParameters. The getters only read the maps, so they
 * return null, or fail on unboxing, until loading has run.
 */
package edu.ucla.cs.dbevolution;

import edu.ucla.cs.Exceptions.UndefinedApplicationParameterException;
import edu.ucla.cs.statistics.StatisticsParameters;

import it.polimi.elet.cautils.configurator.CACmdLineParser;
import it.polimi.elet.cautils.configurator.CAConfigFileParser;
import it.polimi.elet.cautils.configurator.CAConfiguration;
import it.polimi.elet.cautils.configurator.CAConfigurator;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class ApplicationParameters {

	/**
	 * Operation switches such as drop, download, install, collect, global and statistics, each
	 * parsed with Boolean.parseBoolean, so a missing value or any text other than "true" in any
	 * letter case is stored as false.
	 */
	private static HashMap<String, Boolean> functions = new HashMap<String, Boolean>();
	/**
	 * Maps each key read from the collection query file to the value that file gives it, read back
	 * through getCollectionColumn.
	 */
	private static HashMap<String, String> collectionTables = new HashMap<String, String>();
	/**
	 * Hashtable rejects null values, so storing a setting whose value is null throws
	 * NullPointerException; loadApplicationParameters catches that and reports that every
	 * parameter must have a value.
	 */
	private static Hashtable<String,Object> parameters = new Hashtable<String,Object>();
	private static Logger logger = Logger.getLogger(ApplicationParameters.class);
	

	/**
	 * Each getter casts the stored Object to String and returns null when the key was never
	 * stored.
	 */
	public static String getDbbaseuri() {
		return (String)parameters.get("dburi");
	}

	public static String getMysqlhost() {
		return (String)parameters.get("mysqlhost");
	}

	public static String getMysqlport() {
		return (String)parameters.get("mysqlport");
	}

	public static String getDbbasename(){
		return (String)parameters.get("dbbasename");
	}
	
	public static String getDbevolution()  {
		return (String)parameters.get("dbevolution");
	}

	public static String getUser()  {
		return (String)parameters.get("user");
	}

	public static String getPass()  {
		return (String)parameters.get("pass");
	}
	
	public static String getRepoType(){
		return (String)parameters.get("repositoryType");
	}
	
	public static String getSvnpwd(){
		return (String)parameters.get("svnpwd");
	}
	
	public static String getSvnuser(){
		return (String)parameters.get("svnuser");
	}
	
	public static String getSvnurl(){
		return (String)parameters.get("svnurl");
	}
	
	public static String getSvnschemaurl() {
		return (String)parameters.get("svnschemaurl");
		}

	/**
	 * Writes to the switch map, not to the string settings; a repeated name replaces the earlier
	 * value.
	 */
	public static void addParameter(String pName, Boolean pValue){
		functions.put(pName, pValue);
	}
	
	/**
	 * Returns null for a name never added, so a caller that unboxes the result, as the statistics
	 * check does, would then throw NullPointerException.
	 */
	public static Boolean getParameterValue(String pName){
		return functions.get(pName);
	}
	
	public static String getPathtoschema(){
		return (String)parameters.get("pathtoschema");
	}
	
	public static String getCvsLocalPath() {
		return (String)parameters.get("cvsLocalPath");
	}

	public static String getCvsmodule() {
		return (String)parameters.get("cvsModule");
	}

	
	public static String getCvsRoot() {
		return (String)parameters.get("cvsRoot");
	}

	/**
	 * Only the cvs branch of loadApplicationParameters and setCvsSaveSchemaPath store this key;
	 * loadConfiguration does not.
	 */
	public static String getCvsSaveSchemaPath() {
		return (String)parameters.get("cvsSaveSchemaPath");
	}

	/**
	 * Setters write straight into the shared Hashtable, so a null argument throws
	 * NullPointerException, and a later loadConfiguration call replaces every one of these keys
	 * except cvsSaveSchemaPath.
	 */
	public static void setSvnurl(String value) {
		parameters.put("svnurl", value);
	}

	public static void setSvnuser(String value) {
		parameters.put("svnuser", value);
	}

	public static void setSvnpwd(String value) {
		parameters.put("svnpwd", value);
	}

	public static void setCvsRoot(String value) {
		parameters.put("cvsRoot", value);
	}

	public static void setCvsLocalPath(String value) {
		parameters.put("cvsLocalPath", value);
	}

	public static void setCvsmodule(String value) {
		parameters.put("cvsModule", value);
	}

	public static void setCvsSaveSchemaPath(String value) {
		parameters.put("cvsSaveSchemaPath", value);
	}

	public static void setPathtoschema(String value) {
		parameters.put("pathtoschema", value);
	}

	public static void setDbbasename(String value) {
		parameters.put("dbbasename", value);
	}

	/**
	 * Returns the live map, so changes made through it are seen by getParameterValue; setFunctions
	 * swaps in a whole new map.
	 */
	public static HashMap<String, Boolean> getFunctions() {
		return functions;
	}

	public static void setFunctions(HashMap<String, Boolean> functions) {
		ApplicationParameters.functions = functions;
	}
	
	public static String getHeaderEvolutionTables() {
		return (String)parameters.get("headerEvolutionTables");
	}
		
	public static String getCleaningType(){
		return (String)parameters.get("cleaningSchema");
	}
	
	public static String getStatisticsFile(){
		return (String) parameters.get("statisticsFile");
	}
	
	public static String getCollectionQuery(){
		return (String) parameters.get("queryfile");
	}
	
	public static void addCollectionTable(String pName, String pValue){
		collectionTables.put(pName, pValue);
	}
	
	public static String getCollectionColumn(String pName){
		return collectionTables.get(pName);
	}

	public static HashMap<String, String> getCollectionTables() {
		return collectionTables;
	}
	
	/**
	 * Unboxes the Integer that loadConfiguration stores; before any load the key is absent and the
	 * unboxing throws NullPointerException.
	 */
	public static int getRevisionNumber(){
		return (Integer)parameters.get("versionNumber");
	}
	

	
	/*Loading configuration parameters*/
	
	public static void loadConfiguration(CAConfiguration conf) {
		
		// Copies every listed setting from conf and replaces any value stored earlier, including
		// values written by a setter or by the repository-specific copies in
		// loadApplicationParameters. A null value from conf makes Hashtable.put throw
		// NullPointerException.
		parameters.put("dburi", (String)conf.getParameterValue("dburi"));
		parameters.put("dbbasename", (String)conf.getParameterValue("dbbasename"));
		parameters.put("user", (String)conf.getParameterValue("user"));
		parameters.put("pass", (String)conf.getParameterValue("pass"));
		parameters.put("dbevolution", (String)conf.getParameterValue("dbevolution"));
		parameters.put("pathtoschema", (String)conf.getParameterValue("pathtoschema"));
		
		
		//NB evolution function: loaded from file as (drop, false) or (drop, true)
		addParameter("drop", Boolean.parseBoolean((String)conf.getParameterValue("drop")));
		addParameter("download", Boolean.parseBoolean((String)conf.getParameterValue("download")));
		addParameter("install", Boolean.parseBoolean((String)conf.getParameterValue("install")));
		addParameter("collect", Boolean.parseBoolean((String)conf.getParameterValue("collect")));
		addParameter("global", Boolean.parseBoolean((String)conf.getParameterValue("global")));
		addParameter("statistics", Boolean.parseBoolean((String)conf.getParameterValue("statistics")));
		
		parameters.put("repositoryType",(String)conf.getParameterValue("repositoryType"));
		parameters.put("headerEvolutionTables", (String)conf.getParameterValue("headerEvolutionTables"));
		parameters.put("evolutionTable", (String)conf.getParameterValue("evolutionTable"));
		// Integer.parseInt needs a decimal string, e.g. "12" becomes 12; a null or non-numeric
		// value throws NumberFormatException, not NullPointerException.
		parameters.put("versionNumber", Integer.parseInt((String)conf.getParameterValue("versionNumber")));
		parameters.put("baseRevision", (String)conf.getParameterValue("baseRevision"));
		
		parameters.put("cleaningSchema", (String)conf.getParameterValue("cleaningSchema"));
		
		parameters.put("statisticsFile", (String)conf.getParameterValue("statisticsFile"));
		parameters.put("queryfile", (String)conf.getParameterValue("queryfile"));
		
		parameters.put("svnurl", (String)conf.getParameterValue("svnurl"));
		parameters.put("svnuser", (String)conf.getParameterValue("svnuser"));
		parameters.put("svnpwd", (String)conf.getParameterValue("svnpwd"));
		parameters.put("cvsRoot", (String)conf.getParameterValue("cvsRoot"));
		parameters.put("cvsLocalPath", (String)conf.getParameterValue("cvsLocalPath"));
		parameters.put("cvsModule", (String)conf.getParameterValue("cvsModule"));
		parameters.put("evolutionFile", (String)conf.getParameterValue("evolutionFile"));
		
	}
	
	/**
	 * Fills all three maps in a fixed order: command line parse, repository-specific values,
	 * loadConfiguration, the collection query file, then the statistics file. A failed parser
	 * setup or missing arguments end the process with System.exit, and the exception is thrown
	 * only when statistics is switched on but no statistics file is named.
	 */
	public static void loadApplicationParameters(String[] args) throws UndefinedApplicationParameterException {
		CAConfiguration conf = null;
		CAConfiguration confStatistics = null;
		CAConfigFileParser filepar = null;
		CACmdLineParser cmdParser = null;
		
		
		try
		{
			// If the parser cannot be created the process exits, so cmdParser is never used as
			// null below.
			cmdParser = CACmdLineParser.getInstance();
		} catch (InstantiationException e) {
			logger.error("Unable to parse the command line arguments", e);
			System.exit(1);
		}
		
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
		
		/**
		 * Now parse the command line arguments. If a required parameter has no
		 * value, print a message and exit.
		 */

			
		if (args.length < 1)
			{
				// With no arguments at all there is nothing to parse, so the run stops with status
				// 1.
				logger.error("No command line option set, the configuration file must be present\n");
				System.exit(1);
			}
		
			try{
				conf = cmdParser.parse(args);
				// When a "config" path is given, the parse of the arguments also holds the file's
				// values, the command line ones replacing them.
				String configpath = (String) conf.getParameterValue("config");
				
				if(configpath != null){
					filepar = CAConfigurator.getConfigFileParserInstance();
					conf = filepar.parse(configpath);
				}
					
				conf = cmdParser.parse(args);
				
				// A null repositoryType makes equals throw NullPointerException, which the catch
				// below turns into the "must have a value" message and exit status 1.
				if(((String)conf.getParameterValue("repositoryType")).equals("svn"))
				{
					// Only non-null values are copied, so an absent option leaves any stored
					// setting untouched at this point.
					if((String)conf.getParameterValue("svnurl") != null)
						parameters.put("svnurl", (String)conf.getParameterValue("svnurl"));
					if((String)conf.getParameterValue("svnuser") != null)
						parameters.put("svnuser", (String)conf.getParameterValue("svnuser"));
					if((String)conf.getParameterValue("svnpwd") != null)
						parameters.put("svnpwd", (String)conf.getParameterValue("svnpwd"));
				}
				else if(((String)conf.getParameterValue("repositoryType")).equals("cvs"))
				{
					if((String)conf.getParameterValue("cvsRoot") != null)
						parameters.put("cvsRoot", (String)conf.getParameterValue("cvsRoot"));
					if((String)conf.getParameterValue("cvsLocalPath") != null)
						parameters.put("cvsLocalPath", (String)conf.getParameterValue("cvsLocalPath"));
					if((String)conf.getParameterValue("cvsModule") != null)
						parameters.put("cvsModule", (String)conf.getParameterValue("cvsModule"));
					if((String)conf.getParameterValue("cvsSaveSchemaPath") != null)
						parameters.put("cvsSaveSchemaPath", (String)conf.getParameterValue("cvsSaveSchemaPath"));
					
				}
				else
				{
					// Reached when the repository type is neither svn nor cvs; the run stops with
					// status -1 unless both download and install have a value.
					if((String)conf.getParameterValue("download") == null || (String)conf.getParameterValue("install") == null)
					{
						logger.error("At least a repository Type need to be set in the configuration file for the required operation");
						System.exit(-1);	
					}/*If no download or install is set*/
				}
				
				
				if((String)conf.getParameterValue("pathtoschema")!= null)
					parameters.put("pathtoschema", (String)conf.getParameterValue("pathtoschema"));
				
				
	
				
				// Each switch is set only when present; the later loadConfiguration call parses
				// the same names from the same conf and replaces these entries.
				if((String)conf.getParameterValue("drop") != null)
					addParameter("drop", Boolean.parseBoolean((String)conf.getParameterValue("drop")));
				if((String)conf.getParameterValue("download") != null)
					addParameter("download", Boolean.parseBoolean((String)conf.getParameterValue("download")));
				if((String)conf.getParameterValue("install")!= null)
					addParameter("install", Boolean.parseBoolean((String)conf.getParameterValue("install")));
				if((String)conf.getParameterValue("collect") != null)
					addParameter("collect", Boolean.parseBoolean((String)conf.getParameterValue("collect")));
				if((String)conf.getParameterValue("global") != null)
					addParameter("global", Boolean.parseBoolean((String)conf.getParameterValue("global")));
				
				if((String)conf.getParameterValue("dbbasename") != null)
					parameters.put("dbbasename", (String)conf.getParameterValue("dbbasename"));
				
		

				
	
			// Must come before the steps below, since getCollectionQuery and getStatisticsFile
			// read the values this call stores.
			loadConfiguration(conf);
			
			filepar = CAConfigurator.getConfigFileParserInstance();
			// Reads the file named by the queryfile setting; each key in it becomes a table name
			// stored with its value, e.g. a key orders with value id maps orders to id.
			conf = filepar.parse(getCollectionQuery());
			Iterator keyIterator = conf.keys();
			while(keyIterator.hasNext()){
				String table = keyIterator.next().toString();
				addCollectionTable(table, (String)conf.getParameterValue(table));
			}
			
			/*Loading statistics configuration file if it is set*/
			if (getStatisticsFile() != null)
				{
					filepar = CAConfigurator.getConfigFileParserInstance();
					confStatistics = filepar.parse(getStatisticsFile());
					StatisticsParameters.loadConfiguration(confStatistics);
				}
			else
				{
					// loadConfiguration has already stored the statistics switch, so the condition
					// unboxes a stored value; when it is true and no statistics file is named,
					// loading fails with the exception.
					if(getParameterValue("statistics"))
						throw new UndefinedApplicationParameterException("Statistics configuration file missing");
				}
				
			
			}
			catch(NullPointerException nE)
			{
				// Catches a NullPointerException raised anywhere in the try block, from a null
				// repositoryType to a null value put into the Hashtable, and ends the run with
				// status 1.
				System.out.println("All the parameters in the configuration file must have a value\n");
				System.exit(1);
			}
		
		
	}
	
	/* utilities for quering */
	
	public static String getEvolutionTable(){
		// Concatenates prefix and name, e.g. header "evo_" and table "tables" give "evo_tables";
		// if either is unset, string concatenation inserts the text "null".
		return (((String)parameters.get("headerEvolutionTables"))+((String)parameters.get("evolutionTable")));
	}
	
	public static String getEvolutionFile(){
		return (String)parameters.get("evolutionFile");
	}
	
	public static String getBaseRevision(){
		return (String)parameters.get("baseRevision");
	}
	
	public static String getEvolutionRevision(){
		return (String)parameters.get("evolutionRevision");
	}
	
	public static String getDatabaseQueryLikeName(){
		// Appends the SQL LIKE wildcard, e.g. dbbasename "wiki" gives "wiki%", which matches every
		// name starting with it; an unset name yields "null%".
		return (((String)parameters.get("dbbasename"))+"%");
	}

	
	
}
