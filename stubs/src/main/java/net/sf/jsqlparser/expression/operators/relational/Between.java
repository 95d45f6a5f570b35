/* Stand-in for the jsqlparser library, written from this project's callers (003_cs, 004_prism). */
package net.sf.jsqlparser.expression.operators.relational;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.ExpressionVisitor;

/** left [NOT] BETWEEN start AND end. */
public class Between implements Expression {

	private Expression leftExpression;
	private Expression betweenExpressionStart;
	private Expression betweenExpressionEnd;
	private boolean not = false;

	/**
	 * Operands are set only here: unlike the library's Between, this stub has no setters for the
	 * left, start or end expression.
	 */
	public Between(Expression left, Expression start, Expression end) {
		leftExpression = left;
		betweenExpressionStart = start;
		betweenExpressionEnd = end;
	}

	public Expression getLeftExpression() {
		return leftExpression;
	}

	public Expression getBetweenExpressionStart() {
		return betweenExpressionStart;
	}

	public Expression getBetweenExpressionEnd() {
		return betweenExpressionEnd;
	}

	public boolean isNot() {
		return not;
	}

	public void setNot(boolean not) {
		this.not = not;
	}

	public void accept(ExpressionVisitor expressionVisitor) {
		expressionVisitor.visit(this);
	}

	public String toString() {
		return leftExpression + (not ? " NOT" : "") + " BETWEEN " + betweenExpressionStart + " AND " + betweenExpressionEnd;
	}
}
