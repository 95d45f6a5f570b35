package edu.ucla.cs.db.prism.backend.smo;

import edu.ucla.cs.db.prism.backend.ded.DED;
import edu.ucla.cs.db.prism.backend.ded.DEDSet;
import edu.ucla.cs.db.prism.backend.ded.QuantifiedDisjunctive;
import edu.ucla.cs.db.prism.backend.ded.Quantifier;
import edu.ucla.cs.db.prism.backend.schema.Schema;
import edu.ucla.cs.db.prism.backend.schema.Table;
import edu.ucla.cs.db.prism.backend.smo.util.Conjunctive;
import edu.ucla.cs.db.prism.backend.smo.util.Disjunctive;
import edu.ucla.cs.db.prism.backend.smo.util.Predicate;
import edu.ucla.cs.db.prism.backend.smo.util.SMOFactory;
import edu.ucla.cs.db.prism.backend.smo.util.SMOSequence;
import edu.ucla.cs.db.prism.backend.smo.util.SMOTypeUnknownException;
import edu.ucla.cs.db.prism.backend.smo.util.Term;

import java.util.Vector;

/*
 *  This SMO joins TABLE and TABLE2 into TABLE3 on the WHERE conditions.
 *  For example:
 *
 *     JOIN TABLE R, S INTO T WHERE R.a = S.a
 *
 *  T gets the columns of R followed by the columns of S that R does not have; a
 *  column present in both inputs must be a join column (R.c = S.c). T holds one
 *  row for each pair of rows of R and S that meets the conditions, so rows of
 *  either input without a partner are lost: the inverse DECOMPOSE gives the
 *  inputs back only when every row has one.
 */
public class JoinTableSMO extends SMOImpl {

	private static final long serialVersionUID = 1L;

	public JoinTableSMO() {
		super("JOIN TABLE");
		// Rows without a join partner are dropped, so the DECOMPOSE inverse is not perfect.
		setHasPerfectInverse(false);
	}

	@Override
	public String toString() {
		String str = getOperatorType() + " ";
		// The two inputs are listed first and the output after INTO, e.g. "JOIN TABLE R, S INTO T
		// WHERE ...".
		str += getTableName() + ", " + getTableName2() + " INTO " + getTableName3();
		if (getTargetConditions() != null)
			str += " WHERE " + getTargetConditions().toString();
		str += "\n";
		return str;
	}

	/**
	 * Rows of an input without a join partner are lost, whatever the schema.
	 */
	@Override
	public boolean isInfPreserving() {
		return false;
	}

	@Override
	public boolean isInfPreserving(Schema curSchema) {
		return false;
	}

	/**
	 * True if the conditions equate the column of that name in the two inputs (e.g.
	 * R.c = S.c for column c).
	 */
	public boolean joinOnColumn(String column) {
		if (getTargetConditions() == null)
			return false;
		for (Predicate p : getTargetConditions().getAllPredicates()) {
			// Only "=" between two terms with the same column name counts. The table names of the
			// terms are not checked.
			if (p.term1 != null && p.term2 != null && "=".equals(p.op)
					&& column.equals(p.term1.columnName) && column.equals(p.term2.columnName))
				return true;
		}
		return false;
	}

	@Override
	public Vector<String> getModifiedInputSchemaParts() {
		Vector<String> schemaParts = new Vector<String>();
		schemaParts.add(getTableName());
		schemaParts.add(getTableName2());
		return schemaParts;
	}

	@Override
	public Vector<String> getModifiedExistingTables(Schema queryFootprintTargetSchema) {
		Vector<String> modifiedExistingTables = new Vector<String>();
		modifiedExistingTables.add(getTableName());
		modifiedExistingTables.add(getTableName2());
		return modifiedExistingTables;
	}

