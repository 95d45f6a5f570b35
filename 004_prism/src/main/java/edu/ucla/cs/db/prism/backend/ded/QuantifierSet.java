/*
 * Holds an ordered list of quantifiers together with a source variable index, and lets callers
 * copy the list, search it by relation or variable, and render it as text. clone copies each
 * quantifier deeply; add, addFirst and addAll share the underlying vector.
 */
package edu.ucla.cs.db.prism.backend.ded;

import java.io.Serializable;
import java.util.Vector;

public class QuantifierSet implements Serializable{
	static final long serialVersionUID=1;

	public Vector<Quantifier> quantifiers;
	public int sourceVariableIndex=0;
	
	public QuantifierSet(){
		quantifiers = new Vector<Quantifier>();
	}
	
	/**
	 * Each quantifier is cloned on its own, so changing an element of the copy leaves this set
	 * unchanged; sourceVariableIndex is carried over as well.
	 */
	public QuantifierSet clone(){
		QuantifierSet qs = new QuantifierSet();
		for (int i=0;i<quantifiers.size();i++){
			qs.add(quantifiers.get(i).clone());
		}
		qs.sourceVariableIndex = this.sourceVariableIndex;
		return qs;
	}
	
	public int size() {
		return quantifiers.size();
	}

	public boolean add(Quantifier e) {
		return quantifiers.add(e);
	}

	public void addFirst(Quantifier e){
		quantifiers.add(0, e);
	}
	
	public boolean addAll(QuantifierSet c) {
		return quantifiers.addAll(c.quantifiers);
	}

	public Quantifier get(int index) {
		return quantifiers.get(index);
	}

	public Quantifier remove(int index) {
		return quantifiers.remove(index);
	}

	/**
	 * Returns the variable of the first quantifier whose relation matches exactly, or null when
	 * none does.
	 */
	public String getVariable(String relation) {
		for(int i=0;i<this.size();i++){
			if(quantifiers.get(i).relation.equals(relation))
				return quantifiers.get(i).variable;
		}
		return null;
	}

	public boolean hasVariable(String variable){
		for(int i=0;i< this.size();i++){
			if(quantifiers.get(i).variable.equals(variable))
				return true;
		}
		return false;
	}
	
	/**
	 * Quantifiers are joined by spaces with a line break after every fourth one. For six
	 * quantifiers, i=3 gives 3%4==3, so the output is "q0 q1 q2 q3 \nq4 q5"; no separator follows
	 * the last quantifier.
	 */
	public String toString(){
		String result="";
		int numQuantifiersInLine = 4;
		for(int i=0;i<quantifiers.size();i++){
			result+=quantifiers.get(i).toString();
			if (i < quantifiers.size() - 1) {
				result += " ";
				if (i % numQuantifiersInLine == numQuantifiersInLine - 1)
					result += "\n";
			}
		}
		return result;
	}
	
}
