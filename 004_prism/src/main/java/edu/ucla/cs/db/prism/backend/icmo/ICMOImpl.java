package edu.ucla.cs.db.prism.backend.icmo;

import edu.ucla.cs.db.prism.backend.ded.DED;
import edu.ucla.cs.db.prism.backend.ded.DEDSet;
import edu.ucla.cs.db.prism.backend.ded.QuantifiedDisjunctive;
import edu.ucla.cs.db.prism.backend.ded.Quantifier;
import edu.ucla.cs.db.prism.backend.exception.SchemaErrorException;
import edu.ucla.cs.db.prism.backend.schema.Schema;
import edu.ucla.cs.db.prism.backend.schema.Table;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.ComplexValueCosntraintNotImplementedException;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.ICSchema;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.exceptions.ExpressionParsignErrorException;
import edu.ucla.cs.db.prism.backend.smo.util.Conjunctive;
import edu.ucla.cs.db.prism.backend.smo.util.Predicate;
import edu.ucla.cs.db.prism.backend.smo.util.Term;

import java.util.Vector;

/**
 * Common part of the integrity-constraint modification operators (ADD/DROP PRIMARY KEY, FOREIGN
 * KEY, VALUE CONSTRAINT): the constraint id, the table(s) it is on, the versions and the comment.
 * By default an ICMO moves no data: its DEDs carry every table unchanged to the target version
 * and it has no data-migration SQL; subclasses that move data override getAllDEDs.
 */
public abstract class ICMOImpl extends MOImpl {

	public String id;
	protected String tableName;
	protected String tableName2;
	/** the type given at construction, e.g. "ADD PRIMARY KEY" */
	protected String icmoType;
	/**
	 * Private, so subclasses reach the versions through the getters, as the inverses do when they
	 * swap them.
	 */
	private int sourceMajor, sourceMinor, targetMajor, targetMinor;
	/**
	 * Starts empty, not null.
	 */
	private String comment = "";

	public ICMOImpl() {
	}

	public ICMOImpl(String type) {
		this.icmoType = type;
	}

	public ICMOImpl(String id, int sourceMajor, int sourceMinor, int targetMajor, int targetMinor) {
		this.id = id;
		this.sourceMajor = sourceMajor;
		this.sourceMinor = sourceMinor;
		this.targetMajor = targetMajor;
		this.targetMinor = targetMinor;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getTableName2() {
		return tableName2;
	}

	public void setTableName2(String tableName2) {
		this.tableName2 = tableName2;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Numeric ids are kept as their decimal text.
	 */
	public void setId(int id) {
		this.id = String.valueOf(id);
	}

	public int getSourceMajor() {
		return sourceMajor;
	}

	public void setSourceMajor(int sourceMajor) {
		this.sourceMajor = sourceMajor;
	}

	public int getSourceMinor() {
		return sourceMinor;
	}

	public void setSourceMinor(int sourceMinor) {
		this.sourceMinor = sourceMinor;
	}

	public int getTargetMajor() {
		return targetMajor;
	}

	public void setTargetMajor(int targetMajor) {
		this.targetMajor = targetMajor;
	}

	public int getTargetMinor() {
		return targetMinor;
	}

	public void setTargetMinor(int targetMinor) {
		this.targetMinor = targetMinor;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	/**
	 * Identity DEDs (one _dm and one _qr per table) from the source to the target version for
	 * every table of s not in excludeTables.
	 */
	public DEDSet getIdentityDEDs(ICSchema s, Vector<String> excludeTables) {
		DEDSet ds = new DEDSet(sourceMajor, sourceMinor, targetMajor, targetMinor);
		for (int i = 0; i < s.size(); i++) {
			Table t = s.getTable(i);
			// A null excludeTables keeps every table; names are matched exactly.
			if (excludeTables != null && excludeTables.contains(t.getTableName()))
				continue;
			// Relation names are v<major>m<minor>_<table>, e.g. v1m0_emp for table emp at version
			// 1.0.
			String sourceRelation = "v" + sourceMajor + "m" + sourceMinor + "_" + t.getTableName();
			String targetRelation = "v" + targetMajor + "m" + targetMinor + "_" + t.getTableName();
			Vector<String> tables = new Vector<String>();
			tables.add(t.getTableName());
			String dedName = "IDENTITY_" + t.getTableName();
			// Each table gets two DEDs: _dm, forward, from the source copy to the target copy, and
			// _qr, backward, from target to source, so each version can be chased from the other.
			ds.add(identityDED(dedName + "_dm", true, tables, t, sourceRelation, targetRelation));
			ds.add(identityDED(dedName + "_qr", false, tables, t, targetRelation, sourceRelation));
		}
		return ds;
	}

	private DED identityDED(String dedName, boolean chaseFlag, Vector<String> tables, Table t,
			String fromRelation, String toRelation) {
		// The same vector serves as source and target relations, since the table keeps its name
		// across versions; the id stays null.
		DED d = new DED(null, dedName, chaseFlag, tables, tables, null);
		d.tableName = t.getTableName();
		d.globalQuantifiers.add(new Quantifier("all", "R0", fromRelation));
		QuantifiedDisjunctive tc = new QuantifiedDisjunctive();
		d.thenClauses.add(tc);
		tc.quantifiers.add(new Quantifier("some", "R1", toRelation));
		Conjunctive c = new Conjunctive();
		tc.disjunctive.add(c);
		// One equality per column makes R1 equal to R0 on every column; a table without columns
		// gives a then-clause with an empty conjunction.
		for (String col : t.getColumns())
			c.predicates.add(new Predicate(new Term("R0", col), "=", new Term("R1", col)));
		return d;
	}

	/**
	 * The identity DEDs of every table: changing a constraint leaves the data where it is.
	 */
	public DEDSet getAllDEDs(Schema schema) throws ExpressionParsignErrorException,
			ComplexValueCosntraintNotImplementedException, SchemaErrorException {
		if (!(schema instanceof ICSchema))
			throw new SchemaErrorException("You are trying to apply an ICMO on a Schema object, use an ICSchema object instead");
		// Null excludes no table.
		return getIdentityDEDs((ICSchema) schema, null);
	}

	/**
	 * No data migration: the constraint change is kept in the schema only.
	 */
	public String getSQLDDL(Schema s, String idao) {
		// An empty string means there is no statement to run.
		return "";
	}

	public boolean isComplete() {
		return true;
	}

	public boolean isRedundant() {
		return false;
	}

	public String toMetadataString() {
		// E.g. "1:0-2:0 ALTER TABLE emp DROP PRIMARY KEY ..." for a step from 1.0 to 2.0.
		return "" + sourceMajor + ":" + sourceMinor + "-" + targetMajor + ":" + targetMinor + " "
				+ this.toString();
	}
}
