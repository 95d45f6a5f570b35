package edu.ucla.cs.SMOsTranslator.Pattern.visitor;

import java.util.ArrayList;

import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.schema.Column;

/**
 * Finds the join columns a join leaves twice: in a.x = b.y with x and y different names, both
 * columns reach the joined table, and the right one (y) is redundant. An equi-join on the same
 * name leaves a single column.
 */
public class ColumnJoinVisitor extends ExpressionWalker {

	/**
	 * A new list is made on each call. Duplicates are kept: a.x = b.y AND c.x = d.y gives y twice.
	 */
	private ArrayList<String> differentColumns;

	/**
	 * @return the names of the redundant join columns; empty for a null condition
	 */
	public ArrayList<String> getJoinDifferentColumns(Expression joinCondition) {
		differentColumns = new ArrayList<String>();
		walk(joinCondition);
		return differentColumns;
	}

	/**
	 * Neither side of an OR is searched, so an equality under OR never counts as a join column.
	 */
	@Override
	public void visit(OrExpression orExpression) {
	}

	@Override
	protected void visitCondition(Expression condition) {
		// Only an un-negated column = column counts; a.x > b.y and NOT a.x = b.y add nothing.
		if (condition instanceof EqualsTo && isColumnComparison(condition) && !((BinaryExpression) condition).isNot()) {
			Column left = (Column) ((EqualsTo) condition).getLeftExpression();
			Column right = (Column) ((EqualsTo) condition).getRightExpression();
			// a.id = b.ID counts as one name and adds nothing; the right name is added as written.
			if (!left.getColumnName().equalsIgnoreCase(right.getColumnName()))
				differentColumns.add(right.getColumnName());
		}
	}
}
