/*
 * Keeps a table's columns and types together with its integrity constraints (primary keys, foreign
 * keys and value constraints) in one vector, and answers lookups, adds and removals over that
 * vector by constraint kind. Both constructors create the vector, and every other method reads or
 * changes it in place. getConstraintsAsDED turns each constraint into one DED over aliases R0 and
 * R1, and getConstraintsAsDEDString prints that set without metadata. A separate public flag
 * records whether the table is violating, through setIsViolating and getIsViolating.
 */
package edu.ucla.cs.db.prism.backend.schema.integrityconstraints;

import edu.ucla.cs.db.prism.backend.ded.DED;
import edu.ucla.cs.db.prism.backend.ded.DEDSet;
import edu.ucla.cs.db.prism.backend.ded.QuantifiedDisjunctive;
import edu.ucla.cs.db.prism.backend.ded.Quantifier;
import edu.ucla.cs.db.prism.backend.schema.Table;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.exceptions.ColumnsAndTypesMismatch;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.exceptions.IntegrityConstraintsExistsException;
import edu.ucla.cs.db.prism.backend.smo.SMOImpl;
import edu.ucla.cs.db.prism.backend.smo.util.Conjunctive;
import edu.ucla.cs.db.prism.backend.smo.util.Predicate;
import edu.ucla.cs.db.prism.backend.smo.util.Term;

import java.util.Iterator;
import java.util.Vector;

public class ICTable extends Table {

	private static final long serialVersionUID = 1L;

	/**
	 * Holds constraints of every kind in insertion order, and each lookup below filters it with
	 * instanceof; both constructors set it, so the other methods never see it null.
	 */
	private Vector<IntegrityConstraint> constraints = null;
	/**
	 * Only set and read through setIsViolating and getIsViolating; nothing else in this class uses
	 * it.
	 */
	public boolean violating = false;

	/**
	 * this constructor creates a deep copy of the ICTable object provided
	 * 
	 * @param srctable
	 *             the table to copy
	 * @throws ColumnsAndTypesMismatch
	 *             if the metadata of the table describing the columns and
	 *             types does not match
	 * @throws NullTableException
	 *             if srctable is null
	 */
	public ICTable(ICTable srctable) throws ColumnsAndTypesMismatch,
			NullTableException {
		// Checked before any field is set, so a null source leaves nothing half-copied.
		if(srctable==null){
			throw new NullTableException("The input table is null");
		}
		setTableName(srctable.getTableName());
		setColumns(new Vector<String>());
		setColTypes(new Vector<String>());

		// Both lists are read by the same index below, so a mismatch is rejected rather than
		// copied.
		if (srctable.getColumns().size() != srctable.getColTypes().size())
			throw new ColumnsAndTypesMismatch(
					"The number of columns and type in table:"
							+ srctable.getTableName() + " mismatch");

		for (int i = 0; i < srctable.getColumns().size(); i++) {
			getColumns().add(new String(srctable.getColumns().get(i)));
			// A null type is reported on standard error and replaced by varchar(255), so the
			// copy's types list has no null entries.
			if(srctable.getColTypes().get(i)==null){
				System.err.println("NULL TYPE IN TABLE -> SET DEFAULT:"+ srctable);
				getColTypes().add(new String("varchar(255)"));
			}else{
				getColTypes().add(new String(srctable.getColTypes().get(i)));
			}
		}
		constraints = new Vector<IntegrityConstraint>();
		// Each constraint is cloned, so adding or removing constraints on the copy does not change
		// the source's list.
		for (IntegrityConstraint ic : srctable.getConstraints())
			constraints.add(ic.clone());
	}

