/*
 * Caches query rewritings under a template in which each double-quoted constant becomes a numbered
 * placeholder, so queries that differ only in their constants share one entry. addRewritingByQuery
 * stores a templated pair; lookupQuery templates the incoming query, fetches the cached rewriting
 * and puts this query's own constants back into it.
 */
package edu.ucla.cs.db.prism.backend.rewrite;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.shiftone.cache.Cache;
import org.shiftone.cache.CacheFactory;
import org.shiftone.cache.policy.lfu.LfuCacheFactory;

public class RewritingCacheManager {
	
	Cache cache = null;	
		
	public RewritingCacheManager() {
		CacheFactory factory = new LfuCacheFactory();
		cache = factory.newInstance("qwer", 1000000, 2000);
		
	}
	
	public String lookupQuery(String query)
	{
		
		HashMap<String,String> constants = new HashMap<String,String>();
		
		// Constants are numbered in order of appearance: WHERE t.b ="cambiato" becomes WHERE t.b
		// ="y0", and "y0" is mapped back to "cambiato".
		Pattern p = Pattern.compile("\"[a-zA-z0-9]*\"");
		Matcher m = p.matcher(query);
		StringBuffer b = new StringBuffer();
		int i = 0;
		while (m.find()){
			String match = m.group();
			m.appendReplacement(b, "\"y"+i+"\"");
			constants.put("\"y"+i+"\"", match);
			i++;
		}
		m.appendTail(b);
		
		String s = lookupQueryTemplate(b.toString());
		// Null means no rewriting is cached for this template.
		if (s==null)
			return null;
		
		p = Pattern.compile("\"y[0-9]+\"");
		m = p.matcher(s);
		StringBuffer output = new StringBuffer();
		while (m.find()){
			String match = m.group();
			String constant = constants.get(match);
			// A placeholder in the cached rewriting with no matching constant in this query also
			// yields null.
			if (constant == null)
				return null;
			m.appendReplacement(output, constant);
		}
		m.appendTail(output);
		
		return output.toString();
		
	}
	
	public String lookupQueryTemplate(String template)
	{
		return (String) cache.getObject(template);
	}
	
	public void addRewritingByQuery(String query, String rewriting)
	{
		Pattern p = Pattern.compile("\"[a-zA-z0-9]*\"");
		Matcher m = p.matcher(query);
		StringBuffer b = new StringBuffer();
		int i = 0;
		while (m.find()){
			m.group();
			m.appendReplacement(b, "\"y"+i+"\"");
			i++;
		}
		m.appendTail(b);
		// The rewriting's constants are numbered from y0 again, separately from the query's.
		p = Pattern.compile("\"[a-zA-z0-9]*\"");
		m = p.matcher(rewriting);
		StringBuffer c = new StringBuffer();
		i = 0;
		while (m.find()){
			m.group();
			m.appendReplacement(c, "\"y"+i+"\"");
			i++;
		}
		m.appendTail(c);
		addRewritingByTemplate(b.toString(), c.toString());
	}
	
	public void addRewritingByTemplate(String template, String rewriting)
	{
		cache.addObject(template, rewriting);		
	}

}
