/*
 * Drops one foreign key from a table as an integrity-constraint operator. An object is built
 * either with its id, versions and table, or with only its type (as ICMOFactory does), in which
 * case the inherited setters supply the rest. getBestCandidateInverses reads the key from the
 * ICSchema as it is before the drop and returns a one-step sequence that adds the key back, with
 * source and target versions swapped. The DEDs and SQL come unchanged from ICMOImpl.
 */
package edu.ucla.cs.db.prism.backend.icmo;

import edu.ucla.cs.db.prism.backend.exception.SchemaErrorException;
import edu.ucla.cs.db.prism.backend.icmo.exceptions.AddForeignKeyException;
import edu.ucla.cs.db.prism.backend.schema.Schema;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.ICSchema;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.ICTable;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.ForeignKey;

import java.util.Vector;

/**
 * ALTER TABLE t DROP FOREIGN KEY id: removes the foreign key id of the table; no data moves.
 */
public class DropForeignKey extends ICMOImpl {

	public DropForeignKey(String id, int sourceMajor, int sourceMinor, int targetMajor,
			int targetMinor, String tableName) {
		super(id, sourceMajor, sourceMinor, targetMajor, targetMinor);
		this.tableName = tableName;
	}

	public DropForeignKey(String icmoType) {
		super(icmoType);
	}

	/**
	 * The inverse adds back, in CHECK mode, the foreign key as it is in the schema before the
	 * drop.
	 */
	@Override
	public ICMOSMOSequence getBestCandidateInverses(Schema inputSchema)
			throws SchemaErrorException, DropForeignKeyException, AddForeignKeyException {
		if (!(inputSchema instanceof ICSchema))
			throw new SchemaErrorException("You are trying to drop constraints from a non-ic-aware Schema object");
		ICTable t = ((ICSchema) inputSchema).getTable(this.tableName);
		ForeignKey fk = null;
		// A missing table or a null key list leaves fk null. If several keys share the id, the
		// last match wins.
		if (t != null && t.getForeignKeys() != null)
			for (ForeignKey f : t.getForeignKeys())
				if (f.getId().equals(this.id))
					fk = f;
		if (fk == null)
			throw new DropForeignKeyException("Table " + this.tableName + " has no foreign key " + this.id);
		// The versions are passed target-first, so the re-added key runs from the post-drop
		// version back to the pre-drop one. The column lists are copied, so the inverse does not
		// share the schema's vectors.
		AddForeignKey afk = new AddForeignKey(this.id, getTargetMajor(), getTargetMinor(),
				getSourceMajor(), getSourceMinor(), this.tableName, fk.getTargetTable(),
				new Vector<String>(fk.getSourceColumns()), new Vector<String>(fk.getTargetColumns()),
				true, false, false);
		ICMOSMOSequence iss = new ICMOSMOSequence();
		iss.sourceVersion = this.getTargetMajor();
		iss.targetVersion = this.getSourceMajor();
		iss.getMos().add(afk);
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
		return "DROP FOREIGN KEY";
	}

	@Override
	public String toString() {
		return "ALTER TABLE " + this.tableName + " DROP FOREIGN KEY \"" + this.id + "\"\n";
	}
}
