package edu.ucla.cs.db.prism.backend.SQL;

import java.io.Serializable;
import java.util.Vector;

public class RelationDeclaration implements Serializable {

	static final long serialVersionUID = 0L;

	public String relation;
	public String relationAlias;
	public int id;
	public int level = -1;
	
	public Vector<String> matchingTables = null;
	public Vector<String> matchingColumns = null;
		
	public int versionTag = -1; // version prefix applied by versionTag()
	public int index = -1;
	public String xpath = null;
	public String var = null;

	public RelationDeclaration parent = null;

	public RelationDeclaration(String relation) {
		this.relation = relation;
	}
	
	public RelationDeclaration(String relation, int index) {
		this.relation = relation;
		// The alias is "R" plus the index, e.g. index 3 gives "R3".
		this.relationAlias = "R" + new Integer(index).toString();
	}
	
	public RelationDeclaration(String relation, String relationAlias) {
		this.relation = relation;
		this.relationAlias = relationAlias;
	}

	public RelationDeclaration clone() {
		// Only relation, alias and id are copied; everything else keeps its default.
		RelationDeclaration newRelationDeclaration = new RelationDeclaration(relation, relationAlias);
        newRelationDeclaration.id = this.id;
		return newRelationDeclaration;
	}
	
	public void setRelation(String relation) {
		this.relation = relation;
	}
	
	public void setRelationAlias(int index) {
		this.relationAlias = "R" + new Integer(index).toString();
	}
	
	public String getRelation() {
		return this.relation;
	}

	public String getRelationAlias() {
		return this.relationAlias;
	}
	
	// revert encoded predicate names
	public void decodePredicateName() {
		// Every uppercase S, D, L, R or C anywhere in the name is replaced, e.g. "aSbDc" becomes
		// "a/b.c". None of the replacements yields a letter, so the order of these steps does not
		// matter and a second run changes nothing.
		this.relation = this.relation.replace('S', '/');
		this.relation = this.relation.replace('D', '.');
		this.relation = this.relation.replace('L', '[');
		this.relation = this.relation.replace('R', ']');
		this.relation = this.relation.replace('C', ':');
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return this.id;
	}

	/** Returns the string like "<RELATION NAME> <RELATION ALIAS>"
	 * Ex. "EventProperty t1"
	 */
	public String toString() {
		return this.relation + " " + this.relationAlias;
	}

	/** Returns the string like "<DATABASE NAME>.<RELATION NAME> <RELATION ALIAS>"<br>
	 * Ex. "summaryR.EventPropertys t1"
	 * 
	 * @param dbstring database name, or null / empty to omit the qualifier
	 */
	public String toViewString(String dbstring) {
		if (dbstring == null || dbstring.equals(""))
			return this.relation + " " + this.relationAlias;
		else 
			return dbstring + "." + this.relation + " " + this.relationAlias;
	}

	/** Returns the string like "<RELATION NAME> <RELATION ALIAS> (<INDEX>,<XPATH>,<VAR>);"<br>
	 * Ex. "EventProperty t1 (1,null,null);"
	 */
	public String toStringDebugging() {
		return this.relation + " " + this.relationAlias + " (" + this.index + "," + this.xpath + "," + this.var + ");";
	}

	public String toStringConstraintStyle() {
		return this.relationAlias + " in " + this.relation;
	}
		
	// prefix the relation with the current version tag, if set
	public void versionTag() {
		// -1 means unset. Tag 2 on "T" gives "v2_T", which versionUntag() turns back into "T".
		if (this.versionTag > -1) {
			this.relation = "v" + versionTag + "_" + this.relation;
		}
	}
	
	public void versionTag(int version, int minor_version) {
		// Version 2, minor 1 on "T" gives "v2m1_T".
		this.relation = "v" + version + "m" + minor_version + "_" + this.relation;
	}

	public void versionTag(String tag) {
		this.relation = tag + "_" + this.relation;
	}
	
	// remove any version tag
	public void versionUntag() {
		// The relation must be non-empty. Any name starting with 'v' loses everything up to its
		// first underscore, e.g. "v2m1_T" becomes "T".
		if (this.relation.charAt(0) != 'v') {
			// not tagged
			return;
		}
		int index = this.relation.indexOf("_");
		if (index >= 0)
			this.relation = this.relation.substring(index+1);
	}

	/**
	 * Returns null for an untagged name, whereas the instance method leaves the relation
	 * unchanged.
	 */
	public static String versionUntag(String relationName) {
		if (relationName == null)
			return null;
		if (relationName.charAt(0) != 'v') {
			// not tagged
			return null;
		}
		int index = relationName.indexOf("_");
		if (index >= 0)
			relationName = relationName.substring(index+1);
		return relationName;
	}

	/**
	 * Equality uses relation and alias only; id, level and tags are ignored.
	 */
	public boolean equals(RelationDeclaration rd) {
		if (this.relation.equals(rd.relation) && this.relationAlias.equals(rd.relationAlias))
			return true;
		else return false;
	}
	
	/**
	 * Any argument that is not a RelationDeclaration throws ClassCastException.
	 */
	public boolean equals(Object object) {
		return this.equals((RelationDeclaration)object);
	}

	public int hashCode() {
		return (relation == null ? 0 : relation.hashCode()) * 31 + (relationAlias == null ? 0 : relationAlias.hashCode());
	}
}
