/*
 * Holds the settings that the statistics pages need in static state shared by the whole program:
 * output and template paths, page lists, groups and six numeric risk weights. loadConfiguration
 * must run first, because it fills the shared table that every getter here reads. The path getters
 * build nested folders under the page path for the current base database. The ordered list of
 * statistics to run is kept apart and grows through addStat.
 */
package edu.ucla.cs.statistics;

import edu.ucla.cs.Exceptions.UndefinedStatisticParameterException;
import edu.ucla.cs.dbevolution.ApplicationParameters;

import it.polimi.elet.cautils.configurator.CAConfiguration;

import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.log4j.Logger;

/**
 * 
 * This class is used as a repository for all the statistics parameters
 *
 */
public class StatisticsParameters {
	/**
	 * Keys are the configuration parameter names. Path, template, list and group entries hold
	 * String values and the six risk entries hold Double values, so each getter casts to the type
	 * its key was stored with.
	 */
	private static Hashtable<String, Object> statParams = new Hashtable<String, Object>();
	private static String pageExt=".html";
	/**
	 * Names of the statistics to execute, in the order of the statistic list.
	 */
	private static ArrayList<String> stats = new ArrayList<String>();
	
	private static Logger log = Logger.getLogger(StatisticsParameters.class);
	
	/**
	 * Joins the configured page path, the base database name and "Stat" with no separator before
	 * the name. For example, pathPage "out/" and base name "shop" give "out/shopStat/", and the
	 * image and CSV getters below add "images/" or "csv/" to that.
	 */
	public static String getStatPagePath(){
		return statParams.get("pathPage") + 
	    ApplicationParameters.getDbbasename()+"Stat"+"/";
	}
	
	public static String getStatImagePath(){
		return getStatPagePath()+"images/";
	}
	
	public static String getStatCsvPath(){
		return getStatPagePath()+"csv/";
	}
	
	public static String getTemplateStatPage() {
		return (String)statParams.get("templateStatPage");
	}

	public static String getTemplateStatHome() {
		return (String)statParams.get("templateStatHome");
	}
	
	public static String getStatList() {
		return (String)statParams.get("statisticsList");
	}
	
	public static String getIntroPage() {
		return (String)statParams.get("introPage");
	}
	
	public static String getGroups() {
		return (String)statParams.get("groups");
	}

	public static String getTemplateDir() {
		return (String)statParams.get("templateDir");
	}
	
	public static String getPageExt() {
		return pageExt;
	}
	
	/**
	 * Returns the shared list itself, not a copy, so any change a caller makes is seen by every
	 * later reader.
	 */
	public static ArrayList<String> getStats() {
		return stats;
	}
	
	/**
	 * Appends at the end, so the order of addStat calls is the order of the list.
	 */
	public static void addStat(String stat) {
		stats.add(stat);
	}
	
