/* Stand-in for the jsqlparser library, written from this project's callers (003_cs, 004_prism). */
package net.sf.jsqlparser.expression.operators.relational;

import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.ExpressionVisitor;

/** left <> right (or !=, kept as written). */
public class NotEqualsTo extends BinaryExpression {

	private String operator;

	public NotEqualsTo(String operator) {
		this.operator = operator;
	}

	public void accept(ExpressionVisitor expressionVisitor) {
		expressionVisitor.visit(this);
	}

	public String getStringExpression() {
		return operator;
	}
}
