/*
 * Represents a conjunction made of comparison predicates plus nested disjunctives, and provides
 * operations to copy, merge, rename, query and derive closures over "=" and "<" predicates. Most
 * traversals handle the top-level predicates first and then delegate to each disjunctive through a
 * method of the same name. The closure methods repeat full passes until a pass adds nothing.
 * Several of them set the chosenAsEqual flag on the Term objects held by the predicates, not on
 * copies, so that flag persists across calls and changes what getEqualTermClosureOptimized will
 * later skip.
 */
package edu.ucla.cs.db.prism.backend.smo.util;

import edu.ucla.cs.db.prism.backend.ded.QuantifiedDisjunctive;
import edu.ucla.cs.db.prism.backend.ded.QuantifierSet;
import edu.ucla.cs.db.prism.backend.temporalOptimize.RVSet;
import edu.ucla.cs.db.prism.backend.temporalOptimize.VersionIntervalSet;
import edu.ucla.cs.db.prism.backend.xquery.VarInfo;

import java.io.Serializable;
import java.util.Vector;

/**
 * The size, get, add, addFirst and remove methods act only on the top-level predicates vector,
 * never on disjunctives.
 */
public class Conjunctive implements Serializable {
	static final long serialVersionUID = 0;
	/**
	 * toString joins these with the disjunctives using " and ".
	 */
	public Vector<Predicate> predicates;
	public Vector<Disjunctive> disjunctives;

	public Conjunctive () {
		predicates = new Vector<Predicate>();
		disjunctives = new Vector<Disjunctive>();
	}

	public Conjunctive (Predicate predicate) {
		predicates = new Vector<Predicate>();
		predicates.add(predicate);
		disjunctives = new Vector<Disjunctive>();
	}

	/**
	 * Appends from a fresh clone of the argument, so the two conjunctives do not share the element
	 * objects that the clone replaced. addAll, by contrast, shares them, so an in-place rename
	 * through one conjunctive also shows in the other.
	 */
	public void addAllClone (Conjunctive conjunctive2) {
		Conjunctive conjunctive2Clone = conjunctive2.clone();
		predicates.addAll(conjunctive2Clone.predicates);
		disjunctives.addAll(conjunctive2Clone.disjunctives);
	}

	public void addAll (Conjunctive conjunctive2) {
		predicates.addAll(conjunctive2.predicates);
		disjunctives.addAll(conjunctive2.disjunctives);
	}

	/**
	 * Clones every predicate and disjunctive through its own clone method, so the copy is only as
	 * deep as those methods make it.
	 */
	public Conjunctive clone () {
		Conjunctive newConjunctive = new Conjunctive();
		for (int i = 0; i < predicates.size(); i ++) {
			newConjunctive.predicates.add(predicates.get(i).clone());
		}
		for (int i = 0; i < disjunctives.size(); i ++) {
			newConjunctive.disjunctives.add(disjunctives.get(i).clone());
		}
		return newConjunctive;
	}

	/**
	 * Counts top-level predicates only; countPredicates also includes predicates nested in
	 * disjunctives.
	 */
	public int size () {
		return predicates.size();
	}

	public boolean add (Predicate predicate) {
		return predicates.add(predicate);
	}
	
	public void addFirst (Predicate predicate) {
		predicates.add(0,predicate);
	}

	public Predicate get (int index) {
		return predicates.get(index);
	}

	public Predicate remove (int index) {
		return predicates.remove(index);
	}

	/**
	 * Returns the first non-null term found, checking all top-level predicates before any
	 * disjunctive, or null if none has one.
	 */
	public Term getNonquantifiedTerm (QuantifierSet quantifiers) {
		for (int i = 0; i < size(); i ++) {
			Term term = predicates.get(i).getNonquantifiedTerm(quantifiers);
			if (term != null) {
				return term;
			}
		}
		for (int i = 0; i < disjunctives.size(); i ++) {
			Term term = disjunctives.get(i).getNonquantifiedTerm(quantifiers);
			if (term != null) {
				return term;
			}
		}
		return null;
	}