	/**
	 * The inverse is DECOMPOSE TABLE of the joined table into the two inputs with their columns,
	 * taken from the input schema; without that schema (or the input tables in it) the
	 * decomposition has no column lists and is marked incomplete.
	 */
	public Vector<SMOSequence> getCandidateInverses(Schema inputSchema) {

		// An assigned inverse replaces the computed DECOMPOSE.
		if (assignedInverse != null) {
			Vector<SMOSequence> ret = new Vector<SMOSequence>();
			ret.add(assignedInverse);
			return ret;
		}

		Vector<SMOSequence> v = new Vector<SMOSequence>();
		SMOSequence s = new SMOSequence();
		SMOImpl si = null;

		try {
			si = SMOFactory.createSMO("DECOMPOSE TABLE");
		} catch (SMOTypeUnknownException e) {
			e.printStackTrace();
		}

		// The roles swap: the joined table is the DECOMPOSE input, and the two join inputs are its
		// outputs.
		si.setTableName(getTableName3());
		si.setTableName2(getTableName());
		si.setTableName3(getTableName2());

		Table t1 = inputSchema == null ? null : inputSchema.getTable(getTableName());
		Table t2 = inputSchema == null ? null : inputSchema.getTable(getTableName2());
		if (t1 != null && t2 != null) {
			// The column vectors are copied, so later changes to the schema's tables do not alter
			// the inverse.
			si.setAttributeList2(new Vector<String>(t1.getColumns()));
			si.setAttributeList3(new Vector<String>(t2.getColumns()));
		} else {
			si.setAttributeList2(new Vector<String>());
			si.setAttributeList3(new Vector<String>());
			si.setComplete(false);
		}

		// The inverse runs from the joined version back, so source and target versions swap.
		s.sourceVersion = getTargetMajor();
		s.targetVersion = getSourceMajor();
		si.setSourceMajor(getTargetMajor());
		si.setSourceMinor(getTargetMinor());
		si.setTargetMajor(getSourceMajor());
		si.setTargetMinor(getSourceMinor());
		s.add(si);

		v.add(s);
		return v;
	}

	@Override
	public DEDSet getAllDEDs(Schema inputSchema) {

		// The three tables are related by the DEDs of getDEDs; every other table maps to itself.
		Vector<String> excludeList = new Vector<String>();
		excludeList.add(getTableName());
		excludeList.add(getTableName2());
		excludeList.add(getTableName3());

		DEDSet ds = getDEDs(inputSchema.clone());
		ds.addAll(getIdentityDEDs(inputSchema, excludeList));
		return ds;
	}

	@Override
	public Vector<String> getIdentitySQLViews(Schema inputSchema, String dbname) {
		Vector<String> excludeList = new Vector<String>();
		excludeList.add(getTableName());
		excludeList.add(getTableName2());
		excludeList.add(getTableName3());
		return getIdentitySQLView(inputSchema, dbname, excludeList);
	}

	/*
	 * Forward (data migration): for all R0 of the first input and R1 of the second that meet the
	 * join conditions, some R2 of the joined table carries the columns of both.
	 * Reverse (query rewriting): for all R0 of the joined table, some R1 of the first input and
	 * some R2 of the second carry its columns.
	 */
	public DEDSet getDEDs(Schema inputSchema) {

		DEDSet ds = new DEDSet(getSourceMajor(), getSourceMinor(), getTargetMajor(), getTargetMinor());

		String dedName = removeSpaces(getOperatorType()) + "_" + getTableName3();
		String source1 = "v" + getSourceMajor() + "m" + getSourceMinor() + "_" + getTableName();
		String source2 = "v" + getSourceMajor() + "m" + getSourceMinor() + "_" + getTableName2();
		String target = "v" + getTargetMajor() + "m" + getTargetMinor() + "_" + getTableName3();

		Vector<String> sourceTables = new Vector<String>();
		sourceTables.add(getTableName());
		sourceTables.add(getTableName2());
		Vector<String> targetTables = new Vector<String>();
		targetTables.add(getTableName3());

		Table t1 = inputSchema.getTable(getTableName());
		Table t2 = inputSchema.getTable(getTableName2());
		// If an input is missing from the schema, its columns contribute no predicates.
		Vector<String> cols1 = t1 == null ? new Vector<String>() : t1.getColumns();
		Vector<String> cols2 = t2 == null ? new Vector<String>() : t2.getColumns();

		// forward mapping
		DED d = new DED(null, dedName + "_dm", true, sourceTables, targetTables, null);
		d.tableName = getTableName3();
		d.globalQuantifiers.add(new Quantifier("all", "R0", source1));
		d.globalQuantifiers.add(new Quantifier("all", "R1", source2));
		if (getTargetConditions() != null)
			d.ifClause.disjunctive = renameTerms(getTargetConditions(), "R0", "R1");
		QuantifiedDisjunctive tc1 = new QuantifiedDisjunctive();
		d.thenClauses.add(tc1);
		tc1.quantifiers.add(new Quantifier("some", "R2", target));
		Conjunctive c1 = new Conjunctive();
		tc1.disjunctive.add(c1);
		for (String col : cols1)
			c1.predicates.add(new Predicate("R0", col, "=", "R2", col));
		// A column both inputs have is taken from R0 only, matching the column order of
		// joinedColumns.
		for (String col : cols2)
			if (!cols1.contains(col))
				c1.predicates.add(new Predicate("R1", col, "=", "R2", col));
		ds.add(d);

		// reverse mapping
		d = new DED(null, dedName + "_qr", false, targetTables, sourceTables, null);
		d.tableName = getTableName3();
		d.globalQuantifiers.add(new Quantifier("all", "R0", target));
		tc1 = new QuantifiedDisjunctive();
		d.thenClauses.add(tc1);
		tc1.quantifiers.add(new Quantifier("some", "R1", source1));
		tc1.quantifiers.add(new Quantifier("some", "R2", source2));
		c1 = new Conjunctive();
		tc1.disjunctive.add(c1);
		for (String col : cols1)
			c1.predicates.add(new Predicate("R0", col, "=", "R1", col));
		// Unlike the forward mapping, every column of the second input is equated, shared ones
		// included. A shared column then ties R0, R1 and R2 together.
		for (String col : cols2)
			c1.predicates.add(new Predicate("R0", col, "=", "R2", col));
		ds.add(d);

		return ds;
	}

