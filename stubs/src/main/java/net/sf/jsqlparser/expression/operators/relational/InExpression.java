/* Stand-in for the jsqlparser library, written from this project's callers (003_cs, 004_prism). */
package net.sf.jsqlparser.expression.operators.relational;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.ExpressionVisitor;

/** left [NOT] IN (list) or left [NOT] IN (SELECT ...). */
public class InExpression implements Expression {

	private Expression leftExpression;
	private ItemsList itemsList;
	private boolean not = false;

	public InExpression(Expression leftExpression, ItemsList itemsList) {
		this.leftExpression = leftExpression;
		this.itemsList = itemsList;
	}

	public Expression getLeftExpression() {
		return leftExpression;
	}

	public ItemsList getItemsList() {
		return itemsList;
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
		return leftExpression + (not ? " NOT" : "") + " IN " + itemsList;
	}
}
