package edu.ucla.cs.db.prism.backend.ded;

import java.io.Serializable;
import java.util.List;
import java.util.Vector;

/**
 * The DED sets of a sequence of schema changes, in order.
 */
public class DEDSetHistory implements Serializable {
	static final long serialVersionUID = 1;

	public Vector<DEDSet> dedSets = new Vector<DEDSet>();

	public DEDSetHistory() {
	}

	public DEDSetHistory(List<DEDSet> sets) {
		dedSets.addAll(sets);
	}

	public boolean add(DEDSet s) {
		return dedSets.add(s);
	}

	public DEDSet get(int i) {
		return dedSets.get(i);
	}

	/**
	 * The first set going from {major, minor} sourceVersion to {major, minor} targetVersion, or
	 * null.
	 */
	public DEDSet get(int[] sourceVersion, int[] targetVersion) {
		// Both arrays need at least two entries, {major, minor}. Null entries of the list are
		// skipped, and the earliest set with these versions wins over later ones.
		for (DEDSet s : dedSets) {
			if (s != null && s.sourceVersion == sourceVersion[0]
					&& s.minorSourceVersion == sourceVersion[1]
					&& s.targetVersion == targetVersion[0]
					&& s.minorTargetVersion == targetVersion[1])
				return s;
		}
		return null;
	}

	public int size() {
		return dedSets.size();
	}

	public String toString() {
		String str = "";
		for (DEDSet s : dedSets)
			str += s + "\n";
		return str;
	}

	/**
	 * The sets as HTML: the text with markup characters escaped and line breaks as <br>.
	 */
	public String toHTMLString() {
		// & is replaced first so that the &lt; and &gt; added after it are not escaped a second
		// time.
		return toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\n", "<br>\n");
	}
}
