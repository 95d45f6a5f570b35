package edu.ucla.cs.SMOsTranslator.Pattern.visitor;

import java.util.HashMap;

import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.schema.Column;

/**
 * Collects the equi-join pairs column = column of the conjuncts of a WHERE condition. An OR
 * does not join, so it is not looked into.
 */
public class WhereJoinVisitor extends ExpressionWalker {

	/**
	 * Filled during one call. A second equality with the same left column replaces the right
	 * column of the first.
	 */
	private HashMap<Column, Column> joinColumns;

	/**
	 * @return left column to right column of each equi-join; empty for a null condition
	 */
	public HashMap<Column, Column> GetColumnFromJoin(Expression whereCondition) {
		// A new map on every call, so a map already returned is not changed by later calls.
		joinColumns = new HashMap<Column, Column>();
		walk(whereCondition);
		return joinColumns;
	}

	@Override
	public void visit(OrExpression orExpression) {
	}

	@Override
	protected void visitCondition(Expression condition) {
		// The casts rely on both sides being columns, as isColumnComparison checks.
		if (condition instanceof EqualsTo && isColumnComparison(condition) && !((BinaryExpression) condition).isNot())
			joinColumns.put((Column) ((EqualsTo) condition).getLeftExpression(),
					(Column) ((EqualsTo) condition).getRightExpression());
	}
}
