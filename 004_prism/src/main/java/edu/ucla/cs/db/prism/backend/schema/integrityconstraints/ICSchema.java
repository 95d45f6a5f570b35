package edu.ucla.cs.db.prism.backend.schema.integrityconstraints;

import edu.ucla.cs.db.prism.backend.exception.SchemaErrorException;
import edu.ucla.cs.db.prism.backend.icmo.AddForeignKey;
import edu.ucla.cs.db.prism.backend.icmo.AddPrimaryKey;
import edu.ucla.cs.db.prism.backend.icmo.AddValueConstraint;
import edu.ucla.cs.db.prism.backend.icmo.DropForeignKey;
import edu.ucla.cs.db.prism.backend.icmo.DropPrimaryKey;
import edu.ucla.cs.db.prism.backend.icmo.DropValueConstraint;
import edu.ucla.cs.db.prism.backend.icmo.ICMOImpl;
import edu.ucla.cs.db.prism.backend.icmo.MOInterface;
import edu.ucla.cs.db.prism.backend.icmo.exceptions.AddForeignKeyException;
import edu.ucla.cs.db.prism.backend.icmo.exceptions.AddPrimaryKeyException;
import edu.ucla.cs.db.prism.backend.schema.Schema;
import edu.ucla.cs.db.prism.backend.schema.Table;
import edu.ucla.cs.db.prism.backend.schema.exception.ColumnExistsException;
import edu.ucla.cs.db.prism.backend.schema.exception.ColumnNotInTableException;
import edu.ucla.cs.db.prism.backend.schema.exception.IllegalSMOException;
import edu.ucla.cs.db.prism.backend.schema.exception.InputTableReplicatedException;
import edu.ucla.cs.db.prism.backend.schema.exception.MergingDifferentTablesException;
import edu.ucla.cs.db.prism.backend.schema.exception.SameColumnNameException;
import edu.ucla.cs.db.prism.backend.schema.exception.TableConstrainedException;
import edu.ucla.cs.db.prism.backend.schema.exception.TableExistsException;
import edu.ucla.cs.db.prism.backend.schema.exception.TableHasNoColumns;
import edu.ucla.cs.db.prism.backend.schema.exception.TableNotInSchemaException;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.exceptions.ColumnIsConstrainedException;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.exceptions.ColumnsAndTypesMismatch;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.exceptions.ExpressionParsignErrorException;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.exceptions.InboundForeignKeyOnMergeException;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.exceptions.InboundForeignKeyOnPartitionException;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.exceptions.InboundForeignKeySplitException;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.exceptions.IntegrityConstraintsExistsException;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.exceptions.OutboundForeignKeyOnMergeException;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.exceptions.OutboundForeignKeySplitException;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.exceptions.PrimaryKeySplitException;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.exceptions.SchemaMismatchException;
import edu.ucla.cs.db.prism.backend.smo.DecomposeTableSMO;
import edu.ucla.cs.db.prism.backend.smo.MergeTableSMO;
import edu.ucla.cs.db.prism.backend.smo.PartitionTableSMO;
import edu.ucla.cs.db.prism.backend.smo.SMOImpl;
import edu.ucla.cs.db.prism.backend.smo.exception.NoForeignKeysDefinedException;
import edu.ucla.cs.db.prism.backend.smo.exception.NoPrimaryKeysDefinedException;
import edu.ucla.cs.db.prism.backend.smo.exception.NoTableInSchemaException;
import edu.ucla.cs.db.prism.backend.smo.exception.noColumnsMatchInfPres;
import edu.ucla.cs.db.prism.backend.smo.exception.noCommonColumnInfPres;
import edu.ucla.cs.db.prism.backend.smo.exception.notInfPresException;
import edu.ucla.cs.db.prism.exception.NotImplementedException;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Vector;

/**
 * A schema whose tables carry integrity constraints (ICTable). Schema.getTables() builds its
 * table list from ictables, so every SMO that adds or removes tables is applied here on ictables.
 * The structural checks of an SMO are those of Schema (run on a plain copy); then come the checks
 * of the constraints, and the constraints move with the columns and tables they are on.
 */
