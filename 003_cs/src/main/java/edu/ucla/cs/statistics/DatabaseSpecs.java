/*
 * Holds summary figures for one database's schema history: the first and last release labels, the
 * starting and ending sizes, and an evolution rate. It is a plain bean whose values are set by
 * callers, and it adds one helper that renders the rate as a percentage string.
 */
package edu.ucla.cs.statistics;

import java.text.DecimalFormat;

public class DatabaseSpecs {
	
	private String firstRelease;
	private String lastRelease;
	private int initialSize;
	private int endSize;
	private double databaseEvolutionRate;
	
	public String getFirstRelease() {
		return firstRelease;
	}
	public void setFirstRelease(String firstRelease) {
		this.firstRelease = firstRelease;
	}
	public String getLastRelease() {
		return lastRelease;
	}
	public void setLastRelease(String lastRelease) {
		this.lastRelease = lastRelease;
	}

	public int getInitialSize() {
		return initialSize;
	}	
	public void setInitialSize(int initialSize) {
		this.initialSize = initialSize;
	}
	public int getEndSize() {
		return endSize;
	}
	public void setEndSize(int endSize) {
		this.endSize = endSize;
	}
	
	public double getDatabaseEvolutionRate() {
		return databaseEvolutionRate;
	}
	
	public void setDatabaseEvolutionRate(double databaseEvolutionRate) {
		this.databaseEvolutionRate = databaseEvolutionRate;
	}
	
	/**
	 * The "%" pattern makes DecimalFormat multiply the stored rate by 100 and show no fraction
	 * digits, so a rate of 0.25 prints as "25%". Only the positive prefix and suffix are
	 * overridden here.
	 */
	public String getDatabaseEvolutionFactor(){
		DecimalFormat format = new DecimalFormat("%");
		format.setPositivePrefix("");
		format.setPositiveSuffix("%");
		return format.format(getDatabaseEvolutionRate());
	}

	
}
