package edu.ucla.cs.db.prism.backend.smo.util;

import edu.ucla.cs.db.prism.backend.ded.DEDSet;
import edu.ucla.cs.db.prism.backend.ded.DEDSetHistory;
import edu.ucla.cs.db.prism.backend.icmo.ICMOSMOSequence;
import edu.ucla.cs.db.prism.backend.icmo.MOImpl;
import edu.ucla.cs.db.prism.backend.schema.Schema;
import edu.ucla.cs.db.prism.backend.schema.SchemaHistory;
import edu.ucla.cs.db.prism.backend.schema.exception.IllegalSMOException;
import edu.ucla.cs.db.prism.backend.smo.SMOImpl;
import edu.ucla.cs.db.prism.backend.smo.SMOInterface;

import java.io.Serializable;
import java.util.Vector;

/**
 * SMOs kept in order, with the major versions the whole sequence goes from and to. An inverse
 * sequence keeps its operators at the index of the operators they undo (operator i of the inverse
 * undoes operator i of the forward sequence), and is walked backwards.
 */
public class SMOSequence implements SMOSequenceInterface, Serializable {

	static final long serialVersionUID = 1;

	public Vector<SMOImpl> smos = new Vector<SMOImpl>();
	public int sourceVersion;
	public int targetVersion;

	public SMOSequence() {
	}

	/**
	 * The inverse of each operator (see SMOImpl.getInverse), at the operator's index, with the
	 * sequence versions swapped; operators without an inverse are left out.
	 */
	public SMOSequenceInterface getInverseSequence() {
		SMOSequence inverse = new SMOSequence();
		for (SMOImpl smo : smos) {
			// An inverse of several operators adds all of them, so indices line up with this
			// sequence only when each inverse is exactly one operator.
			SMOSequence inv = smo.getInverse();
			if (inv != null)
				inverse.smos.addAll(inv.smos);
		}
		inverse.sourceVersion = targetVersion;
		inverse.targetVersion = sourceVersion;
		return inverse;
	}

	/**
	 * For an ICMOSMOSequence, which keeps SMOs and ICMOs in its own list, the size of that list.
	 */
	public int size() {
		if (this instanceof ICMOSMOSequence)
			return ((ICMOSMOSequence) this).getMos().size();
		return smos.size();
	}

	public boolean add(SMOImpl smoToAdd) {
		return smos.add(smoToAdd);
	}

	public void add(int index, SMOImpl smoToAdd) {
		smos.add(index, smoToAdd);
	}

	public MOImpl get(int index) {
		return smos.get(index);
	}

	public SMOInterface remove(int index) {
		return smos.remove(index);
	}

	public String toString() {
		return "v" + sourceVersion + " - v" + targetVersion + smos.toString();
	}

	/**
	 * True if an operator goes from major fromVersion to major toVersion (minors are ignored).
	 */
	public boolean hasVersions(int fromVersion, int toVersion) {
		for (SMOImpl smo : smos)
			if (smo.getSourceMajor() == fromVersion && smo.getTargetMajor() == toVersion)
				return true;
		return false;
	}

	/**
	 * True if the other sequence goes between the same versions the other way and has, at each
	 * index, an operator from this operator's target version back to its source version.
	 */
	public boolean isInverseOf(SMOSequence other) {
		if (other == null || other.sourceVersion != targetVersion
				|| other.targetVersion != sourceVersion || other.size() != size())
			return false;
		for (int i = 0; i < size(); i++) {
			MOImpl a = get(i), b = other.get(i);
			// Versions are compared crosswise, minors included: a must go from where b ends to
			// where b starts.
			if (a.getSourceMajor() != b.getTargetMajor() || a.getSourceMinor() != b.getTargetMinor()
					|| a.getTargetMajor() != b.getSourceMajor() || a.getTargetMinor() != b.getSourceMinor())
				return false;
		}
		return true;
	}

	/**
	 * Removes the NOP operators, shifting the minor versions of the following ones (see
	 * removeReassignVersions); returns how many were removed.
	 */
	public int compressSMOs() {
		int removed = 0;
		// Walks from the end so removing operator i does not shift the indices still to visit.
		for (int i = smos.size() - 1; i >= 0; i--) {
			if ("NOP".equals(smos.get(i).getOperatorType())) {
				removeReassignVersions(i);
				removed++;
			}
		}
		return removed;
	}

	/**
	 * Removes operator index; each following operator's source minor, and target minor except for
	 * the last operator, moves down by one so the versions stay contiguous.
	 */
	public MOImpl removeReassignVersions(int index) {
		// E.g. 1:0-1:1, NOP 1:1-1:2, 1:2-1:3 with index 1: the last becomes 1:1-1:3, since the
		// last target minor is kept.
		for (int i = index; i < smos.size(); i++) {
			smos.get(i).setSourceMinor(smos.get(i).getSourceMinor() - 1);
			if (i != smos.size() - 1)
				smos.get(i).setTargetMinor(smos.get(i).getTargetMinor() - 1);
		}
		return smos.remove(index);
	}

