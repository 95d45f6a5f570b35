/* Stand-in for the jsqlparser library, written from this project's callers (003_cs, 004_prism). */
package net.sf.jsqlparser.statement.select;

/** What a FROM or a JOIN names: a Table, a SubSelect or a SubJoin. */
public interface FromItem {

	void accept(FromItemVisitor fromItemVisitor);
}
