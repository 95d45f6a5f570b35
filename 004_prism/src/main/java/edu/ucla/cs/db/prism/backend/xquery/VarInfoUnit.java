/*
 * Serializable record for one query variable: its node name, level, parent variable, attribute
 * flag and an RV. The two field constructors leave rsv null, while the copy constructor and clone
 * build a new RV from the source's rsv. toString omits rsv and prints, for example, "$b(book, L2,
 * elem, $r)".
 */
package edu.ucla.cs.db.prism.backend.xquery;

import edu.ucla.cs.db.prism.backend.temporalOptimize.RV;

import java.io.Serializable;

public class VarInfoUnit implements Serializable{

 
	public static final long serialVersionUID = 0L;
	
	public String var;				// the variable
	public String nodeName;			// node name
	public int level;				// level
	public String parVar;			// parent variable
	public boolean isAttr;			// whether it refers to attribute
	public RV rsv = null;             //RSV (root-to-node path or value)
	
	public VarInfoUnit(String var, String nodeName, int level, String parVar) {
		this.var = var;
		this.nodeName = nodeName;
		this.level = level;
		this.parVar = parVar;
		// This constructor always describes an element, not an attribute.
		this.isAttr = false;
	}
	public VarInfoUnit(String var, String nodeName, int level, String parVar, boolean isAttr) {
		this.var = var;
		this.nodeName = nodeName;
		this.level = level;
		this.parVar = parVar;
		this.isAttr = isAttr;
	}
	public VarInfoUnit(VarInfoUnit src) {
		this.var = src.var;
		this.nodeName = src.nodeName;
		this.level = src.level;
		this.parVar = src.parVar;
		this.isAttr = src.isAttr;
		// A new RV is built even when src.rsv is null, so that case rests on RV's copy
		// constructor.
		this.rsv = new RV(src.rsv);
	}
	public VarInfoUnit clone(){
		return new VarInfoUnit(this);
	}
	public String toString() {
		String str = "";
		str += var;
		str += "("+nodeName+", ";
		str += "L"+level+", ";
		if ( isAttr ) str += "attr, ";
		else str += "elem, ";
		// A null parVar prints as "null".
		str += (parVar)+")";
		return str;
	}
}
