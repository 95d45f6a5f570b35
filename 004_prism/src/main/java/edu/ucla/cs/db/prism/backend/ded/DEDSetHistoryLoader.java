package edu.ucla.cs.db.prism.backend.ded;

import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.ValueConstraint;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.exceptions.ExpressionParsignErrorException;
import edu.ucla.cs.db.prism.backend.smo.util.Conjunctive;
import edu.ucla.cs.db.prism.backend.smo.util.Disjunctive;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads the DED-set history of one schema from DEDS, DED_QUANTIFIERS and DED_PREDICATES: one
 * DEDSet per version step, in version order.
 */
public class DEDSetHistoryLoader implements Serializable {
	static final long serialVersionUID = 1;

	/**
	 * Not serialized: a deserialized loader has a null connection.
	 */
	transient Connection conn = null;
	String schemaName = null;

	public DEDSetHistoryLoader(Connection conn, String dbname) {
		this.conn = conn;
		this.schemaName = dbname;
	}

	/**
	 * An unknown schema gives an empty history. On an SQL error the trace is printed and the
	 * partly filled history is returned.
	 */
	public DEDSetHistory loadDEDSetHistoryFromDB() {
		DEDSetHistory dh = new DEDSetHistory();
		DEDSet ds = null;
		try {
			PreparedStatement stmt = conn.prepareStatement("SELECT d.DED_ID, d.Source_Major, d.Source_Minor, d.Target_Major, d.Target_Minor, "
					+ "d.DED_NAME, d.CHASE_FLAG, d.IS_LOCAL, d.TABLE_NAME FROM DEDS d WHERE d.schema_name = ? "
					+ "ORDER BY d.Source_Major, d.Source_Minor, d.Target_Major, d.Target_Minor, d.DED_ID;");
			stmt.setString(1, schemaName);
			ResultSet deds = stmt.executeQuery();
			while (deds.next()) {
				int sMajor = deds.getInt("Source_Major"), sMinor = deds.getInt("Source_Minor");
				int tMajor = deds.getInt("Target_Major"), tMinor = deds.getInt("Target_Minor");
				// The query orders rows by the four version numbers, so all DEDs of one step are
				// adjacent and a new DEDSet starts exactly when any of them changes.
				if (ds == null || ds.sourceVersion != sMajor || ds.minorSourceVersion != sMinor
						|| ds.targetVersion != tMajor || ds.minorTargetVersion != tMinor) {
					ds = new DEDSet(sMajor, sMinor, tMajor, tMinor);
					dh.add(ds);
				}
				DED ded = new DED();
				ded.dedId = deds.getString("DED_ID");
				ded.dedName = deds.getString("DED_NAME");
				ded.chaseDEDFlag = deds.getInt("CHASE_FLAG") != 0;
				ded.islocal = deds.getInt("IS_LOCAL") != 0;
				ded.tableName = deds.getString("TABLE_NAME");
				// The same DED_ID column is read as text for the id and as a number for the
				// quantifier and predicate lookups.
				loadQuantifiers(deds.getInt("DED_ID"), ded);
				loadPredicates(deds.getInt("DED_ID"), ded);
				ds.add(ded);
			}
			stmt.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return dh;
	}

	/**
	 * Clause 0 holds the universal quantifiers, clause n those of the n-th then-clause. The
	 * relations of the first become the DED's source relations, the others its target relations.
	 */
	private void loadQuantifiers(int dedId, DED ded) throws SQLException {
		PreparedStatement stmt = conn.prepareStatement("SELECT q.CLAUSE, q.QUANTIFIER_TYPE, q.VARIABLE, q.RELATION FROM DED_QUANTIFIERS q "
				+ "WHERE q.DED_ID = ? ORDER BY q.CLAUSE, q.POSITION;");
		stmt.setInt(1, dedId);
		ResultSet quantifiers = stmt.executeQuery();
		while (quantifiers.next()) {
			int clause = quantifiers.getInt("CLAUSE");
			Quantifier q = new Quantifier(quantifiers.getString("QUANTIFIER_TYPE"), quantifiers.getString("VARIABLE"),
					quantifiers.getString("RELATION"));
			if (clause == 0) {
				ded.globalQuantifiers.add(q);
				ded.sourceRelations.add(q.relation);
			} else {
				// Quantifiers of clause n go to then-clause n, made on demand; clause numbers
				// without rows leave empty then-clauses in between.
				thenClause(ded, clause).quantifiers.add(q);
				ded.targetRelations.add(q.relation);
			}
		}
		stmt.close();
	}

	/**
	 * Clause 0 is the if-clause, clause n the n-th then-clause; predicates with the same CONJUNCT
	 * number form one conjunction.
	 */
	private void loadPredicates(int dedId, DED ded) throws SQLException {
		PreparedStatement stmt = conn.prepareStatement("SELECT p.CLAUSE, p.CONJUNCT, p.PREDICATE_TEXT FROM DED_PREDICATES p "
				+ "WHERE p.DED_ID = ? ORDER BY p.CLAUSE, p.CONJUNCT, p.POSITION;");
		stmt.setInt(1, dedId);
		ResultSet predicates = stmt.executeQuery();
		// Starting at -1 makes the first row with a clause of 0 or more open a conjunction, so
		// conjunctive is set before its first use.
		int lastClause = -1, lastConjunct = -1;
		Conjunctive conjunctive = null;
		while (predicates.next()) {
			int clause = predicates.getInt("CLAUSE"), conjunct = predicates.getInt("CONJUNCT");
			// A conjunction is keyed by the pair (clause, conjunct): the same conjunct number in
			// another clause starts a new one.
			if (clause != lastClause || conjunct != lastConjunct) {
				Disjunctive disjunctive = clause == 0 ? ded.ifClause.disjunctive : thenClause(ded, clause).disjunctive;
				conjunctive = new Conjunctive();
				disjunctive.add(conjunctive);
				lastClause = clause;
				lastConjunct = conjunct;
			}
			try {
				conjunctive.add(ValueConstraint.createPredicateFromString(predicates.getString("PREDICATE_TEXT")));
			} catch (ExpressionParsignErrorException e) {
				// A predicate that does not parse is printed and skipped; its conjunction keeps
				// the other predicates.
				e.printStackTrace();
			}
		}
		stmt.close();
	}

	/**
	 * The n-th then-clause (from 1), added when missing.
	 */
	private QuantifiedDisjunctive thenClause(DED ded, int n) {
		// E.g. n = 3 on a DED with one then-clause adds two empty ones and returns the third.
		while (ded.thenClauses.size() < n)
			ded.thenClauses.add(new QuantifiedDisjunctive());
		return ded.thenClauses.get(n - 1);
	}
}
