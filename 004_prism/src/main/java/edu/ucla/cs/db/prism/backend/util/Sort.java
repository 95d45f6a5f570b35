/*
 * Sorts integer vectors in place and reads bounds from them; getMaxVersion and getMinVersion
 * assume ascending order, as sortIntegerVector leaves it.
 */
package edu.ucla.cs.db.prism.backend.util;

import java.util.Vector;

public class Sort {

	public static void sortIntegerVector(Vector<Integer> versions) {
		
		for ( int i = 0; i < versions.size(); i++ ) {
			
			for ( int j = i+1; j < versions.size(); j++ ) {
				
				if ( versions.get(i).intValue() > versions.get(j).intValue() ) {
					
					// Removing j before i keeps index i valid since j > i; e.g. [5, 3] becomes
					// [5], then [], then [3], then [3, 5].
					Integer tempj = versions.remove(j);
					Integer tempi = versions.remove(i);
					versions.add(i, tempj);
					versions.add(j, tempi);					
				}				
			}			
		}		
	}
	
	public static int getMaxVersion(Vector<Integer> sourceVersions, int targetVersion) {
		
		// Null or empty source versions leave targetVersion as the answer.
		if ( sourceVersions == null )
			return targetVersion;
		if ( sourceVersions.size() <= 0 )
			return targetVersion;
		
		int maxSourceVersion = sourceVersions.get(sourceVersions.size()-1).intValue();
		if ( maxSourceVersion > targetVersion )
			return maxSourceVersion;
		else
			return targetVersion;
		
	}
	
	public static int getMinVersion(Vector<Integer> sourceVersions, int targetVersion) {
		
		if ( sourceVersions == null )
			return targetVersion;
		if ( sourceVersions.size() <= 0 )
			return targetVersion;
		
		int minSourceVersion = sourceVersions.get(0).intValue();
		if ( minSourceVersion < targetVersion )
			return minSourceVersion;
		else
			return targetVersion;
		
	}
	
}