public class ICSchema extends Schema {

	private static final long serialVersionUID = 1L;

	/**
	 * The code indexes ictables with the positions Schema.indexOf returns, so this list must keep
	 * the table order the schema reports.
	 */
	public Vector<ICTable> ictables = new Vector<ICTable>();

	public ICSchema() {
		super();
	}

	/**
	 * A copy of s: the ICTables of an ICSchema are copied with their constraints, the tables of
	 * a plain schema become ICTables without constraints.
	 */
	public ICSchema(Schema s) {
		super();
		this.setSchemaName(s.getSchemaName());
		this.versionID = s.versionID;
		this.minorVersionID = s.minorVersionID;
		this.DEFAULT_CHARACTER_SET_NAME = s.DEFAULT_CHARACTER_SET_NAME;
		this.DEFAULT_COLLATION_NAME = s.DEFAULT_COLLATION_NAME;
		this.SQL_PATH = s.SQL_PATH;
		this.REVISION_NUMBER = s.REVISION_NUMBER;
		this.comment = s.comment;
		this.tstart = s.tstart;
		this.tend = s.tend;
		for (int i = 0; i < s.size(); i++)
			this.addTable(s.getTable(i) instanceof ICTable ? ((ICTable) s.getTable(i)).clone()
					: s.getTable(i));
	}

	public ICSchema(int version_id, int minor_version_id, String schema_name,
			String DEFAULT_CHARACTER_SET_NAME, String DEFAULT_COLLATION_NAME, String SQL_PATH,
			String COMMENT, String REVISION_NUMBER, Timestamp tstart, Timestamp tend) {
		super(version_id, minor_version_id, schema_name, DEFAULT_CHARACTER_SET_NAME,
				DEFAULT_COLLATION_NAME, SQL_PATH, COMMENT, REVISION_NUMBER, tstart, tend);
	}

	@Override
	public ICSchema clone() {
		return new ICSchema(this);
	}

	/**
	 * Adds the table to ictables; a plain Table is turned into an ICTable without constraints.
	 */
	@Override
	public void addTable(Table table) {
		if (table instanceof ICTable) {
			ictables.add((ICTable) table);
			return;
		}
		ictables.add(icTableOf(table));
	}

	private static ICTable icTableOf(Table table) {
		ICTable t = new ICTable(table.getTableName());
		for (int i = 0; i < table.getNumColumns(); i++)
			t.addColumn(table.getColumn(i), i < table.getColTypes().size() ? table.getColTypes().get(i) : null);
		return t;
	}

	@Override
	public ICTable getTable(String name) {
		// The first table whose name matches ignoring case is returned.
		for (ICTable t : ictables)
			if (t.getTableName().equalsIgnoreCase(name))
				return t;
		return null;
	}

	@Override
	public ICTable getTable(int i) {
		return ictables.get(i);
	}