	/**
	 * Mutates term table names in place on both sides of each top-level predicate, skips null
	 * table names, then recurses into the disjunctives.
	 */
	public void renameTableNames(String oldTableName, String newTableName) {
		for (int j = 0; j < size(); j ++) {
			if (get(j).term1.tableName != null && get(j).term1.tableName.contentEquals(oldTableName)) {
				get(j).term1.tableName = newTableName;
			}
			if (get(j).term2.tableName != null && get(j).term2.tableName.contentEquals(oldTableName)) {
				get(j).term2.tableName = newTableName;
			}
		}		
		for (int i = 0; i < disjunctives.size(); i ++) {
			disjunctives.get(i).renameTableNames(oldTableName, newTableName);
		}
	}

	/**
	 * Searches only the top-level predicates; disjunctives are not searched.
	 */
	public boolean hasTable(String tableAlias) {
		for (int j = 0; j < size(); j ++) {
			if (get(j).term1.tableName != null && get(j).term1.tableName.contentEquals(tableAlias)) {
				return true;
			}
			if (get(j).term2.tableName != null && get(j).term2.tableName.contentEquals(tableAlias)) {
				return true;
			}
		}		
		return false;
	}
	
	public void renameRelationVariable (String varPrefix, int varIndexIncrement, String varToReplace, String newVarName) {
		for (int i = 0; i < predicates.size(); i ++) {
			predicates.get(i).renameRelationVariable(varPrefix, varIndexIncrement, varToReplace, newVarName);
		}
		for (int i = 0; i < disjunctives.size(); i ++) {
			disjunctives.get(i).renameRelationVariable(varPrefix, varIndexIncrement, varToReplace, newVarName);
		}
	}

	public void replaceTerms (String tableName, QuantifiedDisjunctive viewThenClause) {
		for (int i = 0; i < predicates.size(); i ++) {
			predicates.get(i).replaceTerms(tableName, viewThenClause);
		}
		for (int i = 0; i < disjunctives.size(); i ++) {
			disjunctives.get(i).replaceTerms(tableName, viewThenClause);
		}
	}

	/**
	 * Finds the first "=" predicate in which one side is a non-constant term on tableName, with
	 * any column when columnName is null, and returns the other side. term1 is tested before
	 * term2. For example, with R.a = 5 and arguments (R, a, true), it returns 5 and drops that
	 * predicate. Non-constant terms reached here need a non-null table name.
	 */
	public Term getTermEqualToRA (String tableName, String columnName, boolean removePredicate) {
		for (int i = 0; i < predicates.size(); i ++) {
			Predicate p = predicates.get(i);
			if (p.op.equals("=")) {
				boolean found = false;
				Term termToReturn = null;
				if (p.term1.constant == null && p.term1.tableName.equals(tableName)
						&& (columnName == null || p.term1.columnName.equals(columnName))) {
					found = true;
					termToReturn = p.term2;
				} else if (p.term2.constant == null && p.term2.tableName.equals(tableName)
						&& (columnName == null || p.term2.columnName.equals(columnName))) {
					found = true;
					termToReturn = p.term1;					
				} 
				if (found) {
					if (removePredicate) {
						// Removing and then returning at once means the shifted indices are never
						// read again.
						predicates.remove(i);
					}
					return termToReturn;
				}
			}
		}
		// Only when no top-level predicate matches is the search passed to the disjunctives, whose
		// first non-null result wins.
		for (int i = 0; i < disjunctives.size(); i ++) {
			Term term = disjunctives.get(i).getTermEqualToRA(tableName, columnName, removePredicate);
			if (term != null) {
				return term;
			}
		}
		return null;
	}

	public Vector<Term> getTermEQualToRAClosure (String tableName, String columnName) {
		return getEqualTermClosure(new Term(tableName, columnName));
	}

	/**
	 * Grows a list of terms joined through top-level "=" predicates until a full pass adds
	 * nothing. Only the seed is cloned; the added entries are the predicates' own Term objects,
	 * and each one is flagged chosenAsEqual. For example, with a = b, b = c and seed a, the first
	 * pass adds b and then c, the second pass adds nothing, and the result is [a, b, c].
	 */
	public Vector<Term> getEqualTermClosure (Term term) {
		Vector<Term> terms = new Vector<Term>();
		terms.add(term.clone());
		while (true) {
			boolean termAdded = false;
			for (int i = 0; i < size(); i ++) {
				if (get(i).op.equals("=")) {
					Term term1 = get(i).term1;
					Term term2 = get(i).term2;
					// The size is captured before the scan, and the break stops after a single
					// addition, so each predicate contributes at most one term per pass.
					int termsSize = terms.size();
					for (int j = 0; j < termsSize; j ++) {
						if (term1.equals(terms.get(j)) && !terms.contains(term2)) {
							terms.add(term2);
							term2.chosenAsEqual = true;
							termAdded = true;
							break;
						} else if (term2.equals(terms.get(j)) && !terms.contains(term1)) {
							terms.add(term1);
							term1.chosenAsEqual = true;
							termAdded = true;
							break;
						}
					}
				}
			}		
			if (!termAdded) {
				break;
			}
		}
		return terms;
	}

