package edu.ucla.cs.db.prism.backend.smo.util;

import edu.ucla.cs.db.prism.backend.exception.SchemaErrorException;
import edu.ucla.cs.db.prism.backend.icmo.MOImpl;
import edu.ucla.cs.db.prism.backend.schema.Schema;
import edu.ucla.cs.db.prism.backend.schema.exception.IllegalSMOException;

import java.io.Serializable;
import java.util.Vector;

/**
 * The SMO sequences of a schema history, one per step between major versions, in order, and the
 * inverse sequences computed from them.
 */
public class SMOSequenceHistory implements Serializable {

	/**
	 * Changing this number makes histories serialized under the old number unreadable.
	 */
	static final long serialVersionUID = 1;

	public Vector<SMOSequence> smoSequences = new Vector<SMOSequence>();
	public Vector<SMOSequence> inverseSmoSequences = new Vector<SMOSequence>();

	public SMOSequenceHistory() {
	}

	public boolean add(SMOSequence s) {
		return smoSequences.add(s);
	}

	/**
	 * The first sequence from major sourceVersion to major targetVersion, or null.
	 */
	public SMOSequence get(int sourceVersion, int targetVersion) {
		// Linear scan; when several sequences have the same pair of versions, the one added first
		// is returned.
		for (SMOSequence s : smoSequences)
			if (s.sourceVersion == sourceVersion && s.targetVersion == targetVersion)
				return s;
		return null;
	}

	/**
	 * The source versions of the sequences, each once, in sequence order.
	 */
	public Vector<Integer> getAllSourceVersions() {
		Vector<Integer> versions = new Vector<Integer>();
		for (SMOSequence s : smoSequences)
			if (!versions.contains(s.sourceVersion))
				versions.add(s.sourceVersion);
		return versions;
	}

	/**
	 * The data-migration SQL of every SMO of the history in order, each generated against the
	 * schema the SMOs before it give when applied to s (s itself is not changed).
	 */
	public Vector<String> getSQLDDL(Schema s, String dbname) {
		Vector<String> sql = new Vector<String>();
		// Applying operators changes curSchema only, never s. Each statement is generated before
		// its operator is applied, so it sees the schema as it is just before that step.
		Schema curSchema = s.clone();
		for (SMOSequence seq : smoSequences) {
			for (int i = 0; i < seq.size(); i++) {
				MOImpl mo = seq.get(i);
				sql.add(mo.getSQLDDL(curSchema, dbname));
				try {
					curSchema.applyOperator(mo);
				} catch (IllegalSMOException e) {
					e.printStackTrace();
				} catch (SchemaErrorException e) {
					e.printStackTrace();
				}
			}
		}
		return sql;
	}

	/**
	 * The sequences, one per line.
	 */
	public String toString() {
		String str = "";
		for (SMOSequence s : smoSequences)
			str += s + "\n";
		return str;
	}

	/**
	 * Computes the inverse sequence of every sequence (SMOSequence.getInverseSequence) into
	 * inverseSmoSequences.
	 */
	public void computeInverse() {
		// A fresh vector on each call, so calling again replaces the inverses rather than
		// appending. Entry i is the inverse of smoSequences entry i.
		inverseSmoSequences = new Vector<SMOSequence>();
		for (SMOSequence s : smoSequences)
			inverseSmoSequences.add((SMOSequence) s.getInverseSequence());
	}
}
