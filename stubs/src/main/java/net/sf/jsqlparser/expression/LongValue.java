/* Stand-in for the jsqlparser library, written from this project's callers (003_cs, 004_prism). */
package net.sf.jsqlparser.expression;

/** An integer literal. */
public class LongValue implements Expression {

	private long value;

	public LongValue(long value) {
		this.value = value;
	}

	public long getValue() {
		return value;
	}

	public void accept(ExpressionVisitor expressionVisitor) {
		expressionVisitor.visit(this);
	}

	public String toString() {
		return Long.toString(value);
	}
}
