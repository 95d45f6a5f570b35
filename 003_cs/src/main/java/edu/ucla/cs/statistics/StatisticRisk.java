/*
 * Declares one operation that turns a log level string into an integer.
 */
package edu.ucla.cs.statistics;

public interface StatisticRisk {
	
	public int getRiskMapping(String logLevel);
	
}
