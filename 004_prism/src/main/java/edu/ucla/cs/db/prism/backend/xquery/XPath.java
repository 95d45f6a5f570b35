/*
 * Static helpers that classify and split path strings by their leading characters only. A path is
 * absolute if it starts with "/" and relative if it starts with "$", so isRelativePath and
 * startsAtVariable agree. extractFirstSimplePath peels off one step at a time, and stripDocument
 * drops a document(...) prefix.
 */
package edu.ucla.cs.db.prism.backend.xquery;

public class XPath {
 
	static public boolean isAboslutePath(String path) {
		if ( path == null || path.length() == 0 ) return false;
		else if ( path.startsWith("/") ) return true;
		else return false;
	}
	
	static public boolean isRelativePath(String path) {
		return startsAtVariable(path);
	}
	
	static public boolean startsAtVariable(String path) {
		if ( path == null || path.length() == 0 ) return false;
		else if ( path.startsWith("$") ) return true;
		else return false;
	}
	
	/* extract the first path
	 * return: String[]: [firstPath, remainPath]
	 */
	static public String[] extractFirstSimplePath(String path) {
		// Null or empty input gives null, not an array.
		if ( path == null || path.length() == 0 ) return null;
		
		// remove the head slash
		while ( path.charAt(0) == '/' ) {
			path = path.substring(1);
		}
		
		String firstSimplePath = null;
		String rest = null;
		int nextSlashIndex = path.indexOf('/');
		// "/a/b/c" gives ["a", "b/c"]; "a" gives ["a", null].
		if ( nextSlashIndex >= 0 ) {
			// if there are multiple steps
			firstSimplePath = path.substring(0, nextSlashIndex);
			rest = path.substring(nextSlashIndex+1);
		} else {
			firstSimplePath = path;
			rest = null;
		}
		String[] returnValue = new String[2];
		returnValue[0] = firstSimplePath;
		returnValue[1] = rest;
		
		return returnValue;
	}
	
	static public boolean isAttributeNode(String path) {
		// Only the first character is tested, so a whole path "@id/x" also counts.
		return path.startsWith("@");
	}
	
	static public boolean isTextNode(String path ){
		// Only the exact step "text()" matches.
		return path.equals("text()");
	}

	static public String stripDocument(String path) {
		if ( !path.startsWith("document(\"") ) return path;	// if it's not a document() start
		// otherwise get the last part
		int index = path.lastIndexOf("/");
		// "document(\"d.xml\")/a/b" gives "/b", keeping the slash; with no slash at all the result
		// is null.
		if ( index < 0 ) return null;
		else return path.substring(index);
	}
}
