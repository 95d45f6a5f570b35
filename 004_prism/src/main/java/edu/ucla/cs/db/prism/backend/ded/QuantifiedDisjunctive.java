package edu.ucla.cs.db.prism.backend.ded;

import edu.ucla.cs.db.prism.backend.smo.util.Disjunctive;

import java.io.Serializable;

/**
 * A disjunction of conjunctions of predicates under its own (existential) quantifiers: one if- or
 * then-clause of a DED.
 */
public class QuantifiedDisjunctive implements Serializable {
	static final long serialVersionUID = 1;

	public QuantifierSet quantifiers;
	public Disjunctive disjunctive;

	public QuantifiedDisjunctive() {
		quantifiers = new QuantifierSet();
		disjunctive = new Disjunctive();
	}

	/**
	 * True when the clause has neither quantifiers nor predicates.
	 */
	public boolean isEmpty() {
		// Counts predicates, not conjunctions, so a clause holding only empty conjunctions is
		// empty too.
		return quantifiers.size() == 0 && disjunctive.getAllPredicates().size() == 0;
	}

	/**
	 * "exists R1 in t where R0.a = R1.a and ..."; without quantifiers only the condition.
	 */
	public String toString() {
		// Without predicates the condition is empty, whatever the disjunction itself would print.
		String condition = disjunctive.getAllPredicates().size() > 0 ? disjunctive.toString() : "";
		if (quantifiers.size() == 0)
			return condition;
		if (condition.length() == 0)
			return quantifiers.toString();
		return quantifiers.toString() + " where " + condition;
	}
}