	/**
	 * Applies an ADD or DROP of a primary key, foreign key or value constraint to the table it
	 * names and moves the schema to the operator's target version. An ENFORCE foreign key or
	 * value constraint also creates the table <table>__viol_<id> (same columns) that receives the
	 * violating tuples, as the DEDs of AddForeignKey and AddValueConstraint expect.
	 */
	public boolean applyICMO(ICMOImpl icmo) throws SchemaErrorException, IllegalSMOException,
			ExpressionParsignErrorException {
		int index = this.indexOf(icmo.getTableName());
		if (index < 0)
			throw new TableNotInSchemaException("The table " + icmo.getTableName() + " of "
					+ icmo.getOperatorType() + " is not in the schema\n");
		ICTable t = ictables.get(index);
		if (icmo instanceof AddPrimaryKey) {
			AddPrimaryKey apk = (AddPrimaryKey) icmo;
			checkColumns(t, apk.getColumns());
			// A table has at most one primary key; a second ADD fails before anything changes.
			if (t.hasPrimaryKey())
				throw new AddPrimaryKeyException("Table " + t.getTableName()
						+ " already has a primary key\n");
			// The constraint gets its own column list, so later changes to the operator's list do
			// not reach it.
			t.addConstraint(new PrimaryKey(apk.id, new Vector<String>(apk.getColumns())));
		} else if (icmo instanceof AddForeignKey) {
			AddForeignKey afk = (AddForeignKey) icmo;
			int index2 = this.indexOf(afk.getTableName2());
			if (index2 < 0)
				throw new TableNotInSchemaException("The referenced table " + afk.getTableName2()
						+ " is not in the schema\n");
			checkColumns(t, afk.getSourceColumns());
			checkColumns(ictables.get(index2), afk.getTargetColumns());
			// Source and target columns are paired by position, so their counts must match; both
			// lists were checked against their tables first.
			if (afk.getSourceColumns().size() != afk.getTargetColumns().size())
				throw new AddForeignKeyException("The foreign key " + afk.id + " has "
						+ afk.getSourceColumns().size() + " source and "
						+ afk.getTargetColumns().size() + " target columns\n");
			t.addConstraint(new ForeignKey(afk.id, new Vector<String>(afk.getSourceColumns()),
					afk.getTableName2(), new Vector<String>(afk.getTargetColumns())));
			// All checks come before addConstraint, so a failing ICMO leaves the table and version
			// as they were.
			if (afk.isEnforce())
				addViolationTable(t, afk.id);
		} else if (icmo instanceof AddValueConstraint) {
			AddValueConstraint avc = (AddValueConstraint) icmo;
			ValueConstraint vc = new ValueConstraint(avc.id, avc.getCondition());
			// A value constraint is on a single column, which must be in the table.
			checkColumns(t, new Vector<String>(Arrays.asList(vc.getColumn())));
			// The constraint carries the name of its table, set here and kept current by
			// ownValueConstraints.
			vc.setTableName(t.getTableName());
			t.addConstraint(vc);
			if (avc.isEnforce())
				addViolationTable(t, avc.id);
		} else if (icmo instanceof DropPrimaryKey) {
			// Only the primary key with the given id can be dropped.
			if (!t.hasPrimaryKey() || !t.getPrimaryKey().getId().equals(icmo.id))
				throw new DropPrimaryKeyMismatchException("Table " + t.getTableName()
						+ " has no primary key " + icmo.id + "\n");
			t.removePrimaryKey();
		} else if (icmo instanceof DropForeignKey) {
			t.removeForeignKeyById(icmo.id);
		} else if (icmo instanceof DropValueConstraint) {
			t.removeValueConstraintById(icmo.id);
		} else
			return false;
		// The version moves only after the constraint change succeeded.
		return moveTo(icmo);
	}

	private static void checkColumns(ICTable t, Vector<String> columns)
			throws ColumnNotInTableException {
		// An empty or null column list is rejected as well as an unknown column.
		if (columns == null || columns.isEmpty())
			throw new ColumnNotInTableException("No columns given for a constraint on table "
					+ t.getTableName() + "\n");
		for (String c : columns)
			if (t.indexOf(c) < 0)
				throw new ColumnNotInTableException("The column " + c + " is not in table "
						+ t.getTableName() + "\n");
	}

	private void addViolationTable(ICTable t, String id) {
		// For table emp and id fk1 the table is emp__viol_fk1, with the columns and types t has
		// now.
		ICTable viol = new ICTable(t.getTableName() + "__viol_" + id);
		for (int i = 0; i < t.getNumColumns(); i++)
			viol.addColumn(t.getColumn(i), t.getColTypes().get(i));
		ictables.add(viol);
	}

	private boolean moveTo(MOInterface mo) {
		// Always returns true, which becomes the result of the apply methods that end with it.
		this.versionID = mo.getTargetMajor();
		this.minorVersionID = mo.getTargetMinor();
		return true;
	}

	/**
	 * The table of a plain schema by its exact name.
	 */
	private static Table plainTable(Schema plain, String name) {
		return plain.getTable(plain.indexOf(name));
	}

	/**
	 * Value constraints name the table they are on: point them at t.
	 */
	private static void ownValueConstraints(ICTable t) {
		for (ValueConstraint vc : t.getValueConstraint())
			vc.setTableName(t.getTableName());
	}

