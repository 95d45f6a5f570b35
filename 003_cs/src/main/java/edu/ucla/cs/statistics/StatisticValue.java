/*
 * Holds a mutable pair, a string x and an int y, each set and read on its own.
 */
package edu.ucla.cs.statistics;

public class StatisticValue {

	private String x;
	private int y;
	
	public int getY() {
		return y;
	}
	public void setY(int count) {
		this.y = count;
	}
	public String getX() {
		return x;
	}
	public void setX(String x) {
		this.x = x;
	}
	
}
