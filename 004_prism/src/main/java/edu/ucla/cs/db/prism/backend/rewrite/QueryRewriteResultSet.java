package edu.ucla.cs.db.prism.backend.rewrite;

import edu.ucla.cs.db.prism.backend.icmo.MOImpl;

import java.util.Vector;

/**
 * Encapsulates query Rewrite Result Set.
 * This is used to hold a set of query rewrite results
 */
public class QueryRewriteResultSet 
{
	public Vector<QueryRewriteResult> results = null;
	public String[] queries = null;
	
	public QueryRewriteResultSet(String[] queries)
	{
		results = new Vector<QueryRewriteResult>();
		this.queries = queries;
	}
	
	public void addQueryResult(MOImpl smo)
	{
		// Every result shares the same queries array and takes the MO's target major and minor
		// version.
		QueryRewriteResult q = new QueryRewriteResult(queries, smo.getTargetMajor(),
											smo.getTargetMinor());
		results.add(q);
	}
	
	/**
	 * Every entry from index onward, including the removed one, has computed reset and minor
	 * lowered by one. The later entries then shift down one place.
	 */
	public void remove(int index)
	{
		for(int i=index; i<this.results.size(); i++)
		{
			QueryRewriteResult temp = this.results.elementAt(i);
			temp.computed = false;
			temp.minor--;
		}
		this.results.remove(index);
	}
}
