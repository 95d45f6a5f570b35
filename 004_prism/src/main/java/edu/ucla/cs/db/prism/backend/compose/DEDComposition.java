package edu.ucla.cs.db.prism.backend.compose;

import edu.ucla.cs.db.prism.backend.ded.DED;
import edu.ucla.cs.db.prism.backend.ded.DEDSet;
import edu.ucla.cs.db.prism.backend.ded.DEDSetHistory;
import edu.ucla.cs.db.prism.backend.ded.QuantifiedDisjunctive;
import edu.ucla.cs.db.prism.backend.ded.Quantifier;
import edu.ucla.cs.db.prism.backend.schema.Schema;
import edu.ucla.cs.db.prism.backend.schema.SchemaHistory;
import edu.ucla.cs.db.prism.backend.smo.util.Conjunctive;
import edu.ucla.cs.db.prism.backend.smo.util.Disjunctive;
import edu.ucla.cs.db.prism.backend.smo.util.Predicate;
import edu.ucla.cs.db.prism.backend.smo.util.Term;
import edu.ucla.cs.db.prism.backend.util.DeepCopyMaker;

import java.util.Vector;

/**
 * Composes the DED sets of consecutive schema changes into one DED set between two versions.
 * 
 * The DEDs of a step map the relations of its source version to those of its target version
 * ("v41m0_page" to "v41m1_page"). Composing a step A->B with a step B->C unfolds every DED of
 * B->C: each universally quantified relation of B is replaced by the premise of a DED of A->B
 * that produces it (a DED with one then-clause quantifying over that relation), and the
 * relation's columns by the terms that DED equates them with. A DED over a relation of B that no
 * DED of A->B produces is dropped; a relation produced by several DEDs gives one composed DED
 * per producer. Forward DEDs (chaseDEDFlag) are composed along the steps, backward DEDs against
 * them.
 */
public class DEDComposition {

	SchemaHistory sh;
	DEDSetHistory dh;

	public DEDComposition(SchemaHistory sh, DEDSetHistory dh) {
		this.sh = sh;
		this.dh = dh;
	}

	/**
	 * The DEDs from version sMajor.sMinor to tMajor.tMinor, composed from the chain of DED sets
	 * that leads from one to the other; null when the history has no such chain.
	 */
	public DEDSet compose(int sMajor, int sMinor, int tMajor, int tMinor) {
		Vector<DEDSet> chain = getChain(sMajor, sMinor, tMajor, tMinor);
		// No chain of DED sets between the two versions gives null.
		if (chain == null)
			return null;
		DEDSet result = new DEDSet(sMajor, sMinor, tMajor, tMinor);
		// Source equal to target: an empty chain and an empty DED set.
		if (chain.size() == 0)
			return result;
		// Forward DEDs fold from the first step on: ((s0 then s1) then s2).
		Vector<DED> forward = getDEDs(chain.firstElement(), true);
		for (int i = 1; i < chain.size(); i++)
			forward = composeDEDs(forward, getDEDs(chain.get(i), true));
		Vector<DED> backward = getDEDs(chain.lastElement(), false);
		// Backward DEDs fold from the last step back. In a three-step chain, the DEDs of s1 are
		// unfolded over those of s2, then the DEDs of s0 over that result.
		for (int i = chain.size() - 2; i >= 0; i--)
			backward = composeDEDs(backward, getDEDs(chain.get(i), false));
		result.deds.addAll(forward);
		result.deds.addAll(backward);
		return result;
	}

	/**
	 * Adds to the DED-set history, for every major version of the schema history older than
	 * targetMajor, the forward DEDs composed from its minor version 0 to targetMajor.0.
	 */
	public void composeAllMajorVersionsToTargetVersionForwardDEDs(int targetMajor) {
		for (Schema s : sh.schemas) {
			// Only minor version 0 of majors older than the target.
			if (s.minorVersionID != 0 || s.versionID >= targetMajor)
				continue;
			DEDSet composed = compose(s.versionID, 0, targetMajor, 0);
			if (composed == null)
				continue;
			DEDSet forward = new DEDSet(s.versionID, 0, targetMajor, 0);
			// composed also holds the backward DEDs. Only the forward ones are kept.
			forward.deds.addAll(getDEDs(composed, true));
			dh.add(forward);
		}
	}

