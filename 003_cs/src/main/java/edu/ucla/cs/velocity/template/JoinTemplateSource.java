/*
 * Holds the two source table names, the joined table name and the join condition as plain strings
 * for a join template. Each setter and the typed constructor accept either strings or JSqlParser
 * objects, reducing a Table to getName() and an Expression to toString().
 */
package edu.ucla.cs.velocity.template;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.schema.Table;

public class JoinTemplateSource {
	private String table1;
	private String table2;
	private String whereCondition;
	private String joinedTable;
	
	public JoinTemplateSource(){
		
	}
	
	/**
	 * Every argument is dereferenced for its text, so passing a null table or condition throws
	 * NullPointerException.
	 */
	public JoinTemplateSource(Table t1, Table t2, Expression where, Table joined) {
		this.table1 = t1.getName();
		this.table2 = t2.getName();
		this.whereCondition = where.toString();
		this.joinedTable = joined.getName();
	}

	/**
	 * Takes the joined table third and the condition last, the reverse of the typed constructor's
	 * order.
	 */
	public JoinTemplateSource(String t1, String t2, String tjoin, String expression) {
		this.table1 = t1;
		this.table2 = t2;
		this.joinedTable = tjoin;
		this.whereCondition = expression;
	}

	public String getTable1() {
		return table1;
	}

	public void setTable1(Table table1) {
		this.table1 = table1.getName();
	}
	
	public void setTable1(String table1) {
		this.table1 = table1;
	}

	public String getTable2() {
		return table2;
	}

	public void setTable2(Table table2) {
		this.table2 = table2.getName();
	}

	public void setTable2(String table2) {
		this.table2 = table2;
	}

	public String getWhereCondition() {
		return whereCondition;
	}

	public void setWhereCondition(Expression whereCondition) {
		this.whereCondition = whereCondition.toString();
	}

	public void setWhereCondition(String whereCondition) {
		this.whereCondition = whereCondition;
	}

	public String getJoinedTable() {
		return joinedTable;
	}

	public void setJoinedTable(Table joinedTable) {
		this.joinedTable = joinedTable.getName();
	}

	public void setJoinedTable(String joinedTable) {
		this.joinedTable = joinedTable;
	}
}
