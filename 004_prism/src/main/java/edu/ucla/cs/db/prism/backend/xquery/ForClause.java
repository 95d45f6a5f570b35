/*
 * Holds one for-clause binding of a FLWOR query: a variable name and the XQuery it ranges over.
 * The path constructor wraps a plain path string in an XPATH-typed XQuery. Equality and clone use
 * only var and valueSeq, delegating to XQuery.equals and XQuery.clone. toString prints "var in
 * seq", rewriting document(...) or absolute paths to start at $doc.
 */
package edu.ucla.cs.db.prism.backend.xquery;

public class ForClause {

	public String var;						// variable name, e.g., $a
	public XQuery valueSeq;					// value sequence (XML query)
	
	// for Xbinding queries
	public String relationAttribute;
	
	public ForClause() {
		
	}
	
	public ForClause(String var, String path) {
		this.var = var;
		valueSeq = new XQuery();
		valueSeq.type = XQuery.XPATH;
		valueSeq.path = path;
	}

	public boolean equals(Object o) {
		ForClause fc2 = (ForClause)o;
		if ( this.var.equals(fc2.var) && this.valueSeq.equals(fc2.valueSeq) ) return true;
		else return false;
	}
	
	public ForClause clone() {
		ForClause newForClause = new ForClause();
		newForClause.var = this.var;
		newForClause.valueSeq = valueSeq.clone();
		return newForClause;
	}
	
	/* strip $ from the variable name */
	public String getVarWithoutPrefix() {
		// Drops exactly one leading character, so "$a" gives "a"; an empty var throws.
		return var.substring(1);
	}
	
	public void setVarWithPrefix(String newVar) {
		this.var = "$" + newVar;
	}
	
	/* strip { }
	 */
	private String stripBraces(String str) {
		// Each brace is checked separately, so "{x}" and "{x" both give "x"; an empty string
		// throws.
		if ( str.charAt(0) == '{' ) str = str.substring(1);
		if ( str.charAt(str.length()-1) == '}' ) str = str.substring(0, str.length()-1);
		return str;
	}
	
	private String documentAccessAppend(String path) {
		if ( path.startsWith("document(\"") ) {
			// Only the text from the last slash on is kept, so document("d.xml")/a/b becomes
			// "$doc/b".
			return "$doc"+path.substring(path.lastIndexOf("/"));
		}
		// "/a/b" becomes "$doc/a/b"; variable-rooted paths such as "$x/b" are returned unchanged.
		if ( path.startsWith("/") )
			return "$doc" + path;
		return path;
	}
	
	public String toString() {
		return toString(0);
	}
	
	public String toString(int indentLevel) {
		String str = "";
		String stringForValueSeq = null;
		// XPATH sequences print inline after "in", so only other query kinds get the indent level.
		if ( valueSeq.type == XQuery.XPATH ) 
			stringForValueSeq = valueSeq.toString();
		else
			stringForValueSeq = valueSeq.toString(indentLevel);
		str += var+" in "+documentAccessAppend(stringForValueSeq);
		return str;
	}
}
