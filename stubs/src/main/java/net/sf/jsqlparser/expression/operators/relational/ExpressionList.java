/* Stand-in for the jsqlparser library, written from this project's callers (003_cs, 004_prism). */
package net.sf.jsqlparser.expression.operators.relational;

import java.util.ArrayList;
import java.util.List;

/** A parenthesised list of expressions. */
public class ExpressionList implements ItemsList {

	private List expressions;

	public ExpressionList(List expressions) {
		this.expressions = expressions;
	}

	public List getExpressions() {
		return expressions;
	}

	public void accept(ItemsListVisitor itemsListVisitor) {
		itemsListVisitor.visit(this);
	}

	public String toString() {
		StringBuilder b = new StringBuilder("(");
		for (int i = 0; i < expressions.size(); i++)
			b.append(i > 0 ? ", " : "").append(expressions.get(i));
		return b.append(")").toString();
	}
}
