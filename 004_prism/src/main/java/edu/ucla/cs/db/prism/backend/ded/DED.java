package edu.ucla.cs.db.prism.backend.ded;

import java.io.Serializable;
import java.util.Vector;

/**
 * A disjunctive embedded dependency: for all tuples bound by the global quantifiers that satisfy
 * the if-clause, at least one of the then-clauses holds.
 * 
 * Text form (the form the codi writers put in the MARS script):
 * <pre>
 * DED name =
 * forall R0 in v1m0_emp
 * -> exists R1 in v1m1_emp where R0.eid = R1.eid
 *  | exists R2 in ... where ...;
 * </pre>
 * An if-clause with predicates is printed as a "where" line before the arrow.
 */
public class DED implements Serializable {
	static final long serialVersionUID = 1;

	public String dedId;
	public String dedName;
	/** true for the forward (chase, data-migration) direction, false for the backward one */
	public boolean chaseDEDFlag;
	/** true for a constraint local to one schema version (integrity constraints) */
	public boolean islocal = false;
	/** the table the DED was generated for, where the SMO sets it */
	public String tableName;
	public Vector<String> sourceRelations;
	public Vector<String> targetRelations;
	public QuantifierSet globalQuantifiers = new QuantifierSet();
	public QuantifiedDisjunctive ifClause = new QuantifiedDisjunctive();
	public Vector<QuantifiedDisjunctive> thenClauses = new Vector<QuantifiedDisjunctive>();

	public DED() {
		sourceRelations = new Vector<String>();
		targetRelations = new Vector<String>();
	}

	/**
	 * The sixth argument is not used (callers pass null).
	 */
	public DED(String dedId, String dedName, boolean chaseDEDFlag,
			Vector<String> sourceRelations, Vector<String> targetRelations, Object sixth) {
		// The vectors are stored as given, not copied: adding a relation through this DED also
		// changes the caller's vectors, and one vector passed for both lists serves as both.
		this.dedId = dedId;
		this.dedName = dedName;
		this.chaseDEDFlag = chaseDEDFlag;
		this.sourceRelations = sourceRelations;
		this.targetRelations = targetRelations;
	}

	/**
	 * The dependency alone, in the form of the class comment.
	 */
	public String toStringNoMetadata() {
		String str = "DED " + dedName + " =\n";
		str += globalQuantifiers.toString() + "\n";
		String ifCondition = ifClause.toString();
		// An if-clause with neither quantifiers nor predicates prints as an empty string, so no
		// where line appears.
		if (ifCondition.length() > 0)
			str += "where " + ifCondition + "\n";
		str += "-> ";
		// Then-clauses are joined by a newline and a bar, one alternative per line; with none the
		// text ends in "-> ;".
		for (int i = 0; i < thenClauses.size(); i++) {
			if (i > 0)
				str += "\n | ";
			str += thenClauses.get(i).toString();
		}
		str += ";\n";
		return str;
	}

	/**
	 * A comment line with the direction and the related relations, then the dependency.
	 */
	public String toString() {
		// E.g. "// forward local [emp] -> [emp]" before the dependency itself.
		String str = "// " + (chaseDEDFlag ? "forward" : "backward")
				+ (islocal ? " local" : "")
				+ " " + sourceRelations + " -> " + targetRelations + "\n";
		return str + toStringNoMetadata();
	}
}
