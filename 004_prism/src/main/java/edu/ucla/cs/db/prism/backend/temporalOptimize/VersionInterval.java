/*
 * Pairs a version number with a half-open time range [startTime, endTime) stored as strings.
 * contains compares them with String.compareTo, so the ordering is lexicographic, and endTime must
 * be set before contains is called.
 */
package edu.ucla.cs.db.prism.backend.temporalOptimize;

public class VersionInterval {
	public int version;
	public String startTime;
	public String endTime;
	final public static String maximumTimeInstance = "\"9999-12-31\"";

	public VersionInterval() {
		version = -1;
		startTime = null;
		endTime = null;
	}

	public VersionInterval(int version, String startTime) {
		this.version = version;
		this.startTime = startTime;
		this.endTime = null;
	}

	public boolean contains(String timeInstance) {
		if (startTime.compareTo(timeInstance) <= 0
				&& timeInstance.compareTo(endTime) < 0)
			return true;
		else
			return false;
	}

	public String toString() {
		return "V(" + version + "): [" + startTime + "," + endTime + ")";
	}

}