	/**
	 * The DED sets leading from the source version to the target version, each step going as far
	 * as it can without passing the target; null when a step is missing.
	 */
	private Vector<DEDSet> getChain(int sMajor, int sMinor, int tMajor, int tMinor) {
		Vector<DEDSet> chain = new Vector<DEDSet>();
		int major = sMajor, minor = sMinor;
		// Greedy: each step takes the set reaching farthest without passing the target. Example:
		// with 3.0->3.1 and 3.0->4.0, a target of 4.0 takes 3.0->4.0 alone.
		while (compare(major, minor, tMajor, tMinor) < 0) {
			DEDSet next = null;
			for (DEDSet ds : dh.dedSets) {
				if (ds.sourceVersion == major && ds.minorSourceVersion == minor
						&& compare(ds.targetVersion, ds.minorTargetVersion, tMajor, tMinor) <= 0
						&& compare(ds.targetVersion, ds.minorTargetVersion, major, minor) > 0
						&& (next == null || compare(ds.targetVersion, ds.minorTargetVersion, next.targetVersion,
								next.minorTargetVersion) > 0))
					next = ds;
			}
			if (next == null)
				return null;
			chain.add(next);
			major = next.targetVersion;
			minor = next.minorTargetVersion;
		}
		// A source after the target skips the loop and gives null here.
		return compare(major, minor, tMajor, tMinor) == 0 ? chain : null;
	}

	private static int compare(int major1, int minor1, int major2, int minor2) {
		// Major first, then minor, so 3.9 comes before 4.0.
		return major1 != major2 ? major1 - major2 : minor1 - minor2;
	}

	private static Vector<DED> getDEDs(DEDSet ds, boolean forward) {
		Vector<DED> deds = new Vector<DED>();
		for (DED ded : ds.deds)
			if (ded.chaseDEDFlag == forward)
				deds.add(ded);
		return deds;
	}

	/**
	 * The DEDs of second (B->C) unfolded over the DEDs of first (A->B).
	 */
	private Vector<DED> composeDEDs(Vector<DED> first, Vector<DED> second) {
		Vector<DED> result = new Vector<DED>();
		for (DED ded : second) {
			Vector<DED> partial = new Vector<DED>();
			partial.add(copy(ded));
			// Refilled from the producers' source relations in substitute.
			partial.get(0).sourceRelations = new Vector<String>();
			// Each quantifier multiplies the partial DEDs by its producers. Example: relations
			// with 2 and 3 producers give up to 6 DEDs. A relation with no producer empties
			// partial, and the DED is dropped.
			for (Quantifier q : ded.globalQuantifiers.quantifiers) {
				Vector<DED> unfolded = new Vector<DED>();
				for (DED producer : first) {
					// Only a producer with one then-clause that quantifies over this relation can
					// stand in for it.
					if (producer.thenClauses.size() != 1 || producer.thenClauses.get(0).quantifiers.getVariable(q.relation) == null)
						continue;
					for (DED p : partial) {
						DED d = substitute(p, q.variable, producer);
						if (d != null)
							unfolded.add(d);
					}
				}
				partial = unfolded;
			}
			result.addAll(partial);
		}
		return result;
	}

