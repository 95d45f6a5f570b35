package edu.ucla.cs.db.prism.backend.icmo;

import edu.ucla.cs.db.prism.backend.exception.SchemaErrorException;
import edu.ucla.cs.db.prism.backend.icmo.exceptions.AddPrimaryKeyException;
import edu.ucla.cs.db.prism.backend.schema.Schema;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.ICSchema;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.ICTable;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.PrimaryKey;

import java.util.Vector;

/**
 * ALTER TABLE t DROP PRIMARY KEY id: removes the primary key of the table; no data moves.
 */
public class DropPrimaryKey extends ICMOImpl {

	public DropPrimaryKey(String id, int sourceMajor, int sourceMinor, int targetMajor,
			int targetMinor, String tableName) {
		super(id, sourceMajor, sourceMinor, targetMajor, targetMinor);
		this.tableName = tableName;
	}

	public DropPrimaryKey(String icmoType) {
		super(icmoType);
	}

	/**
	 * The inverse adds back, in CHECK mode, the key as it is in the schema before the drop.
	 */
	@Override
	public ICMOSMOSequence getBestCandidateInverses(Schema inputSchema)
			throws SchemaErrorException, AddPrimaryKeyException {
		if (!(inputSchema instanceof ICSchema))
			throw new SchemaErrorException("You are trying to drop constraints from a non-ic-aware Schema object");
		ICTable t = ((ICSchema) inputSchema).getTable(this.tableName);
		// A missing table and a table without a key fail alike, before any inverse is built.
		PrimaryKey pk = t == null ? null : t.getPrimaryKey();
		if (pk == null)
			throw new SchemaErrorException("Table " + this.tableName + " has no primary key to drop");
		// Versions are swapped as in the other drops: the inverse runs from the target version
		// back to the source. The key's fields are copied into a new vector.
		AddPrimaryKey apk = new AddPrimaryKey(this.id, getTargetMajor(), getTargetMinor(),
				getSourceMajor(), getSourceMinor(), this.tableName,
				new Vector<String>(pk.getFields()), true, false, false);
		ICMOSMOSequence iss = new ICMOSMOSequence();
		iss.sourceVersion = this.getTargetMajor();
		iss.targetVersion = this.getSourceMajor();
		iss.getMos().add(apk);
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
		return "DROP PRIMARY KEY";
	}

	@Override
	public String toString() {
		// E.g. ALTER TABLE emp DROP PRIMARY KEY "pk1" followed by a newline; the id is quoted, the
		// table name is not.
		return "ALTER TABLE " + this.tableName + " DROP PRIMARY KEY \"" + this.id + "\"\n";
	}
}
