/*
 * Represents the schema modification operator that renames table getTableName to getTableName2
 * while leaving its columns unchanged. From it, the class derives a printable form, the affected
 * schema parts, a one-step inverse and forward and backward DEDs between the versioned old and new
 * relations. It also builds a view exposing the new name over the stored table and the RENAME
 * TABLE DDL. getAllDEDs combines the rename DEDs with identity DEDs for the other tables, and
 * getDEDs builds the forward DED before the backward one, both read from the same unchanged
 * schema.
 */
package edu.ucla.cs.db.prism.backend.smo;

import edu.ucla.cs.db.prism.backend.ded.DED;
import edu.ucla.cs.db.prism.backend.ded.DEDSet;
import edu.ucla.cs.db.prism.backend.ded.QuantifiedDisjunctive;
import edu.ucla.cs.db.prism.backend.ded.Quantifier;
import edu.ucla.cs.db.prism.backend.schema.Schema;
import edu.ucla.cs.db.prism.backend.schema.Table;
import edu.ucla.cs.db.prism.backend.smo.util.Conjunctive;
import edu.ucla.cs.db.prism.backend.smo.util.Predicate;
import edu.ucla.cs.db.prism.backend.smo.util.SMOFactory;
import edu.ucla.cs.db.prism.backend.smo.util.SMOSequence;
import edu.ucla.cs.db.prism.backend.smo.util.SMOTypeUnknownException;
import edu.ucla.cs.db.prism.backend.smo.util.Term;

import java.util.Iterator;
import java.util.Vector;

/*
SMO renaming a table X into Y
*/
public class RenameTableSMO extends SMOImpl
{

	private static final long serialVersionUID = 1L;

	/**
	 * Renaming back restores the same table, hence the perfect inverse that getCandidateInverses
	 * returns.
	 */
	public RenameTableSMO()
	{
		super("RENAME TABLE");
		setHasPerfectInverse(true);
	}

	@Override
	public String toString()
	{

		// Produces for example "RENAME TABLE X INTO Y" followed by a newline.
		String str = "";
		str += this.getOperatorType() + " ";
		str += this.getTableName() + " INTO " + this.getTableName2();
		str += "\n";
		return str;
	}

	@Override
	public Vector<String> getModifiedInputSchemaParts()
	{
		Vector<String> schemaParts = new Vector<String>();
		// Reported as the old table name only, since no column changes.
		schemaParts.add(this.getTableName());
		return schemaParts;
	}

	@Override
	public Vector<String> getModifiedExistingTables(Schema queryFootprintTargetSchema)
	{
		Vector<String> modifiedExistingTables = new Vector<String>();
		modifiedExistingTables.add(this.getTableName());
		return modifiedExistingTables;
	}

	/**
	 * Returns one sequence with a single RENAME TABLE from getTableName2 back to getTableName,
	 * with its versions swapped: an SMO from 3.0 to 4.0 yields one from 4.0 to 3.0.
	 */
	public Vector<SMOSequence> getCandidateInverses(Schema inputSchema)
	{
		Vector<SMOSequence> inverses = new Vector<SMOSequence>();
		SMOSequence sequence = new SMOSequence();

		SMOImpl newSMO = null;
		try
		{
			newSMO = SMOFactory.createSMO("RENAME TABLE");
		}
		catch (SMOTypeUnknownException e)
		{
			e.printStackTrace();
		}
		newSMO.setTableName(this.getTableName2());
		newSMO.setTableName2(this.getTableName());

		sequence.sourceVersion = this.getTargetMajor();
		sequence.targetVersion = this.getSourceMajor();
		newSMO.setSourceMajor(this.getTargetMajor());
		newSMO.setSourceMinor(this.getTargetMinor());
		newSMO.setTargetMajor(this.getSourceMajor());
		newSMO.setTargetMinor(this.getSourceMinor());
		sequence.add(newSMO);
		inverses.add(sequence);

		return inverses;
	}