	/**
	 * The best candidate inverse of each operator on the schema just before it, at the operator's
	 * index; source is the input schema of the first operator and is not changed.
	 */
	public SMOSequenceInterface getCandidateInverseSequence(Schema source) {
		// Cloned so applying the operators leaves the caller's schema as it was.
		Schema inputSchema = source.clone();
		SMOSequence inverse = new SMOSequence();
		for (SMOImpl smo : smos) {
			inverse.smos.addAll(smo.getBestCandidateInverses(inputSchema).smos);
			try {
				// A failing operator is only printed; the walk goes on with the schema it left.
				inputSchema.applySMO(smo);
			} catch (IllegalSMOException e) {
				e.printStackTrace();
			}
		}
		inverse.sourceVersion = targetVersion;
		inverse.targetVersion = sourceVersion;
		return inverse;
	}

	/**
	 * The DEDs of each operator against the schema before it, starting at the operator whose
	 * source version is the schema's version. For an inverse sequence the walk goes from that
	 * operator back to the first one.
	 */
	public DEDSetHistory getAllDED(Schema source, boolean isInverse) {
		Schema curSchema = source.clone();
		DEDSetHistory dedSetHistory = new DEDSetHistory();
		// No operator starting at the schema's version gives an empty history.
		int start = getSMOIndexBySource(source.versionID, source.minorVersionID);
		if (start < 0)
			return dedSetHistory;
		int step = isInverse ? -1 : 1;
		// The walk stops at either end of the list, whichever the step reaches first.
		for (int i = start; i >= 0 && i < smos.size(); i += step) {
			SMOImpl smo = smos.get(i);
			// DEDs are taken before the operator is applied, so each set is built on its input
			// schema.
			DEDSet ds = smo.getAllDEDs(curSchema);
			try {
				curSchema.applySMO(smo);
			} catch (IllegalSMOException e) {
				e.printStackTrace();
			}
			dedSetHistory.add(ds);
		}
		return dedSetHistory;
	}

	/**
	 * The schema before each operator and the final one, starting at the operator whose source
	 * version is the version of s (backwards for an inverse sequence); only s itself when no
	 * operator starts there.
	 */
	public SchemaHistory generateSchemaHistory(Schema s, boolean isInverse) {
		Schema temp = s.clone();
		SchemaHistory sh = new SchemaHistory();
		int start = getSMOIndexBySource(s.versionID, s.minorVersionID);
		if (start >= 0) {
			int step = isInverse ? -1 : 1;
			for (int i = start; i >= 0 && i < smos.size(); i += step) {
				// A copy is stored before applying, so entry k is the input of the k-th operator
				// walked; n operators give n+1 schemas.
				sh.addSchema(temp.clone());
				try {
					temp.applySMO(smos.get(i));
				} catch (IllegalSMOException e) {
					e.printStackTrace();
				}
			}
		}
		sh.addSchema(temp);
		return sh;
	}

	public MOImpl getSMOBySource(int major, int minor) {
		int i = getSMOIndexBySource(major, minor);
		return i < 0 ? null : smos.get(i);
	}

	public int getSMOIndexBySource(int major, int minor) {
		// The first operator with that source version wins; -1 when none.
		for (int i = 0; i < smos.size(); i++)
			if (smos.get(i).getSourceMajor() == major && smos.get(i).getSourceMinor() == minor)
				return i;
		return -1;
	}

	/**
	 * The highest minor version, source or target, of the operators in major version major; -1
	 * if there is none.
	 */
	public int getHighestMinor(int major) {
		int highest = -1;
		for (SMOImpl smo : smos) {
			if (smo.getSourceMajor() == major && smo.getSourceMinor() > highest)
				highest = smo.getSourceMinor();
			if (smo.getTargetMajor() == major && smo.getTargetMinor() > highest)
				highest = smo.getTargetMinor();
		}
		return highest;
	}

	/**
	 * True when every operator is complete.
	 */
	public boolean isComplete() {
		for (SMOImpl smo : smos)
			if (!smo.isComplete())
				return false;
		return true;
	}

	/**
	 * How many operators the two sequences share: from the front for inverse sequences, else
	 * walking back from the last index both have.
	 */
	public int getCommonHistoryIndex(SMOSequence other, boolean isInverse) {
		int index = 0;
		int limit = Math.min(size(), other.size());
		if (isInverse) {
			for (int i = 0; i < limit; i++) {
				if (get(i).equals(other.get(i)))
					index++;
				else
					break;
			}
			return index;
		}
		// Both walks compare the same index in each sequence; for sizes 5 and 3 the backward walk
		// checks indices 2, 1, 0, not the last two operators of the longer one.
		for (int i = limit - 1; i >= 0; i--) {
			if (get(i).equals(other.get(i)))
				index++;
			else
				break;
		}
		return index;
	}
}
