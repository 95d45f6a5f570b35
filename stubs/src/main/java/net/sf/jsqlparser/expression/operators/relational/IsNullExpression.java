/* Stand-in for the jsqlparser library, written from this project's callers (003_cs, 004_prism). */
package net.sf.jsqlparser.expression.operators.relational;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.ExpressionVisitor;

/** left IS [NOT] NULL. */
public class IsNullExpression implements Expression {

	private Expression leftExpression;
	private boolean not = false;

	public IsNullExpression(Expression leftExpression) {
		this.leftExpression = leftExpression;
	}

	public Expression getLeftExpression() {
		return leftExpression;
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
		return leftExpression + " IS " + (not ? "NOT " : "") + "NULL";
	}
}
