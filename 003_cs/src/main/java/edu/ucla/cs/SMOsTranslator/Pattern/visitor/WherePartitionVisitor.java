package edu.ucla.cs.SMOsTranslator.Pattern.visitor;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;

/**
 * Reads the partition part of a WHERE condition: its conjuncts that are not a comparison of two
 * columns (a join), e.g. p.price > 3 in p.id = k.id AND p.price > 3.
 */
public class WherePartitionVisitor extends ExpressionWalker {

	private Expression partition;

	/**
	 * @return the partition conjuncts joined by AND, or null when there are none
	 */
	public Expression getPartitionCondition(Expression whereCondition) {
		partition = null;
		walk(whereCondition);
		return partition;
	}

	@Override
	public void visit(AndExpression andExpression) {
		// NOT (a AND b) cannot be split into conjuncts, so it is kept whole.
		if (andExpression.isNot())
			partition = conjunction(partition, andExpression);
		else
			visitBinaryExpression(andExpression);
	}

	/** An alternative is kept whole. */
	@Override
	public void visit(OrExpression orExpression) {
		// Splitting an OR would change what it selects, so it is kept as one conjunct.
		partition = conjunction(partition, orExpression);
	}

	@Override
	public void visit(Parenthesis parenthesis) {
		// A negated parenthesis or (a OR b) is kept with its parentheses, so the OR keeps its
		// grouping once ANDed with the rest. Other parentheses are looked through.
		if (parenthesis.isNot() || parenthesis.getExpression() instanceof OrExpression)
			partition = conjunction(partition, parenthesis);
		else
			walk(parenthesis.getExpression());
	}

	@Override
	protected void visitCondition(Expression condition) {
		// The complement of the join part: anything that is not a column comparison goes to the
		// partition.
		if (!isColumnComparison(condition))
			partition = conjunction(partition, condition);
	}
}
