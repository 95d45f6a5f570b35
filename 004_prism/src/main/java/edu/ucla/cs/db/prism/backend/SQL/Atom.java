package edu.ucla.cs.db.prism.backend.SQL;

import java.io.Serializable;

/**
 * Relational predicate in datalog query:
 * T_1.a_1 = T_2.a_2, or T_3.a_3 = value, value formatted as String,
 * if atom is of second type, its first boolean field is true, 
 * and relationAlias, attribute, constant represent: T_3, a_3, value, respectively
*/
public class Atom implements Serializable {
	
	static final long serialVersionUID = 0L;
	
	boolean constantFlag;
	String relationAlias;
	String attribute;
	String constant;
	
	/**
	 * When first is true the second and third strings are the alias and attribute compared with
	 * constant.
	 */
	public Atom(Boolean first, String relationAliasL, String relationAliasR, String constant) {
		// first is unboxed here, so passing a null Boolean throws NullPointerException.
		this.constantFlag = first;
		this.relationAlias = relationAliasL;
		this.attribute = relationAliasR;
		this.constant = constant;
	}
	
	public boolean getConstantFlag() {
		return this.constantFlag;
	}
	
	public String getRelationAlias() {
		return this.relationAlias;
	}
	
	public String getAttribute() {
		return this.attribute;
	}
	
	public String getConstant() {
		return this.constant;
	}
}
