/* Stand-in for the jsqlparser library, written from this project's callers (003_cs, 004_prism). */
package net.sf.jsqlparser.statement.select;

import net.sf.jsqlparser.schema.Table;

public interface FromItemVisitor {

	void visit(Table tableName);

	void visit(SubSelect subSelect);

	void visit(SubJoin subjoin);
}
