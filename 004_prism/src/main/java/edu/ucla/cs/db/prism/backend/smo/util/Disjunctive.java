/*
 * Represents an OR of Conjunctive clauses kept in a public vector, where each Conjunctive holds
 * predicates and may nest further Disjunctive objects. Most operations loop over the clauses and
 * delegate to the same-named Conjunctive method. Some change the clauses in place (renaming, term
 * replacement, simplification); others return the first non-null result. The RV-set methods union
 * the per-clause results. addAll shares Conjunctive instances with its source, while clone and
 * addAllClone go through Conjunctive.clone, so callers that mutate afterwards must pick the
 * matching variant.
 */
package edu.ucla.cs.db.prism.backend.smo.util;

import edu.ucla.cs.db.prism.backend.SQL.SelectAttribute;
import edu.ucla.cs.db.prism.backend.ded.QuantifiedDisjunctive;
import edu.ucla.cs.db.prism.backend.ded.QuantifierSet;
import edu.ucla.cs.db.prism.backend.temporalOptimize.RVSet;
import edu.ucla.cs.db.prism.backend.temporalOptimize.VersionIntervalSet;
import edu.ucla.cs.db.prism.backend.xquery.VarInfo;

import java.io.Serializable;
import java.util.Vector;

public class Disjunctive implements Serializable {

	static final long serialVersionUID = 0L;
	
	public Vector<Conjunctive> conjunctives;
	
	public Disjunctive() {
		conjunctives = new Vector<Conjunctive>();
	}
	
	/**
	 * Builds a one-clause disjunction whose only Conjunctive contains just p.
	 */
	public Disjunctive(Predicate p) {
		conjunctives = new Vector<Conjunctive>();
		conjunctives.add(new Conjunctive());
		conjunctives.get(0).add(p);
	}
	
	/**
	 * Cloning first means the added Conjunctive objects are the clones rather than the instances
	 * still held by disjunctive2, which addAll below would share.
	 */
	public void addAllClone(Disjunctive disjunctive2) {
		Disjunctive disjunctive2Clone = disjunctive2.clone();
		conjunctives.addAll(disjunctive2Clone.conjunctives);		
	}
	
	public void addAll(Disjunctive disjunctive2) {
		conjunctives.addAll(disjunctive2.conjunctives);
	}
	
	@Override
	public Disjunctive clone() {
		Disjunctive newDisjunctive = new Disjunctive();
		for (int i = 0; i < conjunctives.size(); i++) {
			newDisjunctive.conjunctives.add(conjunctives.get(i).clone());
		}
		return newDisjunctive;
	}
	
	public int size() {
		return conjunctives.size();
	}
	
	public boolean add(Conjunctive conjunctive) {
		return conjunctives.add(conjunctive);
	}
	
	/**
	 * Inserting at index 0 shifts the other clauses right, so this clause is visited first by the
	 * first-match searches.
	 */
	public void addFirst(Conjunctive conjunctive) {
		conjunctives.add(0, conjunctive);
	}
	
	public Conjunctive get(int index) {
		return conjunctives.get(index);
	}
	
	public Conjunctive remove(int index) {
		return conjunctives.remove(index);
	}
	
	

	/**
	 * Finds and returns the first term whose relation variable is not quantified
	 */
	public Term getNonquantifiedTerm(QuantifierSet quantifiers) {
		// Clauses are scanned in order and the first term any clause reports is returned; null
		// means no clause yielded one.
		for (int i = 0; i < this.size(); i++) {
			Term term = conjunctives.get(i).getNonquantifiedTerm(quantifiers);
			if (term != null) {
				return term;
			}
		}
		return null;
	}
	
	/**
	 * Renames the old table name to the new table name in all conjunctives.
	 */
	public void renameTableNames(String oldTableName, String newTableName) {
		for (int i = 0; i < conjunctives.size(); i++) {
			conjunctives.get(i).renameTableNames(oldTableName, newTableName);
		}
	}
	
	public void renameRelationVariable(String varPrefix, int varIndexIncrement, String varToReplace, String newVarName) {
		for (int i = 0; i < conjunctives.size(); i++) {
			conjunctives.get(i).renameRelationVariable(varPrefix, varIndexIncrement, varToReplace, newVarName);
		}
	}
	
	/**
	 * Replaces the terms of the input table in all conjunctives.
	 * @param tableName table whose terms are replaced
	 * @param viewThenClause clause used for replacement of terms
	 */
	public void replaceTerms(String tableName, QuantifiedDisjunctive viewThenClause) {
		for (int i = 0; i < conjunctives.size(); i++) {
			conjunctives.get(i).replaceTerms(tableName, viewThenClause);			
		}		
	}
	
	/**
	 * The loop stops at the first clause returning a term, so later clauses are never called and
	 * removePredicate cannot act on them.
	 */
	public Term getTermEqualToRA(String tableName, String columnName, boolean removePredicate) {
		for (int i = 0; i < conjunctives.size(); i++) {
			Term term = conjunctives.get(i).getTermEqualToRA(tableName, columnName, removePredicate);
			if (term != null) {
				return term;
			}
		}		
		return null;
	}
	
