/* Stand-in for the jsqlparser library, written from this project's callers (003_cs, 004_prism). */
package net.sf.jsqlparser.statement.select;

/** One item of a select list: AllColumns, AllTableColumns or SelectExpressionItem. */
public interface SelectItem {

	void accept(SelectItemVisitor selectItemVisitor);
}
