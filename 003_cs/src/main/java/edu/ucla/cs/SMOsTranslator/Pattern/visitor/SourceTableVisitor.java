/*
 * Collects the tables an INSERT reads by dispatching its items list. A subquery is walked into its
 * SELECT body, whose FROM item and join targets are visited in order, and each Table met is
 * appended as it is, alias included.
 */
package edu.ucla.cs.SMOsTranslator.Pattern.visitor;

import java.util.ArrayList;

import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.ItemsListVisitor;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.select.FromItemVisitor;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectVisitor;
import net.sf.jsqlparser.statement.select.SubJoin;
import net.sf.jsqlparser.statement.select.SubSelect;
import net.sf.jsqlparser.statement.select.Union;

/**
 * Collects the tables an INSERT ... SELECT reads: the FROM table and the tables joined to it,
 * with their aliases, in FROM order.
 */
public class SourceTableVisitor implements ItemsListVisitor, SelectVisitor, FromItemVisitor {

	private ArrayList<Table> tables;

	/**
	 * @return the source tables; empty for an INSERT ... VALUES
	 */
	public ArrayList<Table> getTablesFromInsert(Insert insert) {
		tables = new ArrayList<Table>();
		// The items list dispatches to visit(SubSelect) or visit(ExpressionList); VALUES adds
		// nothing.
		insert.getItemsList().accept(this);
		return tables;
	}

	@Override
	public void visit(SubSelect subSelect) {
		// Also reached for a derived table in FROM, so the tables inside it are collected in its
		// place.
		subSelect.getSelectBody().accept(this);
	}

	@Override
	public void visit(ExpressionList expressionList) {
	}

	@Override
	public void visit(PlainSelect plainSelect) {
		if (plainSelect.getFromItem() != null)
			plainSelect.getFromItem().accept(this);
		if (plainSelect.getJoins() != null)
			for (Object join : plainSelect.getJoins())
				((Join) join).getRightItem().accept(this);
	}

	/**
	 * A UNION body adds no tables.
	 */
	@Override
	public void visit(Union union) {
	}

	@Override
	public void visit(Table table) {
		tables.add(table);
	}

	/**
	 * A parenthesised join in FROM contributes none of its tables.
	 */
	@Override
	public void visit(SubJoin subjoin) {
	}
}
