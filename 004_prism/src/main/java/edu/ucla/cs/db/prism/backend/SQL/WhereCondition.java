/*
 * Models one comparison atom and offers the queries needed to relate atoms to each other: whether
 * an atom is an equi-join, whether two atoms share a relation attribute, and whether an atom
 * mentions a given attribute. Each side is read as a constant when its flag is set and as
 * relationAlias.attribute otherwise, and that flag decides which fields count in the checks and in
 * toString. The static newPredicate turns the same parameter set into a Predicate. The defaults
 * are non-constant sides with empty alias and attribute and the operator "=".
 */
package edu.ucla.cs.db.prism.backend.SQL;

import edu.ucla.cs.db.prism.backend.smo.util.Predicate;

import java.io.Serializable;

/**
 * Represents an atom: two operands, each either a constant or a relation attribute, joined by an operator.
 *
 */
public class WhereCondition implements Serializable{
	static final long serialVersionUID = 0;
	
	boolean constantFlag1 = false;
	String relationAlias1 = "";
	String attribute1 = "";
	String constant1 = null;
	String op = "=";
	boolean  constantFlag2 = false;
	String relationAlias2 = "";
	String attribute2 = "";
	String constant2 = null;
	/**
	 * Stays null until setXBindVariableName is called; no other method here reads it.
	 */
	String xbindVariableName;
	
	public WhereCondition(){}
	/**
	 * Integer indexes become attribute names with an "a" prefix, so index 3 becomes "a3". Both
	 * sides are attributes.
	 */
	public WhereCondition(String relationAlias1, int attributeIndex1, String op, String relationAlias2, int attributeIndex2){
		this.constantFlag1 = false;
		this.relationAlias1 = relationAlias1;
		this.attribute1 = "a" + new Integer(attributeIndex1).toString();
		this.constant1 = null;
		this.op = op;
		this.constantFlag2 = false;
		this.relationAlias2 = relationAlias2;
		this.attribute2 = "a" + new Integer(attributeIndex2).toString();
		this.constant2 = null;
	}
	/**
	 * The Boolean flags are unboxed into primitive fields, so passing null throws
	 * NullPointerException.
	 */
	public WhereCondition( Boolean constantFlag1, String relationAlias1, int attributeIndex1, String constant1, String op, Boolean constantFlag2, String relationAlias2, int attributeIndex2, String constant2){
		this.constantFlag1 = constantFlag1;
		this.relationAlias1 = relationAlias1;
		this.attribute1 = "a" + new Integer(attributeIndex1).toString();
		this.constant1 = constant1;
		this.op = op;
		this.constantFlag2 = constantFlag2;
		this.relationAlias2 = relationAlias2;
		this.attribute2 = "a" + new Integer(attributeIndex2).toString();
		this.constant2 = constant2;
	}
	public WhereCondition( Boolean constantFlag1, String relationAlias1, String attribute1, String constant1, String op, Boolean constantFlag2, String relationAlias2, String attribute2, String constant2){
		this.constantFlag1 = constantFlag1;
		this.relationAlias1 = relationAlias1;
		this.attribute1 = attribute1;
		this.constant1 = constant1;
		this.op = op;
		this.constantFlag2 = constantFlag2;
		this.relationAlias2 = relationAlias2;
		this.attribute2 = attribute2;
		this.constant2 = constant2;
	}

	public boolean getConstantFlag1(){return constantFlag1;}
	public String getRelationAlias1(){return relationAlias1;}
	public String getAttribute1(){return attribute1;}
	public String getConstant1(){return constant1;}
	public String getOp(){return op;}
	public boolean getConstantFlag2(){return constantFlag2;}
	public String getRelationAlias2(){return relationAlias2;}
	public String getAttribute2(){return attribute2;}
	public String getConstant2(){return constant2;}
	
	public void setConstant2(String constant){constant2 = constant;}
	
	public void setXBindVariableName(String name){
		this.xbindVariableName = name;
	}
	public String getXBindVariableName(){
		return this.xbindVariableName;
	}
	