	public int countPredicates() {
		int count = 0;
		for (int i = 0; i < conjunctives.size(); i++) {
			count += conjunctives.get(i).countPredicates();			
		}
		return count;
	}
	
	public boolean isUsingVariable(String var) {
		for (int i = 0; i < conjunctives.size(); i++) {
			if (conjunctives.get(i).isUsingVariable(var)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * After removing an emptied clause, both i and size are decremented so the clause shifted into
	 * slot i is examined next; e.g. with three clauses where clause 0 empties, i goes back to 0,
	 * size becomes 2, and the old clause 1 is processed.
	 */
	public void simplify() {
		int size = conjunctives.size();
		for (int i = 0; i < size; i++) {
			conjunctives.get(i).simplify();
			if (conjunctives.get(i).predicates.size() == 0 && conjunctives.get(i).disjunctives.size() == 0) {
				conjunctives.remove(i);
				i--;
				size--;
			}
		}		
	}
	
	/**
	 * Scans the predicates to find and remove tautologies; conjunctives left empty are dropped.
	 */
	public void removeTautologies() {
		// Uses the same remove-and-step-back loop as simplify to drop clauses left with no
		// predicates and no nested disjunctives.
		int size = conjunctives.size();
		for (int i = 0; i < size; i++) {
			conjunctives.get(i).removeTautologies();
			if (conjunctives.get(i).predicates.size() == 0 && conjunctives.get(i).disjunctives.size() == 0) {
				conjunctives.remove(i);
				i--;
				size--;
			}
		}		
	}
	
	/**
	 * An empty disjunction returns an RVSet built directly from relationAliases and viSet instead
	 * of the empty union.
	 */
	public RVSet computeRVSetFromTemporalSelection(Vector<String> relationAliases, VersionIntervalSet viSet, VarInfo varInfo) {
		RVSet rvSet = new RVSet();
		if (conjunctives.size() == 0) {
			return new RVSet(relationAliases, viSet);
		}
		for (int i = 0; i < conjunctives.size(); i++) {
			RVSet tempRVSet = conjunctives.get(i).computeRVSetFromTemporalSelection(relationAliases, viSet, varInfo);
			rvSet = rvSet.union(tempRVSet);
		}		
		return rvSet;
	}
	
	/**
	 * An empty disjunction returns prevUniverse itself rather than a new set.
	 */
	public RVSet computeRVSetFromTemporalJoin(RVSet prevUniverse, VarInfo varInfo) {
		RVSet rvSet = new RVSet();
		if (conjunctives.size() == 0) {
			return prevUniverse;
		}
		for (int i = 0; i < conjunctives.size(); i++) {
			RVSet tempRVSet = conjunctives.get(i).computeRVSetFromTemporalJoin(prevUniverse, varInfo);
			rvSet = rvSet.union(tempRVSet);
		}		
		return rvSet;
	}
	
	@Override
	public String toString() {
		// Each clause is parenthesised only when there is more than one, and a newline follows
		// every third " OR "; e.g. with five clauses it comes after the OR following the third
		// clause (i = 2).
		String str = "";
		final int numQuantifiersInLine = 3;
		for (int i = 0; i < conjunctives.size(); i++) {
			if (conjunctives.size() > 1) {
				str += "(";
			}
			str += conjunctives.get(i).toString();
			if (conjunctives.size() > 1) {
				str += ")";
			}
			
			if (i < conjunctives.size() - 1) {
				str += " OR ";
				if (i % numQuantifiersInLine == numQuantifiersInLine - 1) {
					str += "\n";
				}
			}			
		}
		return str;
	}

	/**
	 * The else-if adds a predicate matching on both terms only once.
	 */
	public Vector<Predicate> getPredicatesByAttribute(SelectAttribute attribute) {
		Vector<Predicate> v = this.getAllPredicates();
		Vector<Predicate> out = new Vector<Predicate>();
		for (Predicate p : v) {
			if (attribute.attribute.equals(p.term1.columnName) && attribute.relationAlias.equals(p.term1.tableName)) {
				out.add(p);
			}else if (attribute.attribute.equals(p.term2.columnName) && attribute.relationAlias.equals(p.term2.tableName)){
				out.add(p);
			}
		}
		return out;
	}
	
	/**
	 * Walks nested disjunctives recursively, listing each clause's direct predicates before those
	 * of its nested disjunctions.
	 */
	public Vector<Predicate> getAllPredicates(){
		Vector<Predicate> v = new Vector<Predicate>();
		for (Conjunctive c : this.conjunctives) {
			for (Predicate p : c.predicates) {
				v.add(p);
			}
			for (Disjunctive d : c.disjunctives) {
				v.addAll(d.getAllPredicates());
			}
		}
		return v;
	}
	
	
}
