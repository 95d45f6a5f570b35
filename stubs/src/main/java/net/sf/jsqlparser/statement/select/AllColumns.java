/* Stand-in for the jsqlparser library, written from this project's callers (003_cs, 004_prism). */
package net.sf.jsqlparser.statement.select;

/** The select item "*". */
public class AllColumns implements SelectItem {

	public void accept(SelectItemVisitor selectItemVisitor) {
		selectItemVisitor.visit(this);
	}

	public String toString() {
		return "*";
	}
}
