/*
 * Keeps a table from variable name to its VarInfoUnit, keyed by the unit's own var field. deepCopy
 * hands the table to DeepCopyMaker.
 */
package edu.ucla.cs.db.prism.backend.xquery;

import edu.ucla.cs.db.prism.backend.util.DeepCopyMaker;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class VarInfo {

	public Hashtable<String,VarInfoUnit> varInfo;
	
	public VarInfo() {
		varInfo = new Hashtable<String,VarInfoUnit>();
	}
	
	public VarInfo deepCopy() {
		VarInfo newVarInfo = new VarInfo();
		try {
			newVarInfo.varInfo = (Hashtable<String,VarInfoUnit>) 
				DeepCopyMaker.makeDeepCopy(varInfo);
		} catch ( Exception e ) {
			// On failure the copy keeps its freshly built empty table.
			e.printStackTrace();
		}
		return newVarInfo;
	}
	
	/* add a new VarInfoUnit to the varInfo
	 */
	public void add(VarInfoUnit varInfoUnit) {
		// A unit with the same var replaces the earlier one.
		varInfo.put(varInfoUnit.var, varInfoUnit);
	}

	/* get the corresponding VarInfoUnit instance 
	 */
	public VarInfoUnit get(String var) {
		return varInfo.get(var);
	}
	
	public Vector<String> getVars() {
		Vector<String> allVars = new Vector<String>();
		// Order follows Hashtable enumeration, not insertion order.
		Enumeration<VarInfoUnit> e = varInfo.elements();
		VarInfoUnit vi;
		while ( e.hasMoreElements() ) {
			vi = e.nextElement();
			allVars.add(vi.var);
		}
		return allVars;
	}
	
	public String toString() {
		return varInfo.toString();
	}
}