	/**
	 * A copy of the conditions with the terms on the first input renamed to alias1 and those on
	 * the second input to alias2.
	 */
	private Disjunctive renameTerms(Disjunctive conditions, String alias1, String alias2) {
		Disjunctive dis = new Disjunctive();
		for (Conjunctive c : conditions.conjunctives) {
			Conjunctive conj = new Conjunctive();
			for (Predicate p : c.predicates) {
				Predicate np = new Predicate();
				np.op = p.op;
				np.term1 = renameTerm(p.term1, alias1, alias2);
				np.term2 = renameTerm(p.term2, alias1, alias2);
				conj.predicates.add(np);
			}
			dis.add(conj);
		}
		return dis;
	}

	private Term renameTerm(Term t, String alias1, String alias2) {
		if (t == null)
			return null;
		Term n = new Term(t);
		// A term naming neither input keeps its table name.
		if (getTableName().equals(t.tableName))
			n.tableName = alias1;
		else if (getTableName2().equals(t.tableName))
			n.tableName = alias2;
		return n;
	}

	/**
	 * The conditions over the aliases t1 (first input) and t2 (second input), constants quoted,
	 * e.g. "t1.eid=t2.eid"; "1=1" without conditions.
	 */
	private String sqlConditions() {
		// Without conditions the view and the INSERT produce the cross product of the inputs.
		if (getTargetConditions() == null || getTargetConditions().conjunctives.isEmpty())
			return "1=1";
		String sql = "";
		Vector<Conjunctive> conjunctives = getTargetConditions().conjunctives;
		for (int i = 0; i < conjunctives.size(); i++) {
			if (i > 0)
				sql += " OR ";
			// Each conjunctive is parenthesized when there are several, e.g. "(t1.a=t2.a AND
			// t1.b='3') OR (t1.c=t2.c)".
			if (conjunctives.size() > 1)
				sql += "(";
			Vector<Predicate> predicates = conjunctives.get(i).predicates;
			for (int j = 0; j < predicates.size(); j++) {
				if (j > 0)
					sql += " AND ";
				Predicate p = predicates.get(j);
				sql += sqlTerm(p.term1) + p.op + sqlTerm(p.term2);
			}
			if (conjunctives.size() > 1)
				sql += ")";
		}
		return sql;
	}

	private String sqlTerm(Term t) {
		if (t == null)
			return "null";
		if (t.isConstantTerm())
			return "'" + escapeLiteral(t.constant.replaceAll("^\"|\"$", "")) + "'";
		if (getTableName().equals(t.tableName))
			return "t1." + t.columnName;
		if (getTableName2().equals(t.tableName))
			return "t2." + t.columnName;
		return t.toString();
	}

