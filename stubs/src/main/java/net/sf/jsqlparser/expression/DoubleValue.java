/* Stand-in for the jsqlparser library, written from this project's callers (003_cs, 004_prism). */
package net.sf.jsqlparser.expression;

/** A decimal literal; printed as it was written. */
public class DoubleValue implements Expression {

	private String text;

	public DoubleValue(String text) {
		this.text = text;
	}

	public double getValue() {
		return Double.parseDouble(text);
	}

	public void accept(ExpressionVisitor expressionVisitor) {
		expressionVisitor.visit(this);
	}

	public String toString() {
		return text;
	}
}
