/*
 * Represents the schema modification operator that renames column getColumnName of a table to
 * getColumnName2. From it, the class derives a printable form, the affected schema parts and a
 * one-step inverse. It also builds forward and backward DEDs linking source-version tuples to
 * target-version tuples, a SQL view exposing the new version over the old data, and DDL that
 * migrates a stored table. getAllDEDs hands getDEDs a clone of the schema because backwardDed
 * applies the rename to the schema it receives. forwardDed must therefore run first, while the
 * schema still holds the old column name.
 */
package edu.ucla.cs.db.prism.backend.smo;

import edu.ucla.cs.db.prism.backend.ded.DED;
import edu.ucla.cs.db.prism.backend.ded.DEDSet;
import edu.ucla.cs.db.prism.backend.ded.QuantifiedDisjunctive;
import edu.ucla.cs.db.prism.backend.ded.Quantifier;
import edu.ucla.cs.db.prism.backend.schema.Schema;
import edu.ucla.cs.db.prism.backend.schema.Table;
import edu.ucla.cs.db.prism.backend.schema.exception.IllegalSMOException;
import edu.ucla.cs.db.prism.backend.smo.util.Conjunctive;
import edu.ucla.cs.db.prism.backend.smo.util.Predicate;
import edu.ucla.cs.db.prism.backend.smo.util.SMOFactory;
import edu.ucla.cs.db.prism.backend.smo.util.SMOSequence;
import edu.ucla.cs.db.prism.backend.smo.util.SMOTypeUnknownException;
import edu.ucla.cs.db.prism.backend.smo.util.Term;

import java.util.Iterator;
import java.util.Vector;

/*
SMO renaming a column from one name to another
*/
public class RenameColumnSMO extends SMOImpl
{

	private static final long serialVersionUID = 1L;

	/**
	 * Flagged as having a perfect inverse because renaming back restores the same table;
	 * getCandidateInverses builds that inverse.
	 */
	public RenameColumnSMO()
	{
		super("RENAME COLUMN");
		setHasPerfectInverse(true);
	}

	@Override
	public String toString()
	{

		// Produces for example "RENAME COLUMN b IN T TO x" followed by a newline.
		String str = "";
		str += this.getOperatorType() + " ";
		str += this.getColumnName() + " IN " + this.getTableName() + " TO "
				+ this.getColumnName2();
		str += "\n";
		return str;
	}

	@Override
	public Vector<String> getModifiedInputSchemaParts()
	{
		Vector<String> schemaParts = new Vector<String>();
		// Only the renamed column of the input schema changes, reported as "table.column", for
		// example "T.b".
		schemaParts.add(this.getTableName() + "." + this.getColumnName());
		return schemaParts;
	}

	@Override
	public Vector<String> getModifiedExistingTables(Schema queryFootprintTargetSchema)
	{
		// The schema argument is not read; the renamed column's table is the only entry.
		Vector<String> modifiedExistingTables = new Vector<String>();
		modifiedExistingTables.add(this.getTableName());
		return modifiedExistingTables;
	}

	/**
	 * Returns one sequence holding a single RENAME COLUMN in the same table that maps
	 * getColumnName2 back to getColumnName and runs from this SMO's target version to its source
	 * version. For example, an SMO from 3.0 to 4.0 renaming b to x yields x to b from 4.0 to 3.0.
	 * The column type is copied across unchanged.
	 */
	public Vector<SMOSequence> getCandidateInverses(Schema inputSchema)
	{
		Vector<SMOSequence> inverses = new Vector<SMOSequence>();
		SMOSequence sequence = new SMOSequence();

		SMOImpl newSMO = null;
		try
		{
			newSMO = SMOFactory.createSMO("RENAME COLUMN");
		}
		catch (SMOTypeUnknownException e)
		{
			e.printStackTrace();
		}
		newSMO.setTableName(this.getTableName());
		newSMO.setColumnName(this.getColumnName2());
		newSMO.setColumnName2(this.getColumnName());
		newSMO.setColumnType(this.getColumnType());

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
		excludeList.add(this.getTableName());
		// getDEDs gets a clone because backwardDed applies this SMO to its schema, so the caller's
		// inputSchema stays at the source version for the identity DEDs. Those identity DEDs leave
		// out the renamed table, which the rename DEDs cover.
		DEDSet ds = getDEDs(inputSchema.clone());
		ds.addAll(getIdentityDEDs(inputSchema, excludeList));
		return ds;
	}

	@Override
	public Vector<String> getIdentitySQLViews(Schema inputSchema, String dbname)
	{
		Vector<String> excludeList = new Vector<String>();
		// The renamed table is excluded from the identity views, its view being the one getSQLView
		// builds.
		excludeList.add(this.getTableName());
		return getIdentitySQLView(inputSchema, dbname, excludeList);
	}

