/*
 * Builds and parses names of relation-encoded functions, which have the form _ref, argument count,
 * _v, version, m, minor version, underscore, function name. getREF composes such a name,
 * getNumOfArgs and getFunctionName pull parts back out, and getREFRelationNames gathers the
 * distinct names of this kind used in a set of SQL unions.
 */
package edu.ucla.cs.db.prism.backend.util;

import edu.ucla.cs.db.prism.backend.SQL.SQL;
import edu.ucla.cs.db.prism.backend.SQL.SQLUnion;
import edu.ucla.cs.db.prism.backend.SQL.SQLUnionSet;

import java.util.Vector;

public class REFConstant {

	/*
	  Prefix used to encode a relation-encoded function
	 */
	private static final String relationEncodedFunctionPrefix = "_ref";
	private static final String prefixSep = "_";
	
	public static String getRelationEncodedFunctionPrefix() {
		return relationEncodedFunctionPrefix;
	}
	
	public static String getREF(int numFunctionArgs, int targetVersion, int targetVersionMinor, String functionName) {
		// For example getREF(2, 3, 0, "less") gives _ref2_v3m0_less.
		return getFullRelationEncodedFunctionPrefix(numFunctionArgs, targetVersion, targetVersionMinor) + functionName;		
	}
	
	public static String getFullRelationEncodedFunctionPrefix(int numFunctionArgs, int targetVersion, int targetVersionMinor) {
		
		return relationEncodedFunctionPrefix + numFunctionArgs + "_" + "v" + targetVersion + "m" + targetVersionMinor + "_"; 
		
	}
	
	public static int getNumOfArgs(String refRelation) {		
		
		// Returns -1 for null, for names without the prefix, and when no characters precede the
		// next underscore.
		if ( refRelation == null )
			return -1;
		
		if ( !refRelation.startsWith(relationEncodedFunctionPrefix) )
			return -1;
		
		int refPrefixLen = relationEncodedFunctionPrefix.length();
		String refRelationPrefixStripped = refRelation.substring(refPrefixLen);
		int prefixSepIndex = refRelationPrefixStripped.indexOf(prefixSep);
		if ( prefixSepIndex <= 0 )
			return -1;
		
		String argNumStr = refRelationPrefixStripped.substring(0, prefixSepIndex);
		
		// Non-numeric text before the underscore makes parseInt throw NumberFormatException.
		int argNum = Integer.parseInt(argNumStr);
		
		return argNum;		
	}
	
	public static String getFunctionName(String refRelation) {
		/*
		 * The prefix has the form
		 * _ref*_v*m*_
		 */
		int refPrefixLen = relationEncodedFunctionPrefix.length();
		// Drops the prefix and then everything up to each of the next two underscores:
		// _ref2_v3m0_less gives 2_v3m0_less, then v3m0_less, then less. Underscores inside the
		// function name survive; the name must be non-null and built like getREF's output.
		String substr = refRelation.substring(refPrefixLen);
		int prefixSepIndex = substr.indexOf(prefixSep);
		substr = substr.substring(prefixSepIndex+1);
		prefixSepIndex = substr.indexOf(prefixSep);
		substr = substr.substring(prefixSepIndex+1);
		return substr;
		
	}
	
	public static boolean hasREFPrefix(String relationName) {
		
		if ( relationName == null )
			return false;
		if ( relationName.startsWith(relationEncodedFunctionPrefix) )
			return true;
		else
			return false;
	}
	
	public static boolean isInequalityREF(String refPrefixedRelationName) {
		
		// Matches two-argument names whose function is less, leq or neq; the argument must not be
		// null.
		if ( !refPrefixedRelationName.startsWith("_ref2") )
			return false;
		if ( !refPrefixedRelationName.endsWith("less") && !refPrefixedRelationName.endsWith("leq") && !refPrefixedRelationName.endsWith("neq") )
			return false;
		
		return true;
	}

	public static Vector<String> getREFRelationNames(SQLUnionSet inputSQLUnionSet) {
		
		Vector<String> refRelations = new Vector<String>();
		
		if ( inputSQLUnionSet != null ) {
			
			for ( int i = 0; i < inputSQLUnionSet.sqlUnions.size(); i++ ) {
				
				SQLUnion sqlUnion = inputSQLUnionSet.sqlUnions.get(i);
				for ( int j = 0; j < sqlUnion.sqls.size(); j++ ) {
					
					SQL sql = sqlUnion.sqls.get(j);
					// Scans the FROM clause of every SQL in every union, keeping each name once in
					// first-seen order; a null set yields an empty vector.
					for ( int k = 0; k < sql.from.relationDeclarationsSize(); k++ ) {
						String relationName = sql.from.relationDeclarations.get(k).relation;
						if ( hasREFPrefix(relationName) ) {
							if ( !refRelations.contains(relationName) )
								refRelations.add(relationName);
						}
					}

				}
				
			}
			
			return refRelations;
		}
		
		return refRelations;
		
	}
}