	/**
	 * Works like getEqualTermClosure, but skips a predicate whose two terms are both already
	 * flagged and flags both sides on any match. Flags left by earlier calls therefore exclude
	 * predicates, and a term flagged elsewhere can only be reached from its unflagged partner.
	 * With a = b, b = c and seed a, the result is [a, b, c] with all three flagged.
	 */
	public Vector<Term> getEqualTermClosureOptimized (Term term) {
		Vector<Term> terms = new Vector<Term>();
		terms.add(term.clone());
		while (true) {
			boolean termAdded = false;
			for (int i = 0; i < size(); i ++) {
				if (get(i).op.equals("=")) {
					Term term1 = get(i).term1;
					Term term2 = get(i).term2;
					if (term1.chosenAsEqual && term2.chosenAsEqual) {
						continue;
					}
					int termsSize = terms.size();
					for (int j = 0; j < termsSize; j ++) {
						if (!term2.chosenAsEqual && term1.equals(terms.get(j))) {
							term1.chosenAsEqual = true;
							term2.chosenAsEqual = true;
							if (!terms.contains(term2)) {
								terms.add(term2);
								termsSize ++;
								termAdded = true;
							}
							break;
						} else if (!term1.chosenAsEqual && term2.equals(terms.get(j))) {
							term1.chosenAsEqual = true;							
							term2.chosenAsEqual = true;
							if (!terms.contains(term1)) {
								terms.add(term1);
								termsSize ++;
								termAdded = true;
							}
							break;
						}
					}
				}
			}		
			if (!termAdded) {
				break;
			}
		}
		return terms;
	}

	/**
	 * Starts from (tableName, columnName) and follows "=" links like getEqualTermClosure, with two
	 * differences. Reaching a constant ends the search. A link of the form X.el = Y.el, where X is
	 * the table of a collected term, adds the term (Y, columnName). For example, seed (R, x) and
	 * R.el = S.el add (S, x).
	 */
	public Vector<Term> getTermEQualToRAClosureUsingElementEqual (String tableName, String columnName) {
		Vector<Term> terms = new Vector<Term>();
		terms.add(new Term (tableName, columnName));
		while (true) {
			boolean termAdded = false;
			for (int i = 0; i < size(); i ++) {
				if (get(i).op.equals("=")) {
					Term term1 = get(i).term1;
					Term term2 = get(i).term2;
					int termsSize = terms.size();
					for (int j = 0; j < termsSize; j ++) {
						// Check whether one side equals a term already collected
						if (term1.equals(terms.get(j)) && !terms.contains(term2)) {
							if (term2.isConstantTerm()) {
								// The constant goes to index 0 and the method returns at once, so
								// any remaining links are not followed.
								terms.add(0, term2);
								return terms;
							} else {
								terms.add(term2);
								term2.chosenAsEqual = true;
								termAdded = true;
								break;
							}
						} else if (term2.equals(terms.get(j)) && !terms.contains(term1)) {
							if (term1.isConstantTerm()) {
								terms.add(0, term1);
								return terms;							
							} else {
								terms.add(term1);							
								term1.chosenAsEqual = true;						
								termAdded = true;
								break;							
							}
						}
						// Check whether RA.el = RA'.el and RA.RAColumn = RA'.z and RA' is in terms
						else if (term1.isRATerm() && term2.isRATerm()  
								&& term1.tableName.equals(terms.get(j).tableName)
								&& term1.columnName.equals("el") 
								&& term2.columnName.equals("el")) {
							// The new term pairs the other relation with the requested column, not
							// with "el".
							Term newTerm = new Term (term2.tableName, columnName); 
							if (!terms.contains(newTerm)) {
								terms.add(newTerm);
								term2.chosenAsEqual = true;
								termAdded = true;
								break;
							}
						} else if (term1.isRATerm() && term2.isRATerm()  
								&& term2.tableName.equals(terms.get(j).tableName)
								&& term1.columnName.equals("el") 
								&& term2.columnName.equals("el")) {
							Term newTerm = new Term (term1.tableName, columnName); 
							if (!terms.contains(newTerm)) {
								terms.add(newTerm);
								term1.chosenAsEqual = true;							
								termAdded = true;
								break;
							}
						}
					}
				}
			}		
			if (!termAdded) {
				break;
			}
		}
		return terms;
	}
	
