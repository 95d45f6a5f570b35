package edu.ucla.cs.db.prism.backend.ded;

import java.io.Serializable;
import java.util.Vector;

/**
 * The DEDs of one schema change, from version sourceVersion.minorSourceVersion to
 * targetVersion.minorTargetVersion.
 */
public class DEDSet implements Serializable {
	static final long serialVersionUID = 1;

	public Vector<DED> deds = new Vector<DED>();
	public int sourceVersion;
	public int minorSourceVersion;
	public int targetVersion;
	public int minorTargetVersion;

	public DEDSet() {
	}

	/**
	 * The four numbers only label the set; add does not check that a DED belongs to these
	 * versions.
	 */
	public DEDSet(int sourceMajor, int sourceMinor, int targetMajor, int targetMinor) {
		this.sourceVersion = sourceMajor;
		this.minorSourceVersion = sourceMinor;
		this.targetVersion = targetMajor;
		this.minorTargetVersion = targetMinor;
	}

	public boolean add(DED d) {
		return deds.add(d);
	}

	/**
	 * Adds the DEDs of the other set (shared, not copied); the versions of this set stay.
	 */
	public boolean addAll(DEDSet s) {
		return deds.addAll(s.deds);
	}

	public DED get(int i) {
		return deds.get(i);
	}

	public int size() {
		return deds.size();
	}

	/**
	 * The DEDs one after the other, without the version line.
	 */
	public String toStringNoMetadata() {
		String str = "";
		// Each DED already ends with ";\n" and gets one more newline, so DEDs are separated by a
		// blank line.
		for (int i = 0; i < deds.size(); i++)
			str += deds.get(i).toStringNoMetadata() + "\n";
		return str;
	}

	/**
	 * A version line, then each DED with its metadata.
	 */
	public String toString() {
		// E.g. versions 1.0 to 2.1 give "// DEDs v1.0 -> v2.1".
		String str = "// DEDs v" + sourceVersion + "." + minorSourceVersion + " -> v"
				+ targetVersion + "." + minorTargetVersion + "\n";
		for (int i = 0; i < deds.size(); i++)
			str += deds.get(i).toString() + "\n";
		return str;
	}
}