	/**
	 * The foreign keys of the other tables that reference the table.
	 */
	private Vector<ForeignKey> inboundForeignKeys(String table) {
		Vector<ForeignKey> res = new Vector<ForeignKey>();
		for (ICTable t : ictables)
			if (!t.getTableName().equals(table) && t.getForeignKeyTargetting(table) != null)
				res.addAll(t.getForeignKeyTargetting(table));
		return res;
	}

	/**
	 * The foreign keys of all tables (the table itself included) that reference the table.
	 */
	private Vector<ForeignKey> allForeignKeysTo(String table) {
		Vector<ForeignKey> res = new Vector<ForeignKey>();
		for (ICTable t : ictables)
			if (t.getForeignKeyTargetting(table) != null)
				res.addAll(t.getForeignKeyTargetting(table));
		return res;
	}

	/**
	 * The first of the two tables that has all the columns, or null.
	 */
	private static ICTable holderOf(Vector<String> columns, ICTable a, ICTable b) {
		// A null column list counts as held by the first table; the first table wins when both
		// hold the columns.
		if (columns == null || a.getColumns().containsAll(columns))
			return a;
		if (b.getColumns().containsAll(columns))
			return b;
		return null;
	}

	private static void renameIn(Vector<String> columns, String from, String to) {
		// Only the first occurrence of the name is replaced.
		if (columns != null && columns.indexOf(from) >= 0)
			columns.set(columns.indexOf(from), to);
	}

	/**
	 * A column that is in the primary key, in a foreign key (either side) or in a value
	 * constraint cannot be dropped.
	 */
	@Override
	public boolean applyDropColumnSMO(SMOImpl smo) throws TableNotInSchemaException,
			ColumnNotInTableException, ColumnIsConstrainedException {
		int index = this.indexOf(smo.getTableName());
		if (index >= 0) {
			ICTable t = ictables.get(index);
			String col = smo.getColumnName();
			// Checks the table's key, its own foreign keys and value constraints, and foreign keys
			// of any table, itself included, that reference the column.
			boolean constrained = t.isKey(col) || t.isSourceofForeignKey(col);
			for (ValueConstraint vc : t.getValueConstraint())
				constrained |= vc.isConstrained(col);
			for (ForeignKey fk : allForeignKeysTo(t.getTableName()))
				constrained |= fk.isTargetColumn(col);
			if (constrained)
				throw new ColumnIsConstrainedException("The column " + col + " of table "
						+ t.getTableName() + " is in an integrity constraint\n");
		}
		// A missing table or column is left to Schema, which checks and drops the column.
		return super.applyDropColumnSMO(smo);
	}

	/**
	 * The new name replaces the old one in the table's key, foreign keys and value constraints
	 * and in the foreign keys that reference the column.
	 */
	@Override
	public boolean applyRenameColumnSMO(SMOImpl smo) throws ColumnNotInTableException,
			ColumnExistsException, TableNotInSchemaException {
		// Schema runs first: an unknown column or a taken new name throws before any constraint is
		// renamed.
		super.applyRenameColumnSMO(smo);
		ICTable t = ictables.get(this.indexOf(smo.getTableName()));
		String from = smo.getColumnName(), to = smo.getColumnName2();
		for (IntegrityConstraint ic : t.getConstraints()) {
			if (ic instanceof PrimaryKey)
				renameIn(((PrimaryKey) ic).getFields(), from, to);
			if (ic instanceof ForeignKey)
				renameIn(((ForeignKey) ic).getSourceColumns(), from, to);
			// A value constraint is on one column, so the column is replaced only when it is that
			// one.
			if (ic instanceof ValueConstraint && ((ValueConstraint) ic).isConstrained(from))
				((ValueConstraint) ic).setColumn(to);
		}
		// Includes the table's own foreign keys to itself; only target columns of keys referencing
		// this table are renamed.
		for (ForeignKey fk : allForeignKeysTo(t.getTableName()))
			renameIn(fk.getTargetColumns(), from, to);
		return true;
	}

