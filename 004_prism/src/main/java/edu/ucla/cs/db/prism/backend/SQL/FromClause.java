package edu.ucla.cs.db.prism.backend.SQL;

import java.io.Serializable;
import java.util.Vector;

public class FromClause implements Serializable {

	static final long serialVersionUID = 0L;

	public Vector<RelationDeclaration> relationDeclarations;

	public FromClause() {
		this.relationDeclarations = new Vector<RelationDeclaration>();
	}

	/**
	 * Each entry is copied through RelationDeclaration.clone, so only relation, alias and id carry
	 * over; level, tags, matching lists and parent start at their defaults.
	 */
	public FromClause clone() {
		FromClause newFromClause = new FromClause();
		for (int i = 0; i < relationDeclarations.size(); i++)
			newFromClause.relationDeclarations.add(relationDeclarations.get(i)
					.clone());
		return newFromClause;
	}

	public void addRelationDeclaration(RelationDeclaration rd) {
		relationDeclarations.add(rd);
	}

	/**
	 * Returns the alias of the first declaration with this id, or null if none has it. Ids equal
	 * list positions only after setIds has run.
	 */
	public String getRelationAlias(int id) {
		for (int i = 0; i < relationDeclarations.size(); i++)
			if (id == relationDeclarations.get(i).getId())
				return relationDeclarations.get(i).getRelationAlias();
		return null;
	}

	/**
	 * Matching is on alias content, so every declaration scanned before the match needs a non-null
	 * alias.
	 */
	public String getRelation(String relationAlias) {
		if (relationAlias == null)
			return null;
		for (int i = 0; i < relationDeclarations.size(); i++)
			if (relationAlias.contentEquals(relationDeclarations.get(i)
					.getRelationAlias()))
				return relationDeclarations.get(i).getRelation();
		return null;
	}
	
	/**
	 * Exact match on relation name, in list order; returns an empty vector when nothing matches.
	 */
	public Vector<RelationDeclaration> getRelationDeclarationsByRelation(String relationName) {
		Vector<RelationDeclaration> rdSet = new Vector<RelationDeclaration>();
		for (int i=0; i<this.relationDeclarationsSize(); i++) {
			RelationDeclaration rd = this.relationDeclarations.get(i);
			if (rd.relation.equals(relationName))
				rdSet.add(rd);
		}
		return rdSet;
	}
	/**
	 * Prefix match, so an empty prefix returns every declaration.
	 */
	public Vector<RelationDeclaration> getRelationDeclarationsByRelationPrefix(String relationName) {
		Vector<RelationDeclaration> rdSet = new Vector<RelationDeclaration>();
		for (int i=0; i<this.relationDeclarationsSize(); i++) {
			RelationDeclaration rd = this.relationDeclarations.get(i);
			if (rd.relation.startsWith(relationName))
				rdSet.add(rd);
		}
		return rdSet;
	}
	
	public Vector<RelationDeclaration> getRelationDeclarationsStartingWith(String relationNamePrefix) {
		Vector<RelationDeclaration> rdSet = new Vector<RelationDeclaration>();
		for (int i=0; i<this.relationDeclarationsSize(); i++)
			if (this.relationDeclarations.get(i).relation.startsWith(relationNamePrefix))
				rdSet.add(this.getRelationDeclaration(i));
		return rdSet;		
	}

	public RelationDeclaration getRelationDeclaration(String relationAlias) {
		if (relationAlias == null)
			return null;
		for (int i = 0; i < relationDeclarations.size(); i++)
			if (relationAlias.contentEquals(relationDeclarations.get(i)
					.getRelationAlias()))
				return relationDeclarations.get(i);
		return null;
	}
	
	public RelationDeclaration getRelationDeclaration(int index) {
		return this.relationDeclarations.get(index);
	}

	public int relationDeclarationsSize() {
		return this.relationDeclarations.size();
	}
	
	public void decodePredicateNames() {
		for (int i = 0; i < relationDeclarations.size(); i++)
			relationDeclarations.get(i).decodePredicateName();
	}

	/**
	 * Ids become 0-based positions; rerun after adding or reordering so lookups by id stay in step
	 * with the list.
	 */
	public void setIds() {
		for (int i = 0; i < this.relationDeclarations.size(); i++)
			this.relationDeclarations.get(i).setId(i);
	}

	public Vector<String> getRelationAliases() {
		Vector<String> relationAliases = new Vector<String>();
		for (int i = 0; i < relationDeclarations.size(); i++)
			relationAliases.add(relationDeclarations.get(i).relationAlias);
		return relationAliases;
	}

	/**
	 * @return "FROM " followed by the relation (table) names and aliases, separated by ", "<br>
	 * Ex. FROM Terms t1, Terms t2, etc...<br>
	 */
	public String toString() {
		// Needs at least one declaration: with an empty list the final get(0) throws
		// ArrayIndexOutOfBoundsException.
		String result = "FROM ";
		int i = 0;
		// The loop stops one short so the last entry gets no trailing ", "; with three entries it
		// joins 0 and 1, then appends 2.
		for (i = 0; i < relationDeclarations.size() - 1; i++)
			result = result + relationDeclarations.get(i).toString() + ", ";
		result = result + relationDeclarations.get(i).toString();
		return result;
	}

	/**
	 * @return "FROM " followed by the debugging strings of the relation declarations, separated by ", "<br>
	 * Ex. FROM Terms t1 (1,null,null);, Terms t2 (2,null,null);<br>
	 */
	public String toStringDebugging() {
		String result = "FROM ";
		int i = 0;
		for (i = 0; i < relationDeclarations.size() - 1; i++)
			result = result + relationDeclarations.get(i).toStringDebugging()
					+ ", ";
		result = result + relationDeclarations.get(i).toStringDebugging();
		return result;
	}

	/** Returns the FROM clause including the "FROM" keyword, with relations qualified by the database name<br>
	 * Ex. SELECT witness ITO temp FROM Witness t, Terms t2
	 * with dbstring "db" will be returned as "FROM db.Witness t, db.Terms t2"
	 * 
	 * @param dbstring database name, or null / empty for unqualified relations
	 */
	public String toViewString(String dbstring) {
		String result = "FROM ";
		int i = 0;
		for (i = 0; i < relationDeclarations.size() - 1; i++)
			result = result + relationDeclarations.get(i).toViewString(dbstring)
					+ ", ";
		result = result + relationDeclarations.get(i).toViewString(dbstring);
		return result;
	}

	/** Returns the FROM clause portion without the "FROM" keyword<br>
	 * Ex. SELECT witness ITO temp FROM Witness t, Terms t2
	 * will be returned as "Witness t, Terms t2"
	 * 
	 * does not get db name
	 */
	public String toTablesOnlyString() {
		// Passes null so no database qualifier is added; same one-entry minimum as toString.
		String result = "";
		int i = 0;
		for (i = 0; i < relationDeclarations.size() - 1; i++)
			result = result + relationDeclarations.get(i).toViewString(null)
					+ ", ";
		result = result + relationDeclarations.get(i).toViewString(null);
		return result;
	}	
	
	/** Returns the aliases of the FROM clause, without the "FROM" keyword<br>
	 * Ex. SELECT witness ITO temp FROM Witness t, Terms t2
	 * will be returned as "t, t2"
	 */
	public String toAliasString() {
		String result = "";
		int i = 0;
		for (i = 0; i < relationDeclarations.size() - 1; i++)
			result = result + relationDeclarations.get(i).relationAlias + ", ";
		result = result + relationDeclarations.get(i).relationAlias;
		return result;
	}
}
