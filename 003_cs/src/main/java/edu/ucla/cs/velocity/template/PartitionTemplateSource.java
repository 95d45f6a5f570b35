/*
 * Holds a table name, two partition table names and their conditions for the partition template.
 * Partition names get fixed suffixes: the static helpers and the setters both append _part1 for
 * the first partition and _part2 for the second.
 */
package edu.ucla.cs.velocity.template;

public class PartitionTemplateSource {
	private String tableName;
	private String tablePartition1;
	private String tablePartition2;
	private String partitionCondition1;
	private String partitionCondition2;
	
	public static final String partition1Suffix = "_part1";
	public static final String partition2Suffix = "_part2";
	
	/**
	 * For example, "orders" gives "orders_part1", the same value setTablePartition1("orders")
	 * stores.
	 */
	public static String getKeptPartitionTable(String tableName){
		return tableName + partition1Suffix;
	}
	
	public static String getDroppedPartitionTable(String tableName){
		return tableName + partition2Suffix;
	}
	
	public String getTableName() {
		return tableName;
	}
	
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
	
	public String getTablePartition1() {
		return tablePartition1;
	}
	
	/**
	 * Appends the suffix on every call, so passing "orders_part1" stores "orders_part1_part1";
	 * pass the base table name.
	 */
	public void setTablePartition1(String tablePartition1) {
		this.tablePartition1 = tablePartition1 + partition1Suffix;
	}
	
	public String getTablePartition2() {
		return tablePartition2;
	}
	
	public void setTablePartition2(String tablePartition2) {
		this.tablePartition2 = tablePartition2 + partition2Suffix;
	}

	public String getPartitionCondition1() {
		return partitionCondition1;
	}

	public void setPartitionCondition1(String partitionCondition1) {
		this.partitionCondition1 = partitionCondition1;
	}

	public String getPartitionCondition2() {
		return partitionCondition2;
	}

	public void setPartitionCondition2(String partitionCondition2) {
		this.partitionCondition2 = partitionCondition2;
	}
}