	@Override
	public boolean applyCreateTableSMO(SMOImpl smo) throws TableExistsException,
			ColumnExistsException, TableHasNoColumns {
		// The checks and the new column list come from a plain copy; the ICTable then has no
		// constraints.
		Schema plain = new Schema(this);
		plain.applyCreateTableSMO(smo);
		ictables.add(icTableOf(plainTable(plain, smo.getTableName())));
		return moveTo(smo);
	}

	/**
	 * A table referenced by foreign keys of other tables cannot be dropped; its own foreign keys
	 * go with it.
	 */
	@Override
	public boolean applyDropTableSMO(SMOImpl smo) throws TableNotInSchemaException,
			TableConstrainedException {
		// The plain copy checks the drop without touching this schema.
		new Schema(this).applyDropTableSMO(smo);
		// Self-references do not count, so a table referencing only itself can be dropped.
		if (!inboundForeignKeys(smo.getTableName()).isEmpty())
			throw new TableConstrainedException("The table " + smo.getTableName()
					+ " is referenced by foreign keys of other tables\n");
		ictables.remove(this.indexOf(smo.getTableName()));
		return moveTo(smo);
	}

	/**
	 * The foreign keys that referenced the old name reference the new one.
	 */
	@Override
	public boolean applyRenameTableSMO(SMOImpl smo) throws TableExistsException,
			TableNotInSchemaException {
		// Collected before the rename: afterwards no key names the old table any more.
		Vector<ForeignKey> inbound = allForeignKeysTo(smo.getTableName());
		super.applyRenameTableSMO(smo);
		for (ForeignKey fk : inbound)
			fk.setTargetTable(smo.getTableName2());
		// Its value constraints still name the old table until repointed.
		ownValueConstraints(ictables.get(this.indexOf(smo.getTableName2())));
		return true;
	}

	/**
	 * The copy has the columns and the constraints of the source.
	 */
	@Override
	public boolean applyCopyTableSMO(SMOImpl smo) throws TableExistsException,
			TableNotInSchemaException {
		new Schema(this).applyCopyTableSMO(smo);
		ICTable source = ictables.get(this.indexOf(smo.getTableName()));
		ICTable copy = source.clone();
		// the ICTable copy gives untyped columns a default type; the copy keeps the source's
		copy.setColTypes(new Vector<String>(source.getColTypes()));
		copy.setTableName(smo.getTableName2());
		ownValueConstraints(copy);
		ictables.add(copy);
		return moveTo(smo);
	}

