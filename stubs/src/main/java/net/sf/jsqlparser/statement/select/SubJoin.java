/* Stand-in for the jsqlparser library, written from this project's callers (003_cs, 004_prism). */
package net.sf.jsqlparser.statement.select;

/** A join in parentheses used as a FROM item: (left JOIN right ON ...) [alias]. */
public class SubJoin implements FromItem {

	private FromItem left;
	private Join join;
	private String alias;

	public SubJoin(FromItem left, Join join) {
		this.left = left;
		this.join = join;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public void accept(FromItemVisitor fromItemVisitor) {
		fromItemVisitor.visit(this);
	}

	public String toString() {
		return "(" + left + join + ")" + (alias == null ? "" : " AS " + alias);
	}
}