	/**
	 * Load the statistics parameters configuration
	 * @param confStatistics
	 */
	public static void loadConfiguration (CAConfiguration confStatistics){
	// With no braces, this condition guards the whole try statement, so when the statistics flag
	// is off nothing is stored and the getters find no entries.
	if (ApplicationParameters.getParameterValue("statistics"))
	    try {
		// Each required text parameter is checked before it is stored. The first missing one stops
		// loading and reaches the outer handler, which ends the process.
		if ((String)confStatistics.getParameterValue("pathPage")==null)
		    throw new UndefinedStatisticParameterException ("pathPage undefined value");
	    	statParams.put("pathPage",(String)confStatistics.getParameterValue("pathPage"));
    		if ((String)confStatistics.getParameterValue("templateDir")==null)
	    	    throw new UndefinedStatisticParameterException ("templateDir undefined value");
    		statParams.put("templateDir",(String)confStatistics.getParameterValue("templateDir"));
	    	if ((String)confStatistics.getParameterValue("templateStatPage")==null)
	    	    throw new UndefinedStatisticParameterException ("templateStatPage undefined value");
			statParams.put("templateStatPage",(String)confStatistics.getParameterValue("templateStatPage"));
		if ((String)confStatistics.getParameterValue("templateStatHome")==null)
		    throw new UndefinedStatisticParameterException ("templateStatHome undefined value");
		statParams.put("templateStatHome",(String)confStatistics.getParameterValue("templateStatHome"));
		if ((String)confStatistics.getParameterValue("statisticsList")==null)
		    throw new UndefinedStatisticParameterException ("statisticsList undefined value");
		statParams.put("statisticsList",(String)confStatistics.getParameterValue("statisticsList"));
		if ((String)confStatistics.getParameterValue("introPage")==null)
		    throw new UndefinedStatisticParameterException ("introPage undefined value");
		statParams.put("introPage",(String)confStatistics.getParameterValue("introPage"));
		if ((String)confStatistics.getParameterValue("groups")==null)
		    throw new UndefinedStatisticParameterException ("groups undefined value");
		statParams.put("groups",(String)confStatistics.getParameterValue("groups"));
	       
	        // The six risk weights are checked together, so the message does not say which one is
	        // absent. A value that is present but not a valid number goes to the inner handler
	        // instead.
	        try {
	        if ((String)confStatistics.getParameterValue("columnsCount")==null ||
		    (String)confStatistics.getParameterValue("columnsTypeChange")==null ||
	            (String)confStatistics.getParameterValue("rollbackCount")==null || 
		    (String)confStatistics.getParameterValue("primaryKeyChanges")==null ||
		    (String)confStatistics.getParameterValue("indexChanges")==null ||
		    (String)confStatistics.getParameterValue("foreignKeyChanges")==null)
	        	throw new UndefinedStatisticParameterException ("Check the risk value in the statistics configuration file ");
	        // Parsed once here and stored as Double objects, so the risk getters only need to
	        // unbox them.
	        statParams.put("columnsCount",Double.parseDouble((String)confStatistics.getParameterValue("columnsCount")));
		statParams.put("columnsTypeChange",Double.parseDouble((String)confStatistics.getParameterValue("columnsTypeChange")));
		statParams.put("rollbackCount",Double.parseDouble((String)confStatistics.getParameterValue("rollbackCount")));
		statParams.put("primaryKeyChanges",Double.parseDouble((String)confStatistics.getParameterValue("primaryKeyChanges")));
		statParams.put("indexChanges",Double.parseDouble((String)confStatistics.getParameterValue("indexChanges")));
		statParams.put("foreignKeyChanges",Double.parseDouble((String)confStatistics.getParameterValue("foreignKeyChanges")));
	       } catch (NumberFormatException fEx) {
			 log.error("The risk values must be in double format",fEx);
			 System.exit(-1);
	       }
		}
	    catch (UndefinedStatisticParameterException uEx) {
		// Exits with status -1, so when the statistics flag is on, loading never returns with a
		// required value missing.
		log.error("All the statistics parameters must be set, review the statistics configuration file",uEx);
		System.exit(-1);
	    }
	}
	
	/**
	 * Needs loadConfiguration to have stored this key. With no entry, the cast gives null and
	 * unboxing throws NullPointerException, and the same holds for every risk getter below.
	 */
	public static double getRiskColumnsCount() {
		return (Double)statParams.get("columnsCount");
	}
	public static double getRiskColumnsTypeChange() {
		return (Double)statParams.get("columnsTypeChange");
	}
	public static double getRiskRollbackCount() {
		return (Double)statParams.get("rollbackCount");
	}
	public static double getRiskPrimaryKeyChange() {
		return (Double)statParams.get("primaryKeyChanges");
	}
	public static double getRiskForeignKeyChange() {
		return (Double)statParams.get("foreignKeyChanges");
	}
	public static double getRiskIndexChange() {
		return (Double)statParams.get("indexChanges");
	}
	
}
