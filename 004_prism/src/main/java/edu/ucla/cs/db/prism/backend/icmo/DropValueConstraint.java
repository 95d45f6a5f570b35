package edu.ucla.cs.db.prism.backend.icmo;

import edu.ucla.cs.db.prism.backend.exception.SchemaErrorException;
import edu.ucla.cs.db.prism.backend.icmo.exceptions.AddValueConstraintException;
import edu.ucla.cs.db.prism.backend.schema.Schema;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.ICSchema;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.ICTable;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.ValueConstraint;

/**
 * ALTER TABLE t DROP VALUE CONSTRAINT id: removes the value constraint id of the table; no data
 * moves.
 */
public class DropValueConstraint extends ICMOImpl {

	public DropValueConstraint(String id, int sourceMajor, int sourceMinor, int targetMajor,
			int targetMinor, String tableName) {
		super(id, sourceMajor, sourceMinor, targetMajor, targetMinor);
		this.tableName = tableName;
	}

	public DropValueConstraint(String icmoType) {
		super(icmoType);
	}

	/**
	 * The inverse adds back, in CHECK mode, the condition (column operator value) of the
	 * constraint as it is in the schema before the drop.
	 */
	@Override
	public ICMOSMOSequence getBestCandidateInverses(Schema inputSchema)
			throws SchemaErrorException {
		if (!(inputSchema instanceof ICSchema))
			throw new SchemaErrorException("You are trying to drop constraints from a non-ic-aware Schema object");
		ICTable t = ((ICSchema) inputSchema).getTable(this.tableName);
		ValueConstraint vc = null;
		// With repeated ids the last match is kept.
		if (t != null)
			for (ValueConstraint v : t.getValueConstraint())
				if (v.getId().equals(this.id))
					vc = v;
		if (vc == null)
			throw new SchemaErrorException("Table " + this.tableName + " has no value constraint " + this.id);
		ICMOSMOSequence iss = new ICMOSMOSequence();
		try {
			// The constraint is rebuilt from its column, operator and value joined by spaces, e.g.
			// "salary > 0"; nothing else of the stored constraint is carried over.
			iss.getMos().add(new AddValueConstraint(this.id, getTargetMajor(), getTargetMinor(),
					getSourceMajor(), getSourceMinor(), this.tableName,
					vc.getColumn() + " " + vc.getOperator() + " " + vc.getValue(), true, false, false));
		} catch (AddValueConstraintException e) {
			// Only the message of the add failure is kept, wrapped as a schema error.
			throw new SchemaErrorException(e.getMessage());
		}
		// Versions are swapped: the inverse goes from the target version back to the source.
		iss.sourceVersion = this.getTargetMajor();
		iss.targetVersion = this.getSourceMajor();
		return iss;
	}

	/**
	 * Dropping a constraint keeps every tuple.
	 */
	@Override
	public boolean isInfPreserving(Schema schema) {
		return true;
	}

	@Override
	public String getOperatorType() {
		return "DROP VALUE CONSTRAINT";
	}

	@Override
	public String toString() {
		return "ALTER TABLE " + this.tableName + " DROP VALUE CONSTRAINT \"" + this.id + "\"\n";
	}
}
