/* Stand-in for the jsqlparser library, written from this project's callers (003_cs, 004_prism). */
package net.sf.jsqlparser.statement.select;

import java.util.ArrayList;
import java.util.List;

/** select UNION [ALL] select [UNION [ALL] select ...]. */
public class Union implements SelectBody {

	private List<PlainSelect> plainSelects = new ArrayList<PlainSelect>();
	private List<Boolean> all = new ArrayList<Boolean>();

	public List<PlainSelect> getPlainSelects() {
		return plainSelects;
	}

	/** Adds a select, joined to the previous one by UNION ALL when all is true. */
	public void add(PlainSelect plainSelect, boolean all) {
		plainSelects.add(plainSelect);
		this.all.add(all);
	}

	public void accept(SelectVisitor selectVisitor) {
		selectVisitor.visit(this);
	}

	/**
	 * Unlike jsqlparser's Union, this keeps no ORDER BY or LIMIT for the whole union.
	 */
	public String toString() {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < plainSelects.size(); i++) {
			if (i > 0)
				b.append(all.get(i) ? " UNION ALL " : " UNION ");
			b.append(plainSelects.get(i));
		}
		return b.toString();
	}
}
