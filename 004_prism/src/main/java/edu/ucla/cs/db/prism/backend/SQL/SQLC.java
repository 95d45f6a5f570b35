/*
 * Models a constraint "all (...) if ... then some (...) ..." with two lists of relation
 * declarations and two lists of conditions. The constructor numbers the declarations in order,
 * first all, then some. Alias lookup by id and relation lookup by alias scan the lists in that
 * same order. toString prints the constraint in that keyword form.
 */
package edu.ucla.cs.db.prism.backend.SQL;

import java.io.Serializable;
import java.util.Vector;

/* Constraint of the form: all (...) if ... then some (...) ... */

public class SQLC implements Serializable {
	
	static final long serialVersionUID = 0;

	Vector<RelationDeclaration> all;

	Vector<WhereCondition> ifClause;

	Vector<RelationDeclaration> some;

	Vector<WhereCondition> thenClause;

	public SQLC(Vector<RelationDeclaration> all,
			Vector<WhereCondition> ifClause,
			Vector<RelationDeclaration> some,
			Vector<WhereCondition> thenClause) {
		this.all = all;

		this.ifClause = ifClause;

		this.some = some;

		this.thenClause = thenClause;

		setRelationDeclarationIds();
	}

	/**
	 * Returns null as soon as all is null, without looking at some.
	 */
	public String getRelationAlias(int id) {
		if (all == null)
			return null;

		for (int i = 0; i < all.size(); i++)
			if (id == all.get(i).getId())
				return all.get(i).getRelationAlias();

		if (some == null)
			return null;

		for (int i = 0; i < some.size(); i++)
			if (id == some.get(i).getId())
				return some.get(i).getRelationAlias();

		return null;
	}

	public String getRelation(String relationAlias) {
		if (all == null)
			return null;

		for (int i = 0; i < all.size(); i++)
			if (relationAlias.contentEquals(all.get(i).getRelationAlias()))
				return all.get(i).getRelation();

		if (some == null)
			return null;

		for (int i = 0; i < some.size(); i++)
			if (relationAlias.contentEquals(some.get(i).getRelationAlias()))
				return some.get(i).getRelation();

		return null;
	}

	/**
	 * Ids run from 0 across all and then continue in some. Example: two in all and one in some
	 * give 0, 1, 2. If all is null, nothing is numbered.
	 */
	public void setRelationDeclarationIds() {
		int id = 0;

		if (all == null)
			return;

		for (int i = 0; i < all.size(); i++)
			all.get(i).setId(id++);

		if (some == null)
			return;

		for (int i = 0; i < some.size(); i++)
			some.get(i).setId(id++);
	}

	public String toString() {
		String result = "";

		if (all != null)
			for (int i = 0; i < all.size(); i++)
				result += "all ("
						+ all.get(i).toStringConstraintStyle()
						+ ") ";

		if (ifClause != null) {
			int i = 0;

			if (ifClause.size() > 0)
				result += "if ";

			for (i = 0; i < ifClause.size() - 1; i++)
				result += ifClause.get(i).toString() + " AND ";

			if (ifClause.size() > 0)
				result += ifClause.get(i).toString() + " then ";
		}

		if (some != null)
			for (int i = 0; i < some.size(); i++)
				result += "some ("
						+ some.get(i).toStringConstraintStyle()
						+ ") ";

		if (thenClause != null) {
			int i = 0;

			for (i = 0; i < thenClause.size() - 1; i++)
				result += thenClause.get(i).toString() + " AND ";

			if (thenClause.size() > 0)
				result += thenClause.get(i).toString() + " ";
			else if (thenClause.size() == 0)
				result += "false ";
		}

		// Every appended piece ends in a space, so dropping the last character replaces that space
		// with the terminating ";".
		result = result.substring(0, result.length() - 1) + ";";

		return result;
	}
}