	/**
	 * Builds a DEDSet tagged with the source and target versions holding two DEDs over the same
	 * table name: the forward one with chase flag true and the backward quasi-inverse with chase
	 * flag false, which gets the source and target table lists swapped. The order of the two calls
	 * matters, as backwardDed renames the column inside inputSchema.
	 */
	public DEDSet getDEDs(Schema inputSchema)
	{
		DEDSet ds = new DEDSet(this.getSourceMajor(), this.getSourceMinor(), this.getTargetMajor(),
				this.getTargetMinor());

		String dedId = null;
		// Both DEDs share this base name built from the operator type, table and old column, and
		// differ only by the suffix _dm or _qr; the id stays null.
		String dedName = removeSpaces(this.getOperatorType()) + "_" + this.getTableName() + "_"
				+ this.getColumnName();

		Vector<String> sourceTables = new Vector<String>();
		sourceTables.add(this.getTableName());

		Vector<String> targetTables = new Vector<String>();
		targetTables.add(this.getTableName());

		// forward DED
		forwardDed(inputSchema, ds, dedId, dedName, true, sourceTables, targetTables);

		// Backward DED (quasi inverse)
		backwardDed(inputSchema, ds, dedId, dedName, false, targetTables, sourceTables);

		return ds;
	}

	private void forwardDed(Schema inputSchema, DEDSet ds, String dedId, String dedName,
			boolean chaseFlag, Vector<String> sourceTables, Vector<String> targetTables)
	{
		DED ded = new DED(dedId, dedName + "_dm", chaseFlag, sourceTables, targetTables, null);

		// Relations are named by version, so source version 3.0 and table T give v3m0_T.
		Quantifier quantifier = new Quantifier("all", "R0", "v" + this.getSourceMajor() + "m"
				+ this.getSourceMinor() + "_" + this.getTableName());
		ded.globalQuantifiers.quantifiers.add(quantifier);

		QuantifiedDisjunctive thenClause = new QuantifiedDisjunctive();
		ded.thenClauses.add(thenClause);

		quantifier = new Quantifier("some", "R1", "v" + this.getTargetMajor() + "m"
				+ this.getTargetMinor() + "_" + this.getTableName());
		thenClause.quantifiers.add(quantifier);

		Conjunctive conjunctive = new Conjunctive();
		thenClause.disjunctive.add(conjunctive);
		conjunctive.predicates = new Vector<Predicate>();

		Iterator<String> inColumns;
		Table inTable = inputSchema.getTable(this.getTableName());

		inColumns = inTable.getColumns().iterator();
		// Adds one equality per input column, matching the old name case-insensitively. For
		// columns a,b,c with b renamed to x, this states R0.a=R1.a, R0.b=R1.x and R0.c=R1.c, so
		// every source tuple needs a target tuple with the same values.
		while (inColumns.hasNext())
		{
			String inCol = inColumns.next();
			if (!inCol.equalsIgnoreCase(this.getColumnName()))
			{
				Predicate predicate = new Predicate();
				conjunctive.predicates.add(predicate);
				predicate.term1 = new Term("R0", inCol);
				predicate.term2 = new Term("R1", inCol);
				predicate.op = "=";
			}
			else
			{
				Predicate predicate = new Predicate();
				conjunctive.predicates.add(predicate);
				predicate.term1 = new Term("R0", inCol);
				predicate.term2 = new Term("R1", this.getColumnName2());
				predicate.op = "=";
			}
		}
		ds.add(ded);
	}

	private void backwardDed(Schema inputSchema, DEDSet ds, String dedId, String dedName,
			boolean chaseFlag, Vector<String> sourceTables, Vector<String> targetTables)
	{
		// The quasi-inverse reads the other way: for all R0 in the target-version table there is
		// some R1 in the source-version table.
		String qrDedName = dedName + "_qr";
		DED ded = new DED(dedId, qrDedName, chaseFlag, sourceTables, targetTables, null);

		Quantifier quantifier = new Quantifier("all", "R0", "v" + this.getTargetMajor() + "m"
				+ this.getTargetMinor() + "_" + this.getTableName());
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

		// The input table is looked up before the schema is changed so that its columns still
		// carry the old name.
		Table inTable = inputSchema.getTable(this.getTableName());

		// apply the smo to update the version.
		try
		{
			// After this call inputSchema is at the target version, so the table read next lists
			// the new column name; a failure is only printed and the loop then runs on whatever
			// the schema holds.
			inputSchema.applySMO(this);
		}
		catch (IllegalSMOException e)
		{
			e.printStackTrace();
		}

		Table outputTable = inputSchema.getTable(this.getTableName());

		inColumns = inTable.getColumns().iterator();
		outColumns = outputTable.getColumns().iterator();

		// Columns are paired by position between the two tables, so the rename must keep column
		// order and count. For a,b,c becoming a,x,c, this yields R0.a=R1.a, R0.x=R1.b and
		// R0.c=R1.c.
		while (inColumns.hasNext())
		{
			String inCol = inColumns.next();
			String outCol = outColumns.next();
			// When outCol is the new name, the source term uses getColumnName instead of inCol, so
			// the renamed column maps back to its old name.
			if (!outCol.equalsIgnoreCase(this.getColumnName2()))
			{
				Predicate predicate = new Predicate();
				conjunctive.predicates.add(predicate);
				predicate.term2 = new Term("R1", inCol);
				predicate.term1 = new Term("R0", outCol);
				predicate.op = "=";
			}
			else
			{
				Predicate predicate = new Predicate();
				conjunctive.predicates.add(predicate);
				predicate.term2 = new Term("R1", this.getColumnName());
				predicate.term1 = new Term("R0", outCol);
				predicate.op = "=";
			}
		}
		ds.add(ded);
	}

