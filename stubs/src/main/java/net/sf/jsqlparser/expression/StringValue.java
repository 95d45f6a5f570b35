/* Stand-in for the jsqlparser library, written from this project's callers (003_cs, 004_prism). */
package net.sf.jsqlparser.expression;

/** A string literal; printed with the quotes it was written with ('...' or "..."). */
public class StringValue implements Expression {

	private String quoted;

	public StringValue(String quoted) {
		this.quoted = quoted;
	}

	/** The text between the quotes, as written. */
	public String getValue() {
		return quoted.substring(1, quoted.length() - 1);
	}

	public void accept(ExpressionVisitor expressionVisitor) {
		expressionVisitor.visit(this);
	}

	public String toString() {
		return quoted;
	}
}