	/**
	 * Backslashes and single quotes doubled, as in PartitionTableSMO.
	 */
	private static String escapeLiteral(String value) {
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	/**
	 * The columns of the joined table: those of the first input, then those of the second that
	 * the first does not have; each entry is {column, alias, type}.
	 */
	private Vector<String[]> joinedColumns(Schema schema) {
		Vector<String[]> cols = new Vector<String[]>();
		Table t1 = schema == null ? null : schema.getTable(getTableName());
		Table t2 = schema == null ? null : schema.getTable(getTableName2());
		if (t1 == null || t2 == null)
			return cols;
		for (String c : t1.getColumns())
			cols.add(new String[] { c, "t1", t1.getColType(c) });
		for (String c : t2.getColumns())
			if (!t1.hasColumn(c))
				cols.add(new String[] { c, "t2", t2.getColType(c) });
		return cols;
	}

	@Override
	public String getSQLView(Schema schema, String inputDBname, String outputDBName) {
		String sourceTabName1 = getTableName(), sourceTabName2 = getTableName2(),
				targetTabName3 = getTableName3();

		// Minor version 0 leaves the table name bare; higher minors add a suffix, so T at minor 2
		// becomes T_2.
		if (getSourceMinor() > 0) {
			// Both inputs belong to the source version, so they get the same minor suffix.
			sourceTabName1 += "_" + getSourceMinor();
			sourceTabName2 += "_" + getSourceMinor();
		}
		if (getTargetMinor() > 0) {
			targetTabName3 += "_" + getTargetMinor();
		}

		Vector<String[]> cols = joinedColumns(schema);
		String collist = "", selectlist = "";
		for (int i = 0; i < cols.size(); i++) {
			if (i > 0) {
				collist += ",";
				selectlist += ",";
			}
			collist += cols.get(i)[0];
			selectlist += cols.get(i)[1] + "." + cols.get(i)[0];
		}
		// Without both input tables there is no column list, and the view selects every column of
		// both inputs. A name the inputs share then appears twice.
		if (cols.isEmpty())
			selectlist = "*";

		String sql = "CREATE VIEW " + outputDBName + "." + targetTabName3
				+ (cols.isEmpty() ? "" : "(" + collist + ")") + " AS ";
		sql += "( SELECT " + selectlist + " FROM " + inputDBname + "." + sourceTabName1 + " t1, "
				+ inputDBname + "." + sourceTabName2 + " t2 WHERE " + sqlConditions() + " );\n";
		return sql;
	}

	@Override
	public String getSQLDDL(Schema schema, String outputDBname) {
		String sqlddl = "";

		Vector<String[]> cols = joinedColumns(schema);
		String colAndType = "", selectlist = "";
		for (int i = 0; i < cols.size(); i++) {
			if (i > 0) {
				colAndType += ",";
				selectlist += ",";
			}
			// a column of unknown type is created as varchar(255), the default column type of
			// the SMO store
			colAndType += cols.get(i)[0] + " "
					+ (cols.get(i)[2] == null ? "varchar(255)" : cols.get(i)[2]);
			selectlist += cols.get(i)[1] + "." + cols.get(i)[0];
		}

		// When the joined table takes the name of an input, it is built under a temporary name
		// and renamed once both inputs are dropped.
		boolean reusesInput = getTableName3().equalsIgnoreCase(getTableName())
				|| getTableName3().equalsIgnoreCase(getTableName2());
		// The final name would clash with the input table that still exists while the INSERT runs.
		String newTable = reusesInput ? getTableName3() + "_tmp" : getTableName3();

		sqlddl += "CREATE TABLE " + outputDBname + "." + newTable + " (" + colAndType + ");\n";
		// The inputs are read from outputDBname, so they must already exist there under their bare
		// names.
		sqlddl += "INSERT INTO " + outputDBname + "." + newTable + " (SELECT " + selectlist
				+ " FROM " + outputDBname + "." + getTableName() + " t1, " + outputDBname + "."
				+ getTableName2() + " t2 WHERE " + sqlConditions() + ");\n";
		// The inputs are dropped only after the INSERT, since the INSERT reads them.
		sqlddl += "DROP TABLE " + outputDBname + "." + getTableName() + ";\n";
		sqlddl += "DROP TABLE " + outputDBname + "." + getTableName2() + ";\n";
		if (reusesInput)
			sqlddl += "RENAME TABLE " + outputDBname + "." + newTable + " TO " + outputDBname
					+ "." + getTableName3() + ";\n";
		return sqlddl;
	}
}
