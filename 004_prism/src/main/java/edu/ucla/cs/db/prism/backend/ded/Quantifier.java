package edu.ucla.cs.db.prism.backend.ded;

import java.io.Serializable;

/**
 * One quantified variable of a DED: "all" (universal) or "some" (existential) over a relation,
 * e.g. all R0 in v1m0_emp.
 */
public class Quantifier implements Serializable {
	static final long serialVersionUID = 1;

	/** "all" or "some" */
	public String type;
	public String variable;
	public String relation;

	public Quantifier(String type, String variable, String relation) {
		this.type = type;
		this.variable = variable;
		this.relation = relation;
	}

	public Quantifier clone() {
		// The three strings are shared; as strings are immutable, the copy is independent of the
		// original.
		return new Quantifier(type, variable, relation);
	}

	/**
	 * "forall R0 in v1m0_emp" for a universal quantifier, "exists R1 in v1m1_emp" otherwise.
	 */
	public String toString() {
		// The type is compared ignoring case; any other value, null included, prints as exists.
		String keyword = "all".equalsIgnoreCase(type) ? "forall" : "exists";
		return keyword + " " + variable + " in " + relation;
	}
}