	public ICTable clone() {
		try {
			// Returns null instead of throwing when the copy constructor fails, so callers must
			// check the result.
			return new ICTable(this);
		} catch (ColumnsAndTypesMismatch e) {

			e.printStackTrace();
		} catch (NullTableException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Sets only the name and an empty constraint list; columns and types are whatever the Table
	 * parent gives.
	 */
	public ICTable(String name) {
		setTableName(name);
		setConstraints(new Vector<IntegrityConstraint>());
	}

	private void setConstraints(Vector<IntegrityConstraint> newconstraints) {
		constraints = newconstraints;
	}

	Vector<IntegrityConstraint> getConstraints() {
		return constraints;
	}

	/**
	 * Returns null, not an empty vector, when no foreign key points at targettable, so callers
	 * must null-check.
	 */
	public Vector<ForeignKey> getForeignKeyTargetting(String targettable) {
		Vector<ForeignKey> fk = new Vector<ForeignKey>();
		for (Iterator<IntegrityConstraint> it = constraints.iterator(); it
				.hasNext();) {
			IntegrityConstraint ic = it.next();
			if (ic instanceof ForeignKey
					&& ((ForeignKey) ic).isTargetTable(targettable))
				fk.add((ForeignKey) ic);
		}
		if (fk.size() == 0)
			fk = null;
		return fk;

	}

	/**
	 * Adds in list order and stops at the first duplicate id; constraints added before it stay in
	 * the table.
	 */
	public void addConstraint(Vector<IntegrityConstraint> iclist)
			throws IntegrityConstraintsExistsException {
		for (IntegrityConstraint ic : iclist) {
			addConstraint(ic);
		}
	}

	public void addConstraint(IntegrityConstraint ic)
			throws IntegrityConstraintsExistsException {
		// Uniqueness is by id across all kinds, so a value constraint and a foreign key cannot
		// share an id; null entries are skipped in this check.
		for (IntegrityConstraint c : constraints) {
			if (c != null && c.getId().equals(ic.getId()))
				throw new IntegrityConstraintsExistsException("A constraint "
						+ ic.getId() + " already exists in this table");
		}
		constraints.add(ic);
	}

	/**
	 * True if any foreign key lists column among its source columns.
	 */
	public boolean isSourceofForeignKey(String column) {
		Vector<ForeignKey> fk = new Vector<ForeignKey>();
		for (Iterator<IntegrityConstraint> it = constraints.iterator(); it
				.hasNext();) {
			IntegrityConstraint ic = it.next();
			if (ic instanceof ForeignKey
					&& ((ForeignKey) ic).isSourceColumn(column))
				return true;
		}
		return false;
	}

	/**
	 * Checks only PrimaryKey constraints, so a column used only by a foreign key gives false.
	 */
	public boolean isKey(String column2) {
		for (Iterator<IntegrityConstraint> it = constraints.iterator(); it
				.hasNext();) {
			IntegrityConstraint ic = it.next();
			if (ic instanceof PrimaryKey
					&& ((PrimaryKey) ic).getFields().contains(column2))
				return true;
		}
		return false;
	}

	/**
	 * Returns null rather than an empty vector when the table has no foreign keys.
	 */
	public Vector<ForeignKey> getForeignKeys() {
		Vector<ForeignKey> fk = new Vector<ForeignKey>();
		for (Iterator<IntegrityConstraint> it = constraints.iterator(); it
				.hasNext();) {
			IntegrityConstraint ic = it.next();
			if (ic instanceof ForeignKey)
				fk.add((ForeignKey) ic);
		}
		if (fk.size() == 0)
			fk = null;
		return fk;
	}

	/**
	 * Equal sizes plus containment in both directions, each test using the constraints' own
	 * equals; a null list on either side gives false.
	 */
	public boolean hasSameConstraints(ICTable table) {
		if (getConstraints() == null || table.getConstraints() == null)
			return false;

		if (getConstraints().size() != table.getConstraints().size())
			return false;

		for (IntegrityConstraint ic : constraints) {
			if (!table.hasConstraint(ic))
				return false;
		}

		for (IntegrityConstraint ic : table.constraints) {
			if (!hasConstraint(ic))
				return false;
		}
		return true;
	}

	/**
	 * Compares column names only, ignoring order, types and constraints; (a, b) matches (b, a) but
	 * not (a, b, c).
	 */
	public boolean equals(ICTable table2) {
		// check it is not null
		if (table2 == null)
			return false;

		// check table has same number of columns
		if (getColumns().size() != table2.getColumns().size())
			return false;

		for (int i = 0; i < getColumns().size(); i++) {
			if (!table2.hasColumn(getColumns().get(i)))
				return false;
		}

		return true;
	}

	private boolean hasConstraint(IntegrityConstraint ic) {
		for (IntegrityConstraint c : constraints) {
			if (c.equals(ic))
				return true;
		}
		return false;
	}

	/**
	 * The loop prints every column but the last followed by ", " and leaves i on the last index;
	 * with columns id and name it gives "Emp (id, name)" followed by the constraint list and a
	 * newline.
	 */
	public String toString() {
		String str = getTableName() + " (";
		int i;
		for (i = 0; i < getNumColumns() - 1; i++)
			str += getColumn(i) + ", ";
		if (getNumColumns() > 0)
			str += getColumn(i);
		str += ")";
		str += constraints.toString();
		str += "\n";
		return str;
	}

	@Override
	public Vector<String> getPrimaryKeysColumns() {
		if (getPrimaryKey() != null)
			return getPrimaryKey().getFields();
		return null;
	}

	/**
	 * Returns the first PrimaryKey in the list, or null if there is none.
	 */
	public PrimaryKey getPrimaryKey() {
		for (Iterator<IntegrityConstraint> it = constraints.iterator(); it
				.hasNext();) {
			IntegrityConstraint ic = it.next();
			if (ic instanceof PrimaryKey)
				return (PrimaryKey) ic;
		}
		return null;
	}

	@Override
	public boolean isInPrimaryKey(String column) {

		if (getPrimaryKey() != null)
			return getPrimaryKey().isKey(column);
		return false;
	}

	/**
	 * A null vector is ignored; otherwise each key goes through the same duplicate-id check as
	 * addConstraint.
	 */
	public void addForeignKeys(Vector<ForeignKey> f)
			throws IntegrityConstraintsExistsException {
		if (f != null) {
			for (ForeignKey fo : f)
				addConstraint(fo);
		}
	}

	/**
	 * Returns right after the removal, so the loop never steps the iterator past a changed vector;
	 * only the first primary key is removed.
	 */
	public void removePrimaryKey() {
		Vector<IntegrityConstraint> v = getConstraints();
		for (IntegrityConstraint i : v) {
			if (i instanceof PrimaryKey) {
				v.remove(i);
				return;
			}
		}
	}

	public boolean hasPrimaryKey() {
		Vector<IntegrityConstraint> v = getConstraints();
		for (IntegrityConstraint i : v) {
			if (i instanceof PrimaryKey) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Unlike the foreign-key getters, this returns an empty vector when there are none.
	 */
	public Vector<ValueConstraint> getValueConstraint() {
		Vector<ValueConstraint> ret = new Vector<ValueConstraint>();
		for (IntegrityConstraint ic : constraints) {
			if (ic instanceof ValueConstraint)
				ret.add((ValueConstraint) ic);
		}
		return ret;
	}

	/**
	 * Matches are collected first and removed together afterwards, so the vector is not changed
	 * while it is being iterated.
	 */
	public void removeForeignKeysByTarget(String targetTable) {
		Vector<IntegrityConstraint> c = new Vector<IntegrityConstraint>();
		for (IntegrityConstraint i : getConstraints()) {
			if ((i instanceof ForeignKey)
					&& ((ForeignKey) i).getTargetTable().equals(targetTable))
				c.add(i);
		}

		constraints.removeAll(c);
	}

	public String getConstraintsAsDEDString(String tableprefix) {
		return getConstraintsAsDED(tableprefix).toStringNoMetadata();
	}

	/**
	 * Each constraint becomes one DED named table_id with spaces removed; R0 always ranges over
	 * tableprefix plus this table. For prefix v1_, table Emp and foreign key fk1 from dept to
	 * Dept(id), it builds "Emp_fk1": for all R0 in v1_Emp there is some R1 in v1_Dept with R0.dept
	 * = R1.id.
	 */
	public DEDSet getConstraintsAsDED(String tableprefix) {
		DEDSet ds = new DEDSet();
		DED fwdded;
		QuantifiedDisjunctive tc1;
		Conjunctive c1;
		Conjunctive c0;
		Predicate p;
		ForeignKey fk;
		Vector<String> sourcetables = new Vector<String>();
		sourcetables.add(getTableName());
		Vector<String> targettables = new Vector<String>();
		for (IntegrityConstraint ic : constraints) {
			String dedname = SMOImpl.removeSpaces(getTableName() + "_"
					+ ic.getId());
			fwdded = null;
			if (ic instanceof ValueConstraint) {
				fwdded = new DED(null, dedname, true, sourcetables, null, null);
				fwdded.islocal = true;

				Quantifier q1 = new Quantifier("all", "R0", tableprefix
						+ getTableName());
				fwdded.globalQuantifiers.quantifiers.add(q1);

				tc1 = new QuantifiedDisjunctive();
				fwdded.thenClauses.add(tc1);

				c1 = new Conjunctive();
				tc1.disjunctive.add(c1);
				c1.predicates = new Vector<Predicate>();
				p=((ValueConstraint) ic).getAsPredicate().clone();
				// The stored predicate holds the real table name in term1, so it is rebound to
				// alias R0 to match the quantifier.
				p.term1.tableName="R0";
				p.term1.columnName=((ValueConstraint) ic).getColumn();
				c1.predicates.add(p);
				ds.add(fwdded);
			}

			if (ic instanceof ForeignKey) {
				fk = (ForeignKey) ic;
				targettables.add(fk.getTargetTable());
				fwdded = new DED(null, dedname, true, sourcetables,
						targettables, null);
				fwdded.islocal = true;

				Quantifier q1 = new Quantifier("all", "R0", tableprefix
						+ getTableName());
				fwdded.globalQuantifiers.quantifiers.add(q1);

				Quantifier q2 = new Quantifier("some", "R1", tableprefix
						+ fk.getTargetTable());
				fwdded.globalQuantifiers.quantifiers.add(q2);

				tc1 = new QuantifiedDisjunctive();
				fwdded.thenClauses.add(tc1);

				c1 = new Conjunctive();
				tc1.disjunctive.add(c1);
				c1.predicates = new Vector<Predicate>();
				// Source and target columns are paired by position, one equality each, all in a
				// single conjunction.
				for (int i = 0; i < fk.getSourceColumns().size(); i++) {
					p = new Predicate();
					p.term1 = new Term();
					p.term2 = new Term();
					p.op = "=";
					p.term1.tableName = "R0";
					p.term2.tableName = "R1";
					p.term1.columnName = fk.getSourceColumns().elementAt(i);
					p.term2.columnName = fk.getTargetColumns().elementAt(i);
					c1.predicates.add(p);
				}
				ds.add(fwdded);
			}

			if (ic instanceof PrimaryKey) {
				PrimaryKey pk = (PrimaryKey) ic;
				fwdded = new DED(null, dedname, true, sourcetables, null, null);
				fwdded.islocal = true;

				Quantifier q1 = new Quantifier("all", "R0", tableprefix
						+ getTableName());
				fwdded.globalQuantifiers.quantifiers.add(q1);

				// Both aliases range over this table, so the DED relates two rows of the same
				// relation.
				Quantifier q2 = new Quantifier("all", "R1", tableprefix
						+ getTableName());
				fwdded.globalQuantifiers.quantifiers.add(q2);
				// IF
				c0 = new Conjunctive();
				fwdded.ifClause.disjunctive.conjunctives.add(c0);
				c0.predicates = new Vector<Predicate>();
				// The if clause requires the two rows to agree on every key column.
				for (int i = 0; i < pk.getFields().size(); i++) {
					p = new Predicate();
					p.term1 = new Term();
					p.term2 = new Term();
					p.op = "=";
					p.term1.tableName = "R0";
					p.term2.tableName = "R1";
					p.term1.columnName = pk.getFields().elementAt(i);
					p.term2.columnName = pk.getFields().elementAt(i);
					c0.predicates.add(p);
				}

				tc1 = new QuantifiedDisjunctive();
				fwdded.thenClauses.add(tc1);

				c1 = new Conjunctive();
				tc1.disjunctive.add(c1);
				c1.predicates = new Vector<Predicate>();
				// This equality names only R0 and R1 with no columns, stating that the two rows
				// are the same row.
				p = new Predicate();
				p.term1 = new Term();
				p.term2 = new Term();
				p.op = "=";
				p.term1.tableName = "R0";
				p.term2.tableName = "R1";
				c1.predicates.add(p);
				ds.add(fwdded);

			}

		}
		return ds;
	}

	public Vector<String> getConstraintsAsStringVector() {
		Vector<String> ret = new Vector<String>();
		for (IntegrityConstraint con : constraints)
			ret.add(con.toString());
		return ret;
	}

	/**
	 * Writes the parent's tableName field directly.
	 */
	public void setTableName(String tablename) {
		super.tableName = tablename;
	}

	public void removeForeignKeyById(String id)
			throws ForeignKeyNotPresentException {
		for (Iterator<IntegrityConstraint> it = constraints.iterator(); it
				.hasNext();) {
			IntegrityConstraint ic = it.next();
			if (ic instanceof ForeignKey && ic.getId().equals(id)) {
				// Returns at once after the removal, so the iterator is not advanced over the
				// changed vector.
				constraints.remove(ic);
				return;
			}
		}
		// Reached only when no foreign key has this id; a value constraint with that id does not
		// count.
		throw new ForeignKeyNotPresentException("Table " + getTableName()
				+ " does not contain ForeignKey " + id);
	}
	

	public void removeValueConstraintById(String id)
			throws ValueConstraintNotPresentException {
		for (Iterator<IntegrityConstraint> it = constraints.iterator(); it
				.hasNext();) {
			IntegrityConstraint ic = it.next();
			if (ic instanceof ValueConstraint && ic.getId().equals(id)) {
				constraints.remove(ic);
				return;
			}
		}
		// Reached only when no value constraint has this id.
		throw new ValueConstraintNotPresentException("Table " + getTableName()
				+ " does not contain ValueConstraint " + id);
	}

	public void setIsViolating(boolean violating) {
		this.violating = violating;
	}

	public boolean getIsViolating() {
		return violating;
	}

	
}