	/**
	 * The decomposition must keep the information (all columns kept, the whole primary key in
	 * the columns both outputs share). Each output gets the key, the foreign keys and value
	 * constraints whose columns it has, and a foreign key on the key columns to the other output;
	 * foreign keys referencing the source reference the output that has their columns.
	 */
	@Override
	public boolean applyDecomposeTableSMO(SMOImpl smo) throws TableNotInSchemaException,
			TableExistsException, ColumnNotInTableException, noColumnsMatchInfPres,
			noCommonColumnInfPres, NoTableInSchemaException, IllegalSMOException {
		Schema plain = new Schema(this);
		// The plain copy checks the decomposition and gives the output columns.
		plain.applyDecomposeTableSMO(smo);
		((DecomposeTableSMO) smo).isICInfPreserving(this);
		int index = this.indexOf(smo.getTableName());
		ICTable source = ictables.get(index);
		ICTable t2 = icTableOf(plainTable(plain, smo.getTableName2()));
		ICTable t3 = icTableOf(plainTable(plain, smo.getTableName3()));
		for (IntegrityConstraint ic : source.getConstraints()) {
			if (ic instanceof PrimaryKey) {
				Vector<String> key = ((PrimaryKey) ic).getFields();
				// The key must lie wholly in one output; when both outputs hold it, both get it.
				if (!t2.getColumns().containsAll(key) && !t3.getColumns().containsAll(key))
					throw new PrimaryKeySplitException("The primary key of " + source.getTableName()
							+ " is split between " + t2.getTableName() + " and " + t3.getTableName() + "\n");
				if (t2.getColumns().containsAll(key))
					t2.addConstraint(ic.clone());
				if (t3.getColumns().containsAll(key))
					t3.addConstraint(ic.clone());
			} else if (ic instanceof ForeignKey) {
				// Goes to t2 when t2 has all its source columns, else to t3.
				ICTable holder = holderOf(((ForeignKey) ic).getSourceColumns(), t2, t3);
				if (holder == null)
					throw new OutboundForeignKeySplitException("The columns of foreign key "
							+ ic.getId() + " are split between " + t2.getTableName() + " and "
							+ t3.getTableName() + "\n");
				holder.addConstraint(ic.clone());
			} else if (ic instanceof ValueConstraint) {
				// A value constraint goes to each output that has its column.
				if (t2.hasColumn(((ValueConstraint) ic).getColumn()))
					t2.addConstraint(ic.clone());
				if (t3.hasColumn(((ValueConstraint) ic).getColumn()))
					t3.addConstraint(ic.clone());
			}
		}
		PrimaryKey pk = source.getPrimaryKey();
		// Only when both outputs hold the whole key. For emp(eid,name,dept) with key eid split
		// into a(eid,name) and b(eid,dept): a gets a_fk_b (eid) to b (eid), and b gets b_fk_a.
		if (pk != null && t2.getColumns().containsAll(pk.getFields())
				&& t3.getColumns().containsAll(pk.getFields())) {
			t2.addConstraint(new ForeignKey(t2.getTableName() + "_fk_" + t3.getTableName(),
					new Vector<String>(pk.getFields()), t3.getTableName(), new Vector<String>(pk.getFields())));
			t3.addConstraint(new ForeignKey(t3.getTableName() + "_fk_" + t2.getTableName(),
					new Vector<String>(pk.getFields()), t2.getTableName(), new Vector<String>(pk.getFields())));
		}
		Vector<ForeignKey> inbound = inboundForeignKeys(source.getTableName());
		// Every inbound key is checked before any is repointed, so a split leaves them all as they
		// were.
		for (ForeignKey fk : inbound)
			if (holderOf(fk.getTargetColumns(), t2, t3) == null)
				throw new InboundForeignKeySplitException("The columns referenced by foreign key "
						+ fk.getId() + " are split between " + t2.getTableName() + " and "
						+ t3.getTableName() + "\n");
		for (ForeignKey fk : inbound)
			fk.setTargetTable(holderOf(fk.getTargetColumns(), t2, t3).getTableName());
		ownValueConstraints(t2);
		ownValueConstraints(t3);
		// t2 takes the source's place and t3 comes right after it, shifting the later tables by
		// one.
		ictables.set(index, t2);
		ictables.add(index + 1, t3);
		return moveTo(smo);
	}

	/**
	 * The inputs must reference each other with foreign keys (no tuple is lost by the join) and
	 * have primary keys. The joined table keeps the key of the first input, the value
	 * constraints and the foreign keys to other tables of both; foreign keys referencing an input
	 * reference the joined table.
	 */
	@Override
	public boolean applyJoinTableSMO(SMOImpl smo) throws TableNotInSchemaException,
			TableExistsException, SameColumnNameException, noColumnsMatchInfPres,
			noCommonColumnInfPres, NoTableInSchemaException, IllegalSMOException {
		Schema plain = new Schema(this);
		// The plain copy checks the join and gives the joined columns.
		plain.applyJoinTableSMO(smo);
		int index = this.indexOf(smo.getTableName());
		int index2 = this.indexOf(smo.getTableName2());
		ICTable t1 = ictables.get(index), t2 = ictables.get(index2);
		// Each input must reference the other; one direction is not enough.
		if (t1.getForeignKeyTargetting(t2.getTableName()) == null
				|| t2.getForeignKeyTargetting(t1.getTableName()) == null)
			throw new NoForeignKeysDefinedException("The tables " + t1.getTableName() + " and "
					+ t2.getTableName() + " do not reference each other with foreign keys\n");
		if (!t1.hasPrimaryKey() || !t2.hasPrimaryKey())
			throw new NoPrimaryKeysDefinedException("The tables " + t1.getTableName() + " and "
					+ t2.getTableName() + " must both have a primary key\n");
		ICTable joined = icTableOf(plainTable(plain, smo.getTableName3()));
		// Only the first input's key is kept.
		joined.addConstraint(t1.getPrimaryKey().clone());
		for (ICTable t : new ICTable[] { t1, t2 })
			for (IntegrityConstraint ic : t.getConstraints())
				if (ic instanceof ValueConstraint || ic instanceof ForeignKey
						&& !((ForeignKey) ic).isTargetTable(t1.getTableName())
						&& !((ForeignKey) ic).isTargetTable(t2.getTableName()))
					joined.addConstraint(ic.clone());
		ownValueConstraints(joined);
		Vector<ForeignKey> inbound = inboundForeignKeys(t1.getTableName());
		inbound.addAll(inboundForeignKeys(t2.getTableName()));
		// Keys of other tables that referenced either input now reference the joined table.
		for (ForeignKey fk : inbound)
			fk.setTargetTable(joined.getTableName());
		// set does not shift the list, so both indexes, taken earlier, still point at the right
		// entries.
		ictables.set(index, joined);
		ictables.remove(index2);
		return moveTo(smo);
	}

