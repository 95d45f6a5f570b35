/* Stand-in for the jsqlparser library, written from this project's callers (003_cs, 004_prism). */
package net.sf.jsqlparser.statement.select;

import net.sf.jsqlparser.expression.Expression;

/** The select item "expression [AS alias]". */
public class SelectExpressionItem implements SelectItem {

	private Expression expression;
	private String alias;

	public SelectExpressionItem(Expression expression, String alias) {
		this.expression = expression;
		this.alias = alias;
	}

	public Expression getExpression() {
		return expression;
	}

	public void accept(SelectItemVisitor selectItemVisitor) {
		selectItemVisitor.visit(this);
	}

	public String toString() {
		return expression + (alias == null ? "" : " AS " + alias);
	}
}
