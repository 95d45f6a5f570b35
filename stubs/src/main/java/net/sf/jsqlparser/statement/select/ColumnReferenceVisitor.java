/* Stand-in for the jsqlparser library, written from this project's callers (003_cs, 004_prism). */
package net.sf.jsqlparser.statement.select;

import net.sf.jsqlparser.schema.Column;

/** Visits a column named either by name (Column) or by position (ColumnIndex). */
public interface ColumnReferenceVisitor {

	void visit(Column column);

	void visit(ColumnIndex columnIndex);
}
