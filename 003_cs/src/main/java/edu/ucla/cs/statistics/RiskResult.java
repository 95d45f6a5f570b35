/*
 * Collects one table's schema change counts and turns them into a weighted risk score, shown as a
 * percentage or as a background offset. Callers fill the counts and the type-change map through
 * setters, then call computeRiskFactor before reading the score, since the score starts at zero.
 */
package edu.ucla.cs.statistics;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Hashtable;
import java.util.Iterator;

public class RiskResult {
	private String table;
	private int rollbackCount;
	private int columnsEvolution;
	private int primaryKeyChanges;
	//belongs to a group of attribute that consitute a primarykeychanges
	private int foreignKeyChanges;
	
	//one column means one (index) key changed from the previous one
	private int indexChanges;
	
	//tracks if datatype are changes during the current version and a previous one
	private Hashtable<String, Hashtable<String, String>> typeChange;
	
	//risk computed by the application
	private double tableRiskFactor;
	
	/**
	 * Adds up the inner map sizes under every outer key, so it counts each individual type change.
	 * computeRiskFactor instead weighs only the number of outer keys. typeChange must be set
	 * first, because it starts null.
	 */
	public int getDataTypeChanges(){
		int changes = 0;
		Iterator it = typeChange.keySet().iterator();
		if(it != null){
			while(it.hasNext()){
				Hashtable<String, String> t = typeChange.get(it.next());
				changes = changes + t.size();
			}
			return changes;
		}else
			return 0;
	}
	
	public RiskResult(String table){
		this.table = table;
	}
	
	public String getTable() {
		return table;
	}
	public void setTable(String table) {
		this.table = table;
	}
	public int getRollbackCount() {
		return rollbackCount;
	}
	public void setRollbackCount(int rollbackCount) {
		this.rollbackCount = rollbackCount;
	}
	public int getColumnsEvolution() {
		return columnsEvolution;
	}
	public void setColumnsEvolution(int columnsDiffCount) {
		this.columnsEvolution = columnsDiffCount;
	}
	public Hashtable<String, Hashtable<String, String>> getTypeChange() {
		return typeChange;
	}
	public void setTypeChange(
			Hashtable<String, Hashtable<String, String>> typeChange) {
		this.typeChange = typeChange;
	}
	public int getPrimaryKeyChanges() {
		return primaryKeyChanges;
	}
	public void setPrimaryKeyChanges(int primaryKeyChanges) {
		this.primaryKeyChanges = primaryKeyChanges;
	}
	
	/**
	 * The "%" pattern multiplies by 100 and keeps no fraction digits, so a score of 0.42 gives
	 * "42%".
	 */
	public String getTableRiskFactor(){
		DecimalFormat format = new DecimalFormat("%");
		format.setPositivePrefix("");
		format.setPositiveSuffix("%");
		return format.format(tableRiskFactor);
	}
	
	public double getTableRisk(){
		return tableRiskFactor;
	}
	
	/**
	 * Each call adds to the stored score rather than replacing it, so it should run once after
	 * every count is set.
	 */
	public void computeRiskFactor(){
		tableRiskFactor += (StatisticsParameters.getRiskColumnsCount() * columnsEvolution);
		tableRiskFactor += ((StatisticsParameters.getRiskColumnsTypeChange() * typeChange.size()));
		tableRiskFactor += (StatisticsParameters.getRiskPrimaryKeyChange() * primaryKeyChanges);
		tableRiskFactor += (StatisticsParameters.getRiskForeignKeyChange() * foreignKeyChanges);
		tableRiskFactor += (StatisticsParameters.getRiskIndexChange() * indexChanges);
		tableRiskFactor += (StatisticsParameters.getRiskRollbackCount() * rollbackCount);
	}
	
	/**
	 * The score is rounded to two places before the offset is taken. For example, 0.254 rounds to
	 * 0.25 and gives "75.0%;". A score above 1 gives a negative offset.
	 */
	public String getBgPosition(){
		BigDecimal d = new BigDecimal(tableRiskFactor);
		d = d.setScale(2, BigDecimal.ROUND_HALF_UP);
		double risk = d.doubleValue();
		double shift = (1.0 - risk) * 100;
		return String.valueOf(shift) + "%;";
	}

	public int getForeignKeyChanges() {
		return foreignKeyChanges;
	}
	public void setForeignKeyChanges(int foreignKeyChanges) {
		this.foreignKeyChanges = foreignKeyChanges;
	}
	public int getIndexChanges() {
		return indexChanges;
	}

	public void setIndexChanges(int indexKeyChanges) {
		this.indexChanges = indexKeyChanges;
	}
}
