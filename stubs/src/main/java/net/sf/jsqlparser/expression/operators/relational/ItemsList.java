/* Stand-in for the jsqlparser library, written from this project's callers (003_cs, 004_prism). */
package net.sf.jsqlparser.expression.operators.relational;

/** The rows of an INSERT or the right side of IN: an ExpressionList or a SubSelect. */
public interface ItemsList {

	void accept(ItemsListVisitor itemsListVisitor);
}
