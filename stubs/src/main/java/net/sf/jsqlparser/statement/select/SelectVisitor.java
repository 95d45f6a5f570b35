/* Stand-in for the jsqlparser library, written from this project's callers (003_cs, 004_prism). */
package net.sf.jsqlparser.statement.select;

public interface SelectVisitor {

	void visit(PlainSelect plainSelect);

	void visit(Union union);
}