	/**
	 * Works on a clone and chains "<" predicates: when the right side of i equals the left side of
	 * a later j, it adds i.term1 < j.term2, and it does the mirrored check for the reverse order.
	 * For example, a < b and b < c yield a < c. The loop bounds re-read the size, so new
	 * predicates are examined within the same pass.
	 */
	public Conjunctive getComparisonClosure () {
		Conjunctive newConjunctive = this.clone();
		while (true) {
			boolean termAdded = false;
			for (int i = 0; i < newConjunctive.size(); i ++) {
				if (newConjunctive.get(i).op.equals("<")) {
					for (int j = i + 1; j < newConjunctive.size(); j ++) {
						if (newConjunctive.get(i).term2.equals(newConjunctive.get(j).term1)) {
							Predicate newPredicate = new Predicate(newConjunctive.get(i).term1, "<", newConjunctive.get(j).term2);
							if (!newConjunctive.contains(newPredicate)) {
								termAdded = true;
								newConjunctive.add(newPredicate);
							}
						} 
						if (newConjunctive.get(j).term2.equals(newConjunctive.get(i).term1)) {
							Predicate newPredicate = new Predicate(newConjunctive.get(j).term1, "<", newConjunctive.get(i).term2);
							if (!newConjunctive.contains(newPredicate)) {
								termAdded = true;
								newConjunctive.add(newPredicate);
							}						
						}
					}					
				}
			}		
			if (!termAdded) {
				break;
			}
		}
		return newConjunctive;
	}
	
	/**
	 * Compares with Predicate.equals and looks only at top-level predicates.
	 */
	public boolean contains (Predicate p) {
		for (int i = 0; i < size(); i ++) {
			if (get(i).equals(p)) {
				return true;
			}
		}
		return false;		
	}
	
	/**
	 * Mutates the caller's terms vector by appending every term reached. It returns the predicates
	 * linking those terms, which are shared with this conjunctive rather than copied. For example,
	 * with terms [R.a] and predicates R.a = S.b and S.b < 5, the first pass adds S.b and then 5
	 * and records both predicates, and the second pass adds nothing.
	 */
	public Conjunctive addRelatedTerms (Vector<Term> terms) {
		Conjunctive closurePredicates = new Conjunctive();
		while (true) {
			boolean termAdded = false;
			for (int i = 0; i < size(); i ++) {
				// A non-constant side built only from terms already collected joins the set even
				// if it appears nowhere else.
				if (get(i).term1.usingOnly(terms) && !get(i).term1.isConstantTerm() && !terms.contains(get(i).term1)) {
					termAdded = true;
					terms.add(get(i).term1);
				} else if (get(i).term2.usingOnly(terms) && !get(i).term2.isConstantTerm() && !terms.contains(get(i).term2)){
					termAdded = true;					
					terms.add(get(i).term2);					
				}
				// A predicate with one side collected pulls in its other side, which may be a
				// constant, and is recorded as linking.
				if (terms.contains(get(i).term1) && !terms.contains(get(i).term2)) {
					termAdded = true;
					terms.add(get(i).term2);		
					closurePredicates.add(get(i));
				} else if (terms.contains(get(i).term2) && !terms.contains(get(i).term1)) {
					termAdded = true;
					terms.add(get(i).term1);
					closurePredicates.add(get(i));					
				} 
				// Catches predicates whose two sides were both collected by other predicates,
				// without recording a predicate twice.
				if (terms.contains(get(i).term1) && terms.contains(get(i).term2) && !closurePredicates.contains(get(i))) {
					closurePredicates.add(get(i));
				}
			}		
			if (!termAdded) {
				break;

			} 
		}
		return closurePredicates;
	}
	
