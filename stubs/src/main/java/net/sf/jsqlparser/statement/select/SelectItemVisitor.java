/* Stand-in for the jsqlparser library, written from this project's callers (003_cs, 004_prism). */
package net.sf.jsqlparser.statement.select;

public interface SelectItemVisitor {

	void visit(AllColumns allColumns);

	void visit(AllTableColumns allTableColumns);

	void visit(SelectExpressionItem selectExpressionItem);
}
