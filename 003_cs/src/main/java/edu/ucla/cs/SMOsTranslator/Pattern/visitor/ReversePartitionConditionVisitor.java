/*
 * Negates a condition by rebuilding it top down. reverseOf walks a node, and the matching visit
 * stores its negation in the reverse field. AND, OR and parentheses first call reverseOf on their
 * operands and then store their own result. A new node is made for every operator, but operands
 * such as columns, constants and IN lists are shared with the original rather than copied.
 */
package edu.ucla.cs.SMOsTranslator.Pattern.visitor;

import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.Between;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.GreaterThan;
import net.sf.jsqlparser.expression.operators.relational.GreaterThanEquals;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.IsNullExpression;
import net.sf.jsqlparser.expression.operators.relational.LikeExpression;
import net.sf.jsqlparser.expression.operators.relational.MinorThan;
import net.sf.jsqlparser.expression.operators.relational.MinorThanEquals;
import net.sf.jsqlparser.expression.operators.relational.NotEqualsTo;

/**
 * Builds the negation of a partition condition, so that the two partitions of a table hold all
 * its rows: comparisons are turned over (a > 1 gives a <= 1, a = 1 gives a <> 1), AND and OR are
 * exchanged (De Morgan), LIKE, IN, IS NULL and BETWEEN get or lose their NOT. The condition given
 * is left unchanged.
 */
public class ReversePartitionConditionVisitor extends ExpressionWalker {

	/**
	 * Result slot of the latest walk; nested reverseOf calls overwrite it, so each visit assigns
	 * it only after its operands are negated.
	 */
	private Expression reverse;

	/**
	 * @return the negated condition, or null for a null condition
	 */
	public Expression getReversePartitionCondition(Expression partitionCondition) {
		return partitionCondition == null ? null : reverseOf(partitionCondition);
	}

	/** Any other expression (a column or function used as a truth value) gets a NOT. */
	private Expression reverseOf(Expression expression) {
		reverse = null;
		walk(expression);
		// Nothing was stored when the node is not a condition, e.g. a column or function used as a
		// truth value: flag gives NOT (flag).
		if (reverse == null) {
			Parenthesis not = new Parenthesis(expression);
			not.setNot();
			reverse = not;
		}
		return reverse;
	}

	/**
	 * Only operand references are copied, so an in-place rename of a column later shows in both
	 * the condition and its negation.
	 */
	private static Expression operands(BinaryExpression reversed, BinaryExpression original) {
		reversed.setLeftExpression(original.getLeftExpression());
		reversed.setRightExpression(original.getRightExpression());
		return reversed;
	}

	/** AND binds tighter than OR: an OR operand of an AND is kept in parentheses. */
	private static Expression grouped(Expression expression) {
		// Reversing a = 1 OR b = 2 AND c = 3 gives a <> 1 AND (b <> 2 OR c <> 3); without the
		// parentheses it would read as (a <> 1 AND b <> 2) OR c <> 3.
		return expression instanceof OrExpression ? new Parenthesis(expression) : expression;
	}

	@Override
	public void visit(AndExpression andExpression) {
		// An AND carrying NOT is already negated, so its negation is the same AND without the
		// flag, with its operands untouched.
		if (andExpression.isNot()) {
			reverse = operands(new AndExpression(), andExpression);
			return;
		}
		// De Morgan: a > 1 AND b = 2 gives a <= 1 OR b <> 2; no grouping is needed, since AND
		// operands of an OR bind tighter anyway.
		OrExpression or = new OrExpression();
		or.setLeftExpression(reverseOf(andExpression.getLeftExpression()));
		or.setRightExpression(reverseOf(andExpression.getRightExpression()));
		reverse = or;
	}

	@Override
	public void visit(OrExpression orExpression) {
		if (orExpression.isNot()) {
			reverse = operands(new OrExpression(), orExpression);
			return;
		}
		AndExpression and = new AndExpression();
		and.setLeftExpression(grouped(reverseOf(orExpression.getLeftExpression())));
		and.setRightExpression(grouped(reverseOf(orExpression.getRightExpression())));
		reverse = and;
	}

	@Override
	public void visit(Parenthesis parenthesis) {
		// NOT (x) gives back (x); a plain (x) keeps its parentheses around the negated x.
		if (parenthesis.isNot())
			reverse = new Parenthesis(parenthesis.getExpression());
		else
			reverse = new Parenthesis(reverseOf(parenthesis.getExpression()));
	}

	@Override
	protected void visitCondition(Expression condition) {
		if (condition instanceof BinaryExpression && ((BinaryExpression) condition).isNot()) {
			// NOT a = 1 gives back a = 1
			BinaryExpression binary = (BinaryExpression) condition;
			// Each rebuilt node lacks the NOT flag, and NotEqualsTo keeps the operator text of the
			// original; LIKE is the only binary comparison left for the final else.
			if (binary instanceof NotEqualsTo)
				reverse = operands(new NotEqualsTo(binary.getStringExpression()), binary);
			else if (binary instanceof EqualsTo)
				reverse = operands(new EqualsTo(), binary);
			else if (binary instanceof GreaterThan)
				reverse = operands(new GreaterThan(), binary);
			else if (binary instanceof GreaterThanEquals)
				reverse = operands(new GreaterThanEquals(), binary);
			else if (binary instanceof MinorThan)
				reverse = operands(new MinorThan(), binary);
			else if (binary instanceof MinorThanEquals)
				reverse = operands(new MinorThanEquals(), binary);
			else
				reverse = operands(new LikeExpression(), binary);
		} else if (condition instanceof EqualsTo)
			reverse = operands(new NotEqualsTo("<>"), (BinaryExpression) condition);
		else if (condition instanceof NotEqualsTo)
			reverse = operands(new EqualsTo(), (BinaryExpression) condition);
		else if (condition instanceof GreaterThan)
			reverse = operands(new MinorThanEquals(), (BinaryExpression) condition);
		else if (condition instanceof GreaterThanEquals)
			reverse = operands(new MinorThan(), (BinaryExpression) condition);
		else if (condition instanceof MinorThan)
			reverse = operands(new GreaterThanEquals(), (BinaryExpression) condition);
		else if (condition instanceof MinorThanEquals)
			reverse = operands(new GreaterThan(), (BinaryExpression) condition);
		else if (condition instanceof LikeExpression) {
			// a LIKE 'x%' gives a NOT LIKE 'x%'.
			LikeExpression like = new LikeExpression();
			like.setNot();
			reverse = operands(like, (BinaryExpression) condition);
		} else if (condition instanceof InExpression) {
			InExpression in = (InExpression) condition;
			// The flag is flipped rather than set, so x NOT IN (1, 2) gives back x IN (1, 2),
			// sharing the items list; IS NULL and BETWEEN below follow the same rule.
			InExpression notIn = new InExpression(in.getLeftExpression(), in.getItemsList());
			notIn.setNot(!in.isNot());
			reverse = notIn;
		} else if (condition instanceof IsNullExpression) {
			IsNullExpression isNull = new IsNullExpression(((IsNullExpression) condition).getLeftExpression());
			isNull.setNot(!((IsNullExpression) condition).isNot());
			reverse = isNull;
		} else if (condition instanceof Between) {
			Between between = (Between) condition;
			Between notBetween = new Between(between.getLeftExpression(), between.getBetweenExpressionStart(),
					between.getBetweenExpressionEnd());
			notBetween.setNot(!between.isNot());
			reverse = notBetween;
		}
	}
}
