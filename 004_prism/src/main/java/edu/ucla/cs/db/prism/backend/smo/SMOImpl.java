package edu.ucla.cs.db.prism.backend.smo;

import edu.ucla.cs.db.prism.backend.ded.DED;
import edu.ucla.cs.db.prism.backend.ded.DEDSet;
import edu.ucla.cs.db.prism.backend.ded.QuantifiedDisjunctive;
import edu.ucla.cs.db.prism.backend.ded.Quantifier;
import edu.ucla.cs.db.prism.backend.icmo.MOImpl;
import edu.ucla.cs.db.prism.backend.schema.Schema;
import edu.ucla.cs.db.prism.backend.schema.Table;
import edu.ucla.cs.db.prism.backend.smo.exception.NoTableInSchemaException;
import edu.ucla.cs.db.prism.backend.smo.exception.noColumnsMatchInfPres;
import edu.ucla.cs.db.prism.backend.smo.exception.noCommonColumnInfPres;
import edu.ucla.cs.db.prism.backend.smo.util.Conjunctive;
import edu.ucla.cs.db.prism.backend.smo.util.Disjunctive;
import edu.ucla.cs.db.prism.backend.smo.util.Predicate;
import edu.ucla.cs.db.prism.backend.smo.util.SMOSequence;
import edu.ucla.cs.db.prism.backend.smo.util.Term;

import java.io.Serializable;
import java.util.Vector;

/**
 * Common part of the twelve schema modification operators: the operator type (the two keywords,
 * e.g. "RENAME TABLE", on which Schema.applySMO dispatches), the source and target versions, and
 * the arguments of all operator kinds (tables, columns, attribute lists, conditions, the function
 * of an added column). Each subclass gives its DEDs, its view and data-migration SQL and its
 * candidate inverses; this class adds the identity DEDs and views for the tables an operator
 * leaves alone.
 */
public abstract class SMOImpl extends MOImpl implements SMOInterface, Serializable {

	private static final long serialVersionUID = 1L;

	private String operatorType;
	/**
	 * Stays -1 until setId gives the operator an id.
	 */
	private int smo_id = -1;
	/**
	 * Empty rather than null, so the INSERT text stores a quoted empty comment instead of NULL.
	 */
	private String comment = "";
	private int sourceMajor, sourceMinor, targetMajor, targetMinor;

	private String tableName, tableName2, tableName3;
	private String columnName, columnName2, columnType;
	private Vector<String> columnNameList, columnTypeList;
	private Vector<String> attributeList2, attributeList3;
	private Disjunctive targetConditions, targetConditions2, targetConditions3;
	private String defaultConstant;
	private String functionName;
	private Vector<String> functionArgs;

	// the back end stores its schemas in MySQL; setTypeofDBMS("DB2") selects the DB2 forms
	protected String typeofDBMS = "MYSQL";
	/**
	 * Off by default, so getInverse returns null unless an inverse is assigned or the subclass
	 * turns this on.
	 */
	private boolean perfectInverse = false;
	/**
	 * True by default; SMOSequence.isComplete fails as soon as one operator has it false.
	 */
	private boolean complete = true;

	public SMOImpl() {
	}

	public SMOImpl(String operatorType) {
		this.operatorType = operatorType;
	}

	public int getSmo_id() {
		return smo_id;
	}