	/**
	 * Works on a clone and combines every pair of "=" and "<" predicates until nothing new
	 * appears. Two equalities sharing a term give a new equality. An equality and a comparison
	 * sharing a term give a comparison with that term substituted. Two comparisons that chain give
	 * a comparison. For example, a = b and b < c yield a < c. Other operators never produce a
	 * result.
	 */
	public Conjunctive getEqualityAndComparisonClosure () {
		Conjunctive newConjunctive = this.clone();
		while (true) {			
			boolean termAdded = false;
			int newConjunctiveSize = newConjunctive.size();
			for (int i = 0; i < newConjunctiveSize; i ++) {
				for (int j = i + 1; j < newConjunctiveSize; j ++) {
					Predicate p1 = newConjunctive.get(i);
					Predicate p2 = newConjunctive.get(j);
					Predicate p3 = null;
					// The swap puts the "=" predicate in p1, so the mixed case is handled by one
					// block whatever the order.
					if (p1.op.equals("<") && p2.op.equals("=")) {	
						Predicate tempP = p1;
						p1 = p2;
						p2 = tempP;
					}					
					if (p1.op.equals("=") && p2.op.equals("=")) {
						if (p1.term1.equals(p2.term1)) {
							p3 = new Predicate (p1.term2, "=", p2.term2);
						} else if (p1.term1.equals(p2.term2)) {
							p3 = new Predicate (p1.term2, "=", p2.term1);
						} else if (p1.term2.equals(p2.term1)) {
							p3 = new Predicate (p1.term1, "=", p2.term2);
						} else if (p1.term2.equals(p2.term2)) {
							p3 = new Predicate (p1.term1, "=", p2.term1);
						}
					} else if (p1.op.equals("=") && p2.op.equals("<")) {
						if (p1.term1.equals(p2.term1)) {
							p3 = new Predicate (p1.term2, "<", p2.term2);
						} else if (p1.term1.equals(p2.term2)) {
							p3 = new Predicate (p2.term1, "<", p1.term2);
						} else if (p1.term2.equals(p2.term1)) {
							p3 = new Predicate (p1.term1, "<", p2.term2);
						} else if (p1.term2.equals(p2.term2)) {
							p3 = new Predicate (p2.term1, "<", p1.term1);
						}						
					} else if (p1.op.equals("<") && p2.op.equals("<")) {
						if (p1.term1.equals(p2.term2)) {
							p3 = new Predicate (p2.term1, "<", p1.term2);
						} else if (p1.term2.equals(p2.term1)) {
							p3 = new Predicate (p1.term1, "<", p2.term2);
						}						
					}
					if (p3 != null) {
						if (!newConjunctive.contains(p3)) {
							termAdded = true;
							newConjunctive.add(p3);
							// Raising the bound lets a derived predicate be paired with others in
							// the same pass.
							newConjunctiveSize ++;
						}
					}
				}
			}
			if (!termAdded) {
				break;
			} 
		}
		return newConjunctive;
	}
	
	/**
	 * Returns both sides of every top-level "=" predicate as they stand, with duplicates kept.
	 */
	public Vector<Term> getAllTermsInEquality () {
		Vector<Term> terms = new Vector<Term>();
		for (int i = 0; i < predicates.size(); i ++) {
			Predicate p = predicates.get(i);
			if (p.op.equals("=")) {
				terms.add(p.term1);
				terms.add(p.term2);
			}
		}		
		return terms;
	}
	
	/**
	 * Function terms are replaced by the terms that getAllTermsDeep returns; every other side is
	 * added unchanged.
	 */
	public Vector<Term> getAllTermsDeepInEquality () {
		Vector<Term> terms = new Vector<Term>();
		for (int i = 0; i < predicates.size(); i ++) {
			Predicate p = predicates.get(i);
			if (p.op.equals("=")) {
				if (p.term1.isFunctionTerm()) {
					terms.addAll(p.term1.getAllTermsDeep());
				} else {
					terms.add(p.term1);
				}
				if (p.term2.isFunctionTerm()) {				
					terms.addAll(p.term2.getAllTermsDeep());
				} else {
					terms.add(p.term2);
				}
			}
		}		
		return terms;
	}
	
	/**
	 * Adds the nested counts to the top-level count.
	 */
	public int countPredicates () {
		int count = predicates.size();
		for (int i = 0; i < disjunctives.size(); i ++) {
			count += disjunctives.get(i).countPredicates();
		}
		return count;
	}
	
	public boolean isUsingVariable (String var) {
		for (int i = 0; i < predicates.size(); i ++) {
			if (predicates.get(i).isUsingVariable(var))
				return true;
		}
		for (int i = 0; i < disjunctives.size(); i ++) {
			if (disjunctives.get(i).isUsingVariable(var))
				return true;
		}
		return false;
	}
	
