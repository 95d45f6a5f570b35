/*
 * Holds input query strings for one major.minor schema version, with rewritten-query and
 * integer-result arrays sized to match.
 */
package edu.ucla.cs.db.prism.backend.rewrite;

public class QueryRewriteResult 
{
	public String[] inputqueries;
	public String[] rewrittenqueries;
	public int[] results;
	public boolean computed = false;
	public int major;
	public int minor;
	
	public QueryRewriteResult (String[] inputqueries, int majorVersion, int minorVersion)
	{
		this.inputqueries = inputqueries;
		// Both arrays share the input length, so index i in each refers to input query i.
		rewrittenqueries = new String[this.inputqueries.length];
		results = new int[this.inputqueries.length];
		major = majorVersion;
		minor = minorVersion;
	}
	
	public QueryRewriteResult(boolean computed, String inputQuery, String rewrittenQuery, String message)
	{
		
	}
	public int size()
	{
		return inputqueries.length;
	}
}