	/**
	 * The merge must keep the information (a complementary pair of value constraints tells the
	 * tuples of the two inputs apart), no other table may reference an input, and both inputs
	 * must have the same foreign keys. The merged table keeps the common key, the foreign keys
	 * and the value constraints both inputs have.
	 */
	@Override
	public boolean applyMergeTableSMO(SMOImpl smo) throws MergingDifferentTablesException,
			InputTableReplicatedException, TableNotInSchemaException, TableExistsException,
			notInfPresException, InboundForeignKeyOnMergeException,
			OutboundForeignKeyOnMergeException, IntegrityConstraintsExistsException {
		Schema plain = new Schema(this);
		plain.applyMergeTableSMO(smo);
		// Without the complementary value constraints the merged tuples could not be told apart.
		if (!((MergeTableSMO) smo).isICInfPreserving(this))
			throw new notInfPresException("No pair of complementary value constraints of "
					+ smo.getTableName() + " and " + smo.getTableName2()
					+ " tells their tuples apart\n");
		int ind = this.indexOf(smo.getTableName());
		int ind2 = this.indexOf(smo.getTableName2());
		ICTable t1 = ictables.get(ind), t2 = ictables.get(ind2);
		if (!inboundForeignKeys(t1.getTableName()).isEmpty()
				|| !inboundForeignKeys(t2.getTableName()).isEmpty())
			throw new InboundForeignKeyOnMergeException("Other tables reference "
					+ t1.getTableName() + " or " + t2.getTableName() + " with foreign keys\n");
		ICTable merged = icTableOf(plainTable(plain, smo.getTableName3()));
		// Checked both ways: every foreign key of either input needs a twin in the other with the
		// same target table and the same columns in order. Only t1's copy is added, so a shared
		// key appears once, with t1's id.
		for (ICTable[] pair : new ICTable[][] { { t1, t2 }, { t2, t1 } })
			if (pair[0].getForeignKeys() != null)
				for (ForeignKey fk : pair[0].getForeignKeys()) {
					ForeignKey match = null;
					if (pair[1].getForeignKeys() != null)
						for (ForeignKey fk2 : pair[1].getForeignKeys())
							if (fk.getTargetTable().equals(fk2.getTargetTable())
									&& fk.getSourceColumns().equals(fk2.getSourceColumns())
									&& fk.getTargetColumns().equals(fk2.getTargetColumns()))
								match = fk2;
					if (match == null)
						throw new OutboundForeignKeyOnMergeException("The foreign key "
								+ fk.getId() + " of " + pair[0].getTableName() + " is not in "
								+ pair[1].getTableName() + "\n");
					if (pair[0] == t1)
						merged.addConstraint(fk.clone());
				}
		PrimaryKey pk1 = t1.getPrimaryKey(), pk2 = t2.getPrimaryKey();
		// The key is kept only when both keys have the same columns, in any order; otherwise the
		// merged table has none.
		if (pk1 != null && pk2 != null && pk1.getFields().size() == pk2.getFields().size()
				&& pk1.getFields().containsAll(pk2.getFields()))
			merged.addConstraint(pk1.clone());
		for (ValueConstraint vc1 : t1.getValueConstraint())
			for (ValueConstraint vc2 : t2.getValueConstraint())
				if (vc1.getColumn().equals(vc2.getColumn())
						&& vc1.getOperator().equals(vc2.getOperator())
						&& vc1.getValue().equals(vc2.getValue()))
					merged.addConstraint(vc1.clone());
		ownValueConstraints(merged);
		// The merged table takes t1's place and t2's entry goes.
		ictables.set(ind, merged);
		ictables.remove(ind2);
		return moveTo(smo);
	}