	/**
	 * A join needs attributes on both sides and the exact operator "="; an attribute compared with
	 * a constant, or any other operator, returns false.
	 */
	public boolean isJoin(){
		if(this.constantFlag1 == false && this.constantFlag2 == false && this.op.contentEquals("=")) return true;
		return false;
	}
	
	/**
	 * All four pairings of this atom's sides with wc's sides are tried, skipping any side that is
	 * a constant. The operator is ignored. For example, r.a1 = s.a2 and s.a2 > 5 share s.a2 and
	 * return true.
	 */
	public boolean hasCommonVariable(WhereCondition wc){
		boolean result = false;
		if(!this.getConstantFlag1() && !wc.getConstantFlag1() && 
			this.getRelationAlias1().contentEquals(wc.getRelationAlias1()) && 
			this.getAttribute1().contentEquals(wc.getAttribute1()) ){
			result =  true;
		}
		else if(!this.getConstantFlag1() && !wc.getConstantFlag2() && 
			this.getRelationAlias1().contentEquals(wc.getRelationAlias2()) && 
			this.getAttribute1().contentEquals(wc.getAttribute2()) ){
			result =  true;
		}
		else if(!this.getConstantFlag2() && !wc.getConstantFlag1() && 
			this.getRelationAlias2().contentEquals(wc.getRelationAlias1()) && 
			this.getAttribute2().contentEquals(wc.getAttribute1()) ){
			result =  true;
		}
		else if(!this.getConstantFlag2() && !wc.getConstantFlag2() && 
			this.getRelationAlias2().contentEquals(wc.getRelationAlias2()) && 
			this.getAttribute2().contentEquals(wc.getAttribute2()) ){
			result =  true;
		}
		return result;
	}
	/**
	 * The constant sides are skipped, so a constant whose text equals the attribute name never
	 * counts as a match.
	 */
	public boolean hasVariable(String relationAlias3, String attribute3){
		boolean result = false;
		if(!this.getConstantFlag1() && 
			this.getRelationAlias1().contentEquals(relationAlias3) && 
			this.getAttribute1().contentEquals(attribute3) ){
			result =  true;
		}
		else if(!this.getConstantFlag2() && 
			this.getRelationAlias2().contentEquals(relationAlias3) && 
			this.getAttribute2().contentEquals(attribute3) ){
			result =  true;
		}
		return result;
	}
	
	/**
	 * Parameters identical to that of the constructor of WhereCondition.
	 * 
	 * On success, returns a new predicate according to the parameters; on failure, returns null.
	 * @param constantFlag1
	 * @param relationAlias1
	 * @param attribute1
	 * @param constant1
	 * @param op
	 * @param constantFlag2
	 * @param relationAlias2
	 * @param attribute2
	 * @param constant2
	 * @return new predicate, or null.
	 */
	public static Predicate newPredicate( Boolean constantFlag1, String relationAlias1, String attribute1, String constant1,
			String op, Boolean constantFlag2, String relationAlias2,String attribute2, String constant2){
		// Only attribute-attribute and attribute-constant shapes are supported. A constant on the
		// left side gives null whatever the right side is. A null flag throws NullPointerException
		// when it is unboxed for the comparison.
		if (constantFlag1 == false && constantFlag2 == false)
			return new Predicate(relationAlias1, attribute1, op, relationAlias2, attribute2);
		else if (constantFlag1 == false && constantFlag2 == true)
			return new Predicate(relationAlias1, attribute1, op, constant2);
		else
			return null;
	}
	
	/**
	 * A constant is printed as it stands, without added quoting, so constant2 "5" gives "r.a1 =
	 * 5".
	 */
	public String toString(){
		String atom1 = "";
		if(this.constantFlag1 == true) atom1 = this.constant1;
		else atom1 = this.relationAlias1 + "." + this.attribute1;
		String atom2 = "";
		if(this.constantFlag2 == true) atom2 = this.constant2;
		else atom2 = this.relationAlias2 + "." + this.attribute2;
		return atom1 + " " + this.op + " "+ atom2;
	}
}