	/**
	 * A copy of ded with its universally quantified variable replaced by the premise of producer;
	 * the then-clause equalities over a column of the variable that producer gives no term for are
	 * dropped; null when the if-clause of ded uses such a column.
	 */
	private DED substitute(DED ded, String variable, DED producer) {
		DED prod = copy(producer);
		// rename the producer's variables apart from those of ded
		int next = Math.max(maxVariableIndex(ded), maxVariableIndex(prod)) + 1;
		Vector<Quantifier> prodQuantifiers = new Vector<Quantifier>(prod.globalQuantifiers.quantifiers);
		prodQuantifiers.addAll(prod.thenClauses.get(0).quantifiers.quantifiers);
		for (Quantifier q : prodQuantifiers) {
			String newName = "R" + next++;
			rename(prod, q.variable, newName);
			q.variable = newName;
		}
		QuantifiedDisjunctive view = prod.thenClauses.get(0);
		// the variable of the produced relation takes the name ded gives it
		Quantifier produced = null;
		// The last quantifier over the relation wins. composeDEDs already checked that one exists.
		for (Quantifier q : view.quantifiers.quantifiers)
			if (q.relation.equals(relation(ded, variable)))
				produced = q;
		rename(prod, produced.variable, variable);
		produced.variable = variable;

		DED result = copy(ded);
		Vector<QuantifiedDisjunctive> clauses = new Vector<QuantifiedDisjunctive>(result.thenClauses);
		clauses.add(result.ifClause);
		for (QuantifiedDisjunctive clause : clauses) {
			for (Predicate p : clause.disjunctive.getAllPredicates())
				for (Term t : new Term[] { p.term1, p.term2 })
					if (t.isRATerm() && t.tableName.equals(variable)
							&& view.disjunctive.getTermEqualToRA(variable, t.columnName, false) == null
							&& (clause == result.ifClause || clause.disjunctive.getTermEqualToRA(variable, t.columnName, true) == null))
						return null;
			clause.disjunctive.replaceTerms(variable, view);
		}
		int index = 0;
		// The producer's quantifiers take the removed one's place, so the quantifier order is
		// kept.
		while (!result.globalQuantifiers.get(index).variable.equals(variable))
			index++;
		result.globalQuantifiers.remove(index);
		result.globalQuantifiers.quantifiers.addAll(index, prod.globalQuantifiers.quantifiers);
		// The producer's premise comes first in the new if-clause.
		result.ifClause.disjunctive = and(prod.ifClause.disjunctive, result.ifClause.disjunctive);
		for (String r : producer.sourceRelations)
			if (!result.sourceRelations.contains(r))
				result.sourceRelations.add(r);
		// Example: producer "p" and ded "d" give "p_d".
		result.dedName = producer.dedName + "_" + ded.dedName;
		return result;
	}

	private static String relation(DED ded, String variable) {
		for (Quantifier q : ded.globalQuantifiers.quantifiers)
			if (q.variable.equals(variable))
				return q.relation;
		return null;
	}

	private static void rename(DED ded, String variable, String newName) {
		ded.ifClause.disjunctive.renameRelationVariable(null, 0, variable, newName);
		for (QuantifiedDisjunctive clause : ded.thenClauses)
			clause.disjunctive.renameRelationVariable(null, 0, variable, newName);
	}

	/**
	 * The largest n of the variables named R<n> of the DED, or -1.
	 */
	private static int maxVariableIndex(DED ded) {
		Vector<Quantifier> quantifiers = new Vector<Quantifier>(ded.globalQuantifiers.quantifiers);
		for (QuantifiedDisjunctive clause : ded.thenClauses)
			quantifiers.addAll(clause.quantifiers.quantifiers);
		int max = -1;
		for (Quantifier q : quantifiers)
			if (q.variable.matches("R\\d+"))
				max = Math.max(max, Integer.parseInt(q.variable.substring(1)));
		return max;
	}

	/**
	 * The conjunction of two conditions (each an or of ands); an empty condition is true.
	 */
	private static Disjunctive and(Disjunctive a, Disjunctive b) {
		// An empty side returns the other one itself, not a copy. Otherwise every pair of
		// conjunctives is merged: (a OR b) AND c gives (a AND c) OR (b AND c).
		if (a.getAllPredicates().size() == 0)
			return b;
		if (b.getAllPredicates().size() == 0)
			return a;
		Disjunctive result = new Disjunctive();
		for (Conjunctive ca : a.conjunctives)
			for (Conjunctive cb : b.conjunctives) {
				Conjunctive c = ca.clone();
				c.addAllClone(cb);
				result.add(c);
			}
		return result;
	}

	private static DED copy(DED ded) {
		try {
			// A deep copy, so composing never changes the DEDs held by the history.
			return (DED) DeepCopyMaker.makeDeepCopy(ded);
		} catch (Exception e) {
			throw new IllegalStateException("DED not copied: " + e.getMessage(), e);
		}
	}
}
