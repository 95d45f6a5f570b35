/*
 * Stores version intervals and looks them up by time or by version number, using linear scans that
 * return the first match. SetEndTime must run after all intervals are added. It closes each
 * interval at the start time of the next version number and gives the highest version
 * maximumTimeInstance; only after that can getByTime and contains work.
 */
package edu.ucla.cs.db.prism.backend.temporalOptimize;

import java.util.Vector;

public class VersionIntervalSet {
	public Vector<VersionInterval> versionIntervals = new Vector<VersionInterval>();

	public VersionIntervalSet() {
	}

	public VersionInterval getByTime(String timeInstance) {
		for (int i = 0; i < versionIntervals.size(); i++)
			if (versionIntervals.get(i).contains(timeInstance))
				return versionIntervals.get(i);
		return null;
	}

	public VersionInterval getByVersion(int version) {
		for (int i = 0; i < versionIntervals.size(); i++)
			if (versionIntervals.get(i).version == version)
				return versionIntervals.get(i);
		return null;
	}

	/**
	 * Versions must have no gaps: if version+1 is missing for any version below the maximum, it
	 * prints an error and exits the JVM with status 0.
	 */
	public void SetEndTime() {
		int maxVersion = getLastVersion().version;
		for (int i = 0; i < versionIntervals.size(); i++) {
			int thisVersion = versionIntervals.get(i).version;
			if (thisVersion == maxVersion)
				versionIntervals.get(i).endTime = VersionInterval.maximumTimeInstance;
			else {
				VersionInterval nextVI = getByVersion(thisVersion + 1);
				if (nextVI == null) {
					System.err
							.println("Error: discontinued version time information");
					System.exit(0);
				} else
					versionIntervals.get(i).endTime = nextVI.startTime;
			}
		}
	}

	public Vector<Integer> getAllVersions() {
		Vector<Integer> allVersions = new Vector<Integer>();
		for (int i = 0; i < versionIntervals.size(); i++)
			allVersions.add(new Integer(versionIntervals.get(i).version));
		return allVersions;
	}

	/**
	 * Minimum by version number; requires a non-empty set, because it reads get(0) first.
	 */
	public VersionInterval getFirstVersion() {
		VersionInterval vi = versionIntervals.get(0);
		for (int i = 1; i < versionIntervals.size(); i++)
			if (versionIntervals.get(i).version < vi.version)
				vi = versionIntervals.get(i);
		return vi;
	}

	public VersionInterval getLastVersion() {
		VersionInterval vi = versionIntervals.get(0);
		for (int i = 1; i < versionIntervals.size(); i++)
			if (versionIntervals.get(i).version > vi.version)
				vi = versionIntervals.get(i);
		return vi;
	}

	public String toString() {
		String str = "";
		for (int i = 0; i < versionIntervals.size(); i++) {
			str += versionIntervals.get(i).toString() + "\n";
		}
		return str;
	}
}