	@Override
	public DEDSet getAllDEDs(Schema inputSchema)
	{
		Vector<String> excludeList = new Vector<String>();
		// Both the old and new names are excluded from the identity DEDs, as the rename DEDs
		// relate the two to each other.
		excludeList.add(this.getTableName());
		excludeList.add(this.getTableName2());
		DEDSet ds = getDEDs(inputSchema.clone());
		ds.addAll(getIdentityDEDs(inputSchema, excludeList));
		return ds;
	}

	@Override
	public Vector<String> getIdentitySQLViews(Schema inputSchema, String dbname)
	{
		Vector<String> excludeList = new Vector<String>();
		excludeList.add(this.getTableName());
		excludeList.add(this.getTableName2());
		return getIdentitySQLView(inputSchema, dbname, excludeList);
	}

	/**
	 * The DED pair uses the old name as source table and the new name as target, swapped for the
	 * backward DED. Both DEDs carry a base name built from the operator type and old table name,
	 * plus _dm or _qr.
	 */
	public DEDSet getDEDs(Schema inputSchema)
	{
		DEDSet ds = new DEDSet(this.getSourceMajor(), this.getSourceMinor(), this.getTargetMajor(),
				this.getTargetMinor());

		String dedId = null;
		String dedName = removeSpaces(this.getOperatorType()) + "_" + this.getTableName();

		Vector<String> sourceTables = new Vector<String>();
		sourceTables.add(this.getTableName());

		Vector<String> targetTables = new Vector<String>();
		targetTables.add(this.getTableName2());

		forwardDED(inputSchema, ds, dedId, dedName, true, sourceTables, targetTables);
		backwardDED(inputSchema, ds, dedId, dedName, false, targetTables, sourceTables);

		return ds;
	}

	private void backwardDED(Schema inputSchema, DEDSet ds, String dedId, String dedName,
			boolean chaseFlag, Vector<String> sourceTables, Vector<String> targetTables)
	{
		String qrDedName = dedName + "_qr";

		DED ded = new DED(dedId, qrDedName, chaseFlag, sourceTables, targetTables, null);
		// tableName records the old table name on both DEDs.
		ded.tableName = this.getTableName();
		ded.sourceRelations = sourceTables;
		ded.targetRelations = targetTables;

		// Backward direction: for all R0 in the new-name relation at the target version, for
		// example v4m0_Y, some R1 exists in the old-name relation at the source version, for
		// example v3m0_X.
		Quantifier quantifier = new Quantifier("all", "R0", "v" + this.getTargetMajor() + "m"
				+ this.getTargetMinor() + "_" + this.getTableName2());
		ded.globalQuantifiers.quantifiers.add(quantifier);

		QuantifiedDisjunctive thenClause = new QuantifiedDisjunctive();
		ded.thenClauses.add(thenClause);

		quantifier = new Quantifier("some", "R1", "v" + this.getSourceMajor() + "m"
				+ this.getSourceMinor() + "_" + this.getTableName());
		thenClause.quantifiers.add(quantifier);

		// equality predicates
		Conjunctive conjunctive = new Conjunctive();
		thenClause.disjunctive.add(conjunctive);
		conjunctive.predicates = new Vector<Predicate>();

		Iterator<String> inColumns;
		Iterator<String> outColumns;

		// Both column lists come from the old-name table in the unchanged input schema, so each
		// predicate equates a column of R0 with the same-named column of R1.
		Table inTable = inputSchema.getTable(this.getTableName());

		Table outputTable = inputSchema.getTable(this.getTableName());

		inColumns = inTable.getColumns().iterator();
		outColumns = outputTable.getColumns().iterator();

		// For columns a,b this states R0.a=R1.a and R0.b=R1.b.
		while (inColumns.hasNext())
		{
			Predicate predicate = new Predicate();
			conjunctive.predicates.add(predicate);
			predicate.term1 = new Term("R0", inColumns.next());
			predicate.term2 = new Term("R1", outColumns.next());
			predicate.op = "=";
		}

		ds.add(ded);
	}