	public void setId(int id) {
		this.smo_id = id;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getOperatorType() {
		return operatorType;
	}

	public void setOperatorType(String operatorType) {
		this.operatorType = operatorType;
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

	public String getTableName3() {
		return tableName3;
	}

	public void setTableName3(String tableName3) {
		this.tableName3 = tableName3;
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public String getColumnName2() {
		return columnName2;
	}

	public void setColumnName2(String columnName2) {
		this.columnName2 = columnName2;
	}

	public String getColumnType() {
		return columnType;
	}

	public void setColumnType(String columnType) {
		this.columnType = columnType;
	}

	public Vector<String> getColumnNameList() {
		return columnNameList;
	}

	public void setColumnNameList(Vector<String> columnNameList) {
		this.columnNameList = columnNameList;
	}

	public Vector<String> getColumnTypeList() {
		return columnTypeList;
	}

	public void setColumnTypeList(Vector<String> columnTypeList) {
		this.columnTypeList = columnTypeList;
	}

	public Vector<String> getAttributeList2() {
		return attributeList2;
	}

	public void setAttributeList2(Vector<String> attributeList2) {
		this.attributeList2 = attributeList2;
	}

	/**
	 * The second attribute list separated by commas, e.g. "eid,title".
	 */
	public String getAttributeList2String() {
		return listString(attributeList2);
	}

	public Vector<String> getAttributeList3() {
		return attributeList3;
	}

	public void setAttributeList3(Vector<String> attributeList3) {
		this.attributeList3 = attributeList3;
	}

	public String getAttributeList3String() {
		return listString(attributeList3);
	}

	/**
	 * Joins with commas and no blanks; null and an empty list both give an empty string, e.g.
	 * [eid, title] gives "eid,title".
	 */
	private static String listString(Vector<String> list) {
		if (list == null)
			return "";
		String str = "";
		for (int i = 0; i < list.size(); i++) {
			if (i > 0)
				str += ",";
			str += list.get(i);
		}
		return str;
	}

	public Disjunctive getTargetConditions() {
		return targetConditions;
	}

	public void setTargetConditions(Disjunctive targetConditions) {
		this.targetConditions = targetConditions;
	}

	public Disjunctive getTargetConditions2() {
		return targetConditions2;
	}

	public void setTargetConditions2(Disjunctive targetConditions2) {
		this.targetConditions2 = targetConditions2;
	}

	public Disjunctive getTargetConditions3() {
		return targetConditions3;
	}

	public void setTargetConditions3(Disjunctive targetConditions3) {
		this.targetConditions3 = targetConditions3;
	}

	public String getDefaultConstant() {
		return defaultConstant;
	}

	public void setDefaultConstant(String defaultConstant) {
		this.defaultConstant = defaultConstant;
	}

	public String getFunctionName() {
		return functionName;
	}

	public void setFunctionName(String functionName) {
		this.functionName = functionName;
	}

	public Vector<String> getFunctionArgs() {
		return functionArgs;
	}

	public void setFunctionArgs(Vector<String> functionArgs) {
		this.functionArgs = functionArgs;
	}

	public void setTypeofDBMS(String typeofDBMS) {
		this.typeofDBMS = typeofDBMS;
	}

	/**
	 * True when the operator can be undone without losing information and without looking at the
	 * schema (its first candidate inverse).
	 */
	public boolean hasPerfectInverse() {
		return perfectInverse;
	}

	public void setHasPerfectInverse(boolean perfectInverse) {
		this.perfectInverse = perfectInverse;
	}

	/**
	 * False when the operator lacks arguments it needs (e.g. an inverse partition without its
	 * conditions).
	 */
	public boolean isComplete() {
		return complete;
	}

	public void setComplete(boolean complete) {
		this.complete = complete;
	}

	/**
	 * No operator is redundant unless its class says so.
	 */
	public boolean isRedundant() {
		return false;
	}

	/**
	 * Operators keep all information unless their class says otherwise.
	 */
	public boolean isInfPreserving() {
		return true;
	}

	/**
	 * The schema is not looked at here; a subclass whose answer depends on the tables overrides
	 * this form.
	 */
	public boolean isInfPreserving(Schema schema) throws NoTableInSchemaException,
			noCommonColumnInfPres, noColumnsMatchInfPres {
		return isInfPreserving();
	}

	/**
	 * The assigned inverse if there is one; otherwise, for an operator with a perfect inverse, its
	 * first candidate inverse; otherwise null.
	 */
	public SMOSequence getInverse() {
		if (assignedInverse != null)
			return assignedInverse;
		if (!hasPerfectInverse())
			return null;
		// A perfect inverse is built without the schema, hence the null schema;
		// getCandidateInverses must then accept null and return a vector, and an empty one gives
		// null.
		Vector<SMOSequence> candidates = getCandidateInverses(null);
		return candidates.isEmpty() ? null : candidates.firstElement();
	}

	/**
	 * The assigned inverse if there is one, else the first candidate inverse on the given schema
	 * (the input schema of this operator).
	 */
	public SMOSequence getBestCandidateInverses(Schema schema) {
		if (assignedInverse != null)
			return assignedInverse;
		Vector<SMOSequence> candidates = getCandidateInverses(schema);
		// An empty sequence instead of null lets callers read its smos directly, as
		// SMOSequence.getCandidateInverseSequence does.
		if (candidates == null || candidates.isEmpty())
			return new SMOSequence();
		return candidates.firstElement();
	}

	/**
	 * The versions and the operator text, e.g. "1:0-1:1 DROP TABLE emp".
	 */
	public String toMetadataString() {
		return "" + sourceMajor + ":" + sourceMinor + "-" + targetMajor + ":" + targetMinor + " "
				+ this.toString();
	}

	/**
	 * The text of an INSERT statement storing this operator into an SMOS-like table; the text
	 * values are quoted with their quotes and backslashes escaped.
	 */
	public String toSQLInsertString(String table, String schemaName, int isInverse) {
		// isInverse goes in as a bare number; the operator text is trimmed so leading or trailing
		// blanks from toString are not stored.
		return "INSERT INTO " + table
				+ "(Source_Major, Source_Minor, Target_Major, Target_Minor, schema_name, SMO_TEXT, SMO_COMMENT, SMO_TYPE, IS_INVERSE) VALUES ("
				+ sourceMajor + ", " + sourceMinor + ", " + targetMajor + ", " + targetMinor + ", "
				+ quote(schemaName) + ", " + quote(this.toString().trim()) + ", " + quote(comment)
				+ ", " + quote(operatorType) + ", " + isInverse + ");";
	}

	private static String quote(String s) {
		if (s == null)
			return "NULL";
		// Null becomes the unquoted NULL keyword. Backslashes are doubled because MySQL reads them
		// as escapes inside string literals, and quotes are doubled, e.g. a'b becomes 'a''b' and
		// a\b becomes 'a\\b'.
		return "'" + s.replace("\\", "\\\\").replace("'", "''") + "'";
	}

	/**
	 * The text without blanks, e.g. "RENAME TABLE" gives "RENAMETABLE" (used in DED names).
	 */
	public static String removeSpaces(String s) {
		// \s matches any whitespace, so tabs and line breaks are removed too.
		return s.replaceAll("\\s", "");
	}

	/**
	 * Two DEDs per table of s that is not excluded: every tuple of the table in the source version
	 * is in the table of the target version (forward, "_dm") and back ("_qr"), column by column.
	 */
	public DEDSet getIdentityDEDs(Schema s, Vector<String> excludeTables) {
		DEDSet ds = new DEDSet(sourceMajor, sourceMinor, targetMajor, targetMinor);
		for (int i = 0; i < s.size(); i++) {
			Table t = s.getTable(i);
			// Names are compared exactly, so an excluded name must match the table name's case.
			if (excludeTables != null && excludeTables.contains(t.getTableName()))
				continue;
			// Relation names are v<major>m<minor>_<table>, e.g. v1m0_emp for table emp in version
			// 1.0.
			String sourceRelation = "v" + sourceMajor + "m" + sourceMinor + "_" + t.getTableName();
			String targetRelation = "v" + targetMajor + "m" + targetMinor + "_" + t.getTableName();
			Vector<String> tables = new Vector<String>();
			tables.add(t.getTableName());
			String dedName = "IDENTITY_" + t.getTableName();
			// The forward DED has the chase flag set; the backward one swaps source and target
			// relations and does not.
			ds.add(identityDED(dedName + "_dm", true, tables, t, sourceRelation, targetRelation));
			ds.add(identityDED(dedName + "_qr", false, tables, t, targetRelation, sourceRelation));
		}
		return ds;
	}

	private DED identityDED(String dedName, boolean chaseFlag, Vector<String> tables, Table t,
			String fromRelation, String toRelation) {
		DED d = new DED(null, dedName, chaseFlag, tables, tables, null);
		d.tableName = t.getTableName();
		// Reads: for all R0 in fromRelation there is some R1 in toRelation equal on every column.
		// A table without columns gives an empty conjunction.
		d.globalQuantifiers.add(new Quantifier("all", "R0", fromRelation));
		QuantifiedDisjunctive tc = new QuantifiedDisjunctive();
		d.thenClauses.add(tc);
		tc.quantifiers.add(new Quantifier("some", "R1", toRelation));
		Conjunctive c = new Conjunctive();
		tc.disjunctive.add(c);
		for (String col : t.getColumns()) {
			Predicate p = new Predicate();
			p.term1 = new Term("R0", col);
			p.term2 = new Term("R1", col);
			p.op = "=";
			c.predicates.add(p);
		}
		return d;
	}

	/**
	 * One view per table of s that is not excluded, carrying the table unchanged into database
	 * dbname.
	 */
	public Vector<String> getIdentitySQLView(Schema s, String dbname, Vector<String> excludeTables) {
		Vector<String> views = new Vector<String>();
		for (int i = 0; i < s.size(); i++) {
			Table t = s.getTable(i);
			if (excludeTables != null && excludeTables.contains(t.getTableName()))
				continue;
			// Only the view name gets the dbname prefix; the SELECT reads the table from the
			// current database, and no names are quoted.
			views.add("CREATE VIEW " + dbname + "." + t.getTableName() + " AS ( SELECT * FROM "
					+ t.getTableName() + " );\n");
		}
		return views;
	}

	public abstract Vector<SMOSequence> getCandidateInverses(Schema inputSchema);

	public abstract DEDSet getDEDs(Schema inputSchema);

	public abstract Vector<String> getModifiedInputSchemaParts();

	public abstract Vector<String> getModifiedExistingTables(Schema queryFootprintTargetSchema);

	public abstract Vector<String> getIdentitySQLViews(Schema inputSchema, String dbname);

	public abstract String getSQLView(Schema schema, String inputDBname, String outputDBName);

	public abstract DEDSet getAllDEDs(Schema inputSchema);
}
