package edu.ucla.cs.statistics;

/**
 * The number of revisions committed in one month of one year.
 */
public class MonthRevision {

	/**
	 * Month and year are kept as text, as set. revisions is 0 until set.
	 */
	private String month;
	private String year;
	private int revisions;

	public String getMonth() {
		return month;
	}
	public void setMonth(String month) {
		this.month = month;
	}
	public String getYear() {
		return year;
	}
	public void setYear(String year) {
		this.year = year;
	}
	public int getRevisions() {
		return revisions;
	}
	public void setRevisions(int revisions) {
		this.revisions = revisions;
	}
	
}
