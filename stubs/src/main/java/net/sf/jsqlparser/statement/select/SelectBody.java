/* Stand-in for the jsqlparser library, written from this project's callers (003_cs, 004_prism). */
package net.sf.jsqlparser.statement.select;

/** A PlainSelect or a Union; toString() gives its SQL text, tables as "table AS alias". */
public interface SelectBody {

	void accept(SelectVisitor selectVisitor);
}