	/**
	 * Builds a CREATE VIEW that presents the target version of the table over the stored source
	 * table, with new names in the view header and old names in the SELECT.
	 */
	@Override
	public String getSQLView(Schema schema, String inputDBname, String outputDBName)
	{
		String sql = "";
		String collist = "";
		String collist2 = "";

		String sourceTabName1 = this.getTableName();
		String targetTabName1 = this.getTableName();

		String sourceTabName2 = this.getTableName2();
		String targetTabName2 = this.getTableName2();

		String sourceTabName3 = this.getTableName3();
		String targetTabName3 = this.getTableName3();

		// A minor version above zero is appended as a suffix, while minor 0 keeps the bare table
		// name; only the first name pair is used below.
		if (this.getSourceMinor() > 0)
		{
			sourceTabName1 += "_" + this.getSourceMinor();
			sourceTabName2 += "_" + this.getSourceMinor();
			sourceTabName3 += "_" + this.getSourceMinor();
		}

		if (this.getTargetMinor() > 0)
		{
			targetTabName1 += "_" + this.getTargetMinor();
			targetTabName2 += "_" + this.getTargetMinor();
			targetTabName3 += "_" + this.getTargetMinor();
		}

		sql += "CREATE VIEW " + outputDBName + "." + targetTabName1 + "(";
		Iterator<Table> tableIterator = schema.getTables().iterator();
		Iterator<String> cols = null;
		// Finds the table by case-insensitive name; the view's column order follows the schema.
		while (tableIterator.hasNext())
		{
			Table tab = tableIterator.next();
			if (tab.getTableName().equalsIgnoreCase(this.getTableName()))
			{
				cols = tab.getColumns().iterator();
				break;
			}
		}

		// Example: with columns a,b,c, b renamed to x, target minor 2 and source minor 0, the
		// result is CREATE VIEW out.T_2(a,x,c) AS ( SELECT a,b,c FROM in.T ); and a comma is added
		// only while more columns remain.
		while (cols.hasNext())
		{
			String temp = cols.next();
			if (temp == null)
			{
				System.out.println("NULL COLUMN: " + this.toMetadataString());
			}
			if (!temp.equalsIgnoreCase(this.getColumnName()))
			{
				collist += temp;
				collist2 += temp;
				if (cols.hasNext())
				{
					collist += ",";
					collist2 += ",";
				}
			}
			else
			{
				collist += this.getColumnName2();
				collist2 += this.getColumnName();
				if (cols.hasNext())
				{
					collist += ",";
					collist2 += ",";
				}
			}
		}

		sql += collist;
		sql += ") AS ";
		sql += "( SELECT ";
		sql += collist2;
		sql += " FROM ";
		sql += inputDBname + "." + sourceTabName1;
		sql += " );\n";
		return sql;
	}

	@Override
	public String getSQLDDL(Schema schema, String outputDBname)
	{
		// Emits DDL for the DBMS named by typeofDBMS; any value other than MYSQL or DB2 yields an
		// empty string.
		String sqlddl = "";
		System.out.println("Column1:" + this.getColumnName());
		System.out.println("Column2:" + this.getColumnName2());

		// MySQL's CHANGE COLUMN needs a type. It is looked up under the old name, in the schema
		// before the rename.
		if (typeofDBMS.equalsIgnoreCase("MYSQL"))
		{
			System.out.println("++ " + this.getColumnType());
			sqlddl += "ALTER TABLE " + outputDBname + "." + this.getTableName() + " CHANGE COLUMN "
					+ this.getColumnName() + " " + this.getColumnName2() + " "
					+ schema.getTable(this.getTableName()).getColType(this.getColumnName())
					+ ";\n";
		}
		else if (typeofDBMS.equalsIgnoreCase("DB2"))
		{
			// DB2 renames in three steps whose order matters: add the new column with the old
			// column's type, copy the values into it, then drop the old column, since dropping
			// earlier would lose the data.
			sqlddl += "ALTER TABLE " + outputDBname + "." + this.getTableName() + " ADD COLUMN "
					+ this.getColumnName2() + " "
					+ schema.getTable(this.getTableName()).getColType(this.getColumnName())
					+ ";\n";
			sqlddl += "UPDATE " + outputDBname + "." + this.getTableName() + " SET "
					+ this.getColumnName2() + " = " + this.getColumnName() + ";\n";
			sqlddl += "ALTER TABLE " + outputDBname + "." + this.getTableName() + " DROP COLUMN "
					+ this.getColumnName() + ";\n";
		}
		return sqlddl;
	}

}
