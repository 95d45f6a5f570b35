package edu.ucla.cs.SMOsTranslator.Pattern.visitor;

import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectVisitor;
import net.sf.jsqlparser.statement.select.SubSelect;
import net.sf.jsqlparser.statement.select.Union;

/**
 * Reads the condition of an INSERT ... SELECT and its join part.
 */
public class WhereConditionVisitor extends ExpressionWalker implements SelectVisitor {

	/**
	 * Built up during one call. Each public method resets it first, so an instance serves one call
	 * at a time.
	 */
	private Expression condition;

	/**
	 * The condition of the SELECT of an INSERT: the ON conditions of its joins and its WHERE,
	 * joined by AND.
	 * 
	 * @return the condition, or null for an INSERT ... VALUES or a SELECT without condition
	 */
	public Expression getWhereCondition(Insert insert) {
		// Reset so a condition from an earlier call does not carry over.
		condition = null;
		// Only INSERT ... SELECT has a condition. An INSERT ... VALUES leaves it null.
		if (insert.getItemsList() instanceof SubSelect)
			((SubSelect) insert.getItemsList()).getSelectBody().accept(this);
		return condition;
	}

	/**
	 * The column = column conjuncts of a condition, joined by AND; an OR is not looked into.
	 * 
	 * @return the join condition, or null when there is none
	 */
	public Expression getWhereJoinCondition(Expression whereCondition) {
		condition = null;
		walk(whereCondition);
		return condition;
	}

	@Override
	public void visit(PlainSelect plainSelect) {
		// getJoins is null when the FROM has no joins. Every ON condition is ANDed in before the
		// WHERE.
		if (plainSelect.getJoins() != null)
			for (Object join : plainSelect.getJoins())
				condition = conjunction(condition, ((Join) join).getOnExpression());
		condition = conjunction(condition, plainSelect.getWhere());
	}

	/**
	 * A UNION gives no condition, so the result stays null.
	 */
	@Override
	public void visit(Union union) {
	}

	@Override
	public void visit(AndExpression andExpression) {
		// NOT (a AND b) is not the conjunction of a and b, so none of it is taken.
		if (!andExpression.isNot())
			visitBinaryExpression(andExpression);
	}

	@Override
	public void visit(OrExpression orExpression) {
	}

	@Override
	public void visit(Parenthesis parenthesis) {
		// A negated parenthesis is skipped. A plain one is looked through.
		if (!parenthesis.isNot())
			walk(parenthesis.getExpression());
	}

	@Override
	protected void visitCondition(Expression expression) {
		// Only a non-negated column = column joins. A <> or a NOT a = b does not.
		if (expression instanceof EqualsTo && isColumnComparison(expression) && !((BinaryExpression) expression).isNot())
			condition = conjunction(condition, expression);
	}
}