	private void forwardDED(Schema inputSchema, DEDSet ds, String dedId, String dedName,
			boolean chaseFlag, Vector<String> sourceTables, Vector<String> targetTables)
	{
		DED ded = new DED(dedId, dedName + "_dm", chaseFlag, sourceTables, targetTables, null);
		ded.tableName = this.getTableName();
		ded.sourceRelations = sourceTables;
		ded.targetRelations = targetTables;

		// Forward direction: every tuple of the old relation must appear with equal values in the
		// new one.
		Quantifier quantifier = new Quantifier("all", "R0", "v" + this.getSourceMajor() + "m"
				+ this.getSourceMinor() + "_" + this.getTableName());
		ded.globalQuantifiers.quantifiers.add(quantifier);

		QuantifiedDisjunctive thenClause = new QuantifiedDisjunctive();
		ded.thenClauses.add(thenClause);

		quantifier = new Quantifier("some", "R1", "v" + this.getTargetMajor() + "m"
				+ this.getTargetMinor() + "_" + this.getTableName2());
		thenClause.quantifiers.add(quantifier);

		// equality predicates
		Conjunctive conjunctive = new Conjunctive();
		thenClause.disjunctive.add(conjunctive);
		conjunctive.predicates = new Vector<Predicate>();

		Iterator<String> inColumns;
		Iterator<String> outColumns;

		Table inTable = inputSchema.getTable(this.getTableName());
		Table outputTable = inputSchema.getTable(this.getTableName());
		// A missing table is reported along with the whole schema before the column lookup.
		if (inTable == null)
			System.err.println(
					"Looking for table: " + this.getTableName() + " into schema: " + inputSchema.toStringWithMetadata());

		inColumns = inTable.getColumns().iterator();
		outColumns = outputTable.getColumns().iterator();

		while (inColumns.hasNext())
		{
			Predicate predicate = new Predicate();
			conjunctive.predicates.add(predicate);
			predicate.term1 = new Term("R0", inColumns.next());
			predicate.term2 = new Term("R1", outColumns.next());
			predicate.op = "=";
		}

		ds.add(ded);
	}

	/**
	 * Creates the new-name view over the old stored table, selecting all columns.
	 */
	@Override
	public String getSQLView(Schema schema, String inputDBname, String outputDBName)
	{
		String sql = "";
		String sourceTabName1 = this.getTableName();
		String targetTabName1 = this.getTableName();

		String sourceTabName2 = this.getTableName2();
		String targetTabName2 = this.getTableName2();

		// Minor versions above zero become name suffixes. Old table X at source minor 0 and new
		// table Y at target minor 2 give CREATE VIEW out.Y_2 AS ( SELECT t.*  FROM in.X t );.
		if (this.getSourceMinor() > 0)
		{
			sourceTabName1 += "_" + this.getSourceMinor();
			sourceTabName2 += "_" + this.getSourceMinor();
		}

		if (this.getTargetMinor() > 0)
		{
			targetTabName1 += "_" + this.getTargetMinor();
			targetTabName2 += "_" + this.getTargetMinor();
		}

		sql += "CREATE VIEW " + outputDBName + "." + targetTabName2 + " AS ";
		sql += "( SELECT t.* ";

		sql += " FROM ";
		sql += inputDBname + "." + sourceTabName1 + " t";
		sql += " );\n";
		return sql;
	}

	@Override
	public String getSQLDDL(Schema schema, String outputDBname)
	{

		String sqlddl = "";
		// Emitted the same way for every DBMS, with both names qualified by the one output
		// database.
		sqlddl += "RENAME TABLE " + outputDBname + "." + this.getTableName() + " TO " + outputDBname
				+ "." + this.getTableName2() + ";\n";
		return sqlddl;
	}

}
