/* Stand-in for the jsqlparser library, written from this project's callers (003_cs, 004_prism). */
package net.sf.jsqlparser.expression;

/** An operator between two expressions, optionally negated with NOT. */
public abstract class BinaryExpression implements Expression {

	private Expression leftExpression;
	private Expression rightExpression;
	private boolean not = false;

	public Expression getLeftExpression() {
		return leftExpression;
	}

	public void setLeftExpression(Expression expression) {
		leftExpression = expression;
	}

	public Expression getRightExpression() {
		return rightExpression;
	}

	public void setRightExpression(Expression expression) {
		rightExpression = expression;
	}

	public void setNot() {
		not = true;
	}

	public boolean isNot() {
		return not;
	}

	/** The operator as written in SQL, e.g. "=" or "AND". */
	public abstract String getStringExpression();

	public String toString() {
		String s = leftExpression + " " + getStringExpression() + " " + rightExpression;
		if (!not)
			return s;
		// NOT binds tighter than AND and OR, so a negated AND/OR keeps its operands together.
		return getStringExpression().equals("AND") || getStringExpression().equals("OR") ? "NOT (" + s + ")" : "NOT " + s;
	}
}
