/* Stand-in for the jsqlparser library, written from this project's callers (003_cs, 004_prism). */
package net.sf.jsqlparser.expression;

/** Any SQL expression; toString() gives its SQL text. */
public interface Expression {

	void accept(ExpressionVisitor expressionVisitor);
}
