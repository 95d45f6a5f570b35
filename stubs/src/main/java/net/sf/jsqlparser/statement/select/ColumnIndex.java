/* Stand-in for the jsqlparser library, written from this project's callers (003_cs, 004_prism). */
package net.sf.jsqlparser.statement.select;

/** A column given by its position in the select list, as in ORDER BY 2. */
public class ColumnIndex {

	private int index;

	public ColumnIndex(int index) {
		this.index = index;
	}

	public void accept(ColumnReferenceVisitor columnReferenceVisitor) {
		columnReferenceVisitor.visit(this);
	}

	public String toString() {
		return Integer.toString(index);
	}
}