	/**
	 * The two conditions must cover every tuple and no other table may reference the source.
	 * Both partitions keep all constraints of the source and get their condition as a value
	 * constraint named <partition>_partition.
	 */
	@Override
	public boolean applyPartitionTableSMO(SMOImpl smo) throws TableExistsException,
			TableNotInSchemaException, ColumnsAndTypesMismatch, notInfPresException,
			InboundForeignKeyOnPartitionException, NotImplementedException,
			IntegrityConstraintsExistsException {
		// The plain copy checks the partition without touching this schema.
		new Schema(this).applyPartitionTableSMO(smo);
		if (!((PartitionTableSMO) smo).isICInfPreserving(this))
			throw new notInfPresException("The partition conditions do not cover every tuple of "
					+ smo.getTableName() + "\n");
		if (!inboundForeignKeys(smo.getTableName()).isEmpty())
			throw new InboundForeignKeyOnPartitionException("Other tables reference "
					+ smo.getTableName() + " with foreign keys\n");
		int index = this.indexOf(smo.getTableName());
		// Two separate clones, so constraints of one partition are not shared with the other.
		ICTable t2 = ictables.get(index).clone();
		ICTable t3 = ictables.get(index).clone();
		t2.setTableName(smo.getTableName2());
		t3.setTableName(smo.getTableName3());
		// Only the first predicate of the first condition becomes the constraint. Partitioning
		// into emp_a gives the constraint emp_a_partition.
		t2.addConstraint(new ValueConstraint(t2.getTableName() + "_partition",
				smo.getTargetConditions2().get(0).predicates.get(0)));
		t3.addConstraint(new ValueConstraint(t3.getTableName() + "_partition",
				smo.getTargetConditions3().get(0).predicates.get(0)));
		ownValueConstraints(t2);
		ownValueConstraints(t3);
		// The first partition takes the source's place and the second comes right after it.
		ictables.set(index, t2);
		ictables.add(index + 1, t3);
		return moveTo(smo);
	}

	/**
	 * True if other has the same tables (by name), each with the same columns (and the same
	 * types if checktype) and the same constraints; otherwise the SchemaMismatchException names
	 * the first difference.
	 */
	public boolean equivalentToSchema(ICSchema other, boolean checktype)
			throws SchemaMismatchException {
		if (other == null)
			throw new SchemaMismatchException("there is no schema to compare with");
		// size counts tables, so an extra table in either schema fails here.
		if (this.size() != other.size())
			throw new SchemaMismatchException("the schemas have " + this.size() + " and "
					+ other.size() + " tables");
		for (ICTable t : ictables) {
			// Tables are matched by name ignoring case.
			ICTable t2 = other.getTable(t.getTableName());
			if (t2 == null)
				throw new SchemaMismatchException("table " + t.getTableName() + " is missing");
			// equals checks the name and column order; with checktype, hasSameSignature also
			// checks the types.
			if (!t.equals(t2) || checktype && !t.hasSameSignature(t2))
				throw new SchemaMismatchException("table " + t.getTableName()
						+ " has other columns" + (checktype ? " or types" : ""));
			if (!t.hasSameConstraints(t2))
				throw new SchemaMismatchException("table " + t.getTableName()
						+ " has other constraints");
		}
		return true;
	}
}