	/**
	 * Simplifies each disjunctive first. An empty disjunctive is dropped. One with a single
	 * conjunctive is inlined by moving that conjunctive's predicates and disjunctives into this one.
	 */
	public void simplify () {
		// The bound is captured first, so disjunctives appended while inlining sit past it and are
		// not simplified in this loop.
		int size = disjunctives.size();
		for (int i = 0; i < size; i ++) {
			disjunctives.get(i).simplify();
			if (disjunctives.get(i).conjunctives.size() == 0) {
				disjunctives.remove(i);
				// Stepping back after a removal keeps the element that shifted into slot i from
				// being skipped.
				i --;
				size --;
			} else if (disjunctives.get(i).conjunctives.size() == 1) {
				// The inlined predicates and disjunctives are moved by reference, not cloned.
				predicates.addAll(disjunctives.get(i).conjunctives.get(0).predicates);	
				disjunctives.addAll(disjunctives.get(i).conjunctives.get(0).disjunctives);
				disjunctives.remove(i);
				i --;
				size --;
			}
		}
	}
	
	/**
	 * Drops top-level predicates that report themselves as tautologies, stepping the index back
	 * after each removal so that no element is skipped.
	 */
	public void removeTautologies () {
		int size = size();
		for (int i = 0; i < size; i ++) {
			if (get(i).isTautology()) {
				remove(i);
				i --;
				size --;
			}
		}
	}

	/**
	 * Folds each predicate's set into an empty RVSet with setUnionElementIntersection, skipping
	 * null results, then folds in each disjunctive's set, and finally combines the total with a
	 * full set built from relationAliases and viSet.
	 */
	public RVSet computeRVSetFromTemporalSelection (Vector<String> relationAliases, VersionIntervalSet viSet, VarInfo varInfo) {
		RVSet rvSet = new RVSet();
		for (int i = 0; i < predicates.size(); i ++) {
			RVSet tempRVSet = predicates.get(i).computeRVSetFromTemporalSelection(viSet, varInfo);
			if (tempRVSet != null) {
				rvSet = rvSet.setUnionElementIntersection(tempRVSet);
			}
		}
		for (int i = 0; i < disjunctives.size(); i ++) {
			RVSet tempRVSet = disjunctives.get(i).computeRVSetFromTemporalSelection(relationAliases, viSet, varInfo);
			rvSet = rvSet.setUnionElementIntersection(tempRVSet);
		}
		RVSet rvSetFull = new RVSet (relationAliases, viSet);
		return rvSet.setUnionElementIntersection(rvSetFull);
	}	
	
	/**
	 * Same folding as computeRVSetFromTemporalSelection, except that prevUniverse is the final
	 * operand instead of a newly built full set.
	 */
	public RVSet computeRVSetFromTemporalJoin (RVSet prevUniverse, VarInfo varInfo) {		
		RVSet rvSet = new RVSet();
		for (int i = 0; i < predicates.size(); i ++) {
			RVSet tempRVSet = predicates.get(i).computeRVSetFromTemporalJoin(prevUniverse, varInfo);
			if (tempRVSet != null) {
				rvSet = rvSet.setUnionElementIntersection(tempRVSet);
			}
		}
		for (int i = 0; i < disjunctives.size(); i ++) {
			RVSet tempRVSet = disjunctives.get(i).computeRVSetFromTemporalJoin(prevUniverse, varInfo);
			rvSet = rvSet.setUnionElementIntersection(tempRVSet);
		}
		return rvSet.setUnionElementIntersection(prevUniverse);
	}	

	/**
	 * Inserts a line break after every third " and " between predicates; for example, five
	 * predicates print three on the first line and two on the next. Each disjunctive is wrapped in
	 * parentheses.
	 */
	public String toString () {
		String str = "";
		int numQuantifiersInLine = 3;
		for (int i = 0; i < predicates.size(); i ++) {
			str += predicates.get(i).toString();
			if (i < predicates.size() - 1) {
				str += " and ";
				if (i % numQuantifiersInLine == numQuantifiersInLine - 1) {
					str += "\n";
				}
			}
		}
		if (predicates.size() > 0 && disjunctives.size() > 0) {
			str += " and ";
		}
		for (int i = 0; i < disjunctives.size(); i ++) {
			str += "(" + disjunctives.get(i).toString() + ")";
			if (i < disjunctives.size() - 1) {
				str += " and ";
			}
		}
		return str;
	}


}
