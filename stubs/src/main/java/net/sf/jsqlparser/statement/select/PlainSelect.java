/* Stand-in for the jsqlparser library, written from this project's callers (003_cs, 004_prism). */
package net.sf.jsqlparser.statement.select;

import java.util.ArrayList;
import java.util.List;

import net.sf.jsqlparser.expression.Expression;

/**
 * SELECT [DISTINCT] items [FROM item joins] [WHERE cond] [GROUP BY ...] [HAVING cond]
 * [ORDER BY ...] [LIMIT ...].
 */
public class PlainSelect implements SelectBody {

	private boolean distinct;
	private List<SelectItem> selectItems = new ArrayList<SelectItem>();
	private FromItem fromItem;
	private List<Join> joins;
	private Expression where;
	private List<Expression> groupBy;
	private Expression having;
	private List<String> orderBy;
	private String limit;

	public void setDistinct(boolean distinct) {
		this.distinct = distinct;
	}

	public List getSelectItems() {
		return selectItems;
	}

	public FromItem getFromItem() {
		return fromItem;
	}

	public void setFromItem(FromItem fromItem) {
		this.fromItem = fromItem;
	}

	/** The items after the first of the FROM (Join elements), or null when there are none. */
	public List getJoins() {
		return joins;
	}

	public void setJoins(List<Join> joins) {
		this.joins = joins;
	}

	public Expression getWhere() {
		return where;
	}

	public void setWhere(Expression where) {
		this.where = where;
	}

	public void setGroupBy(List<Expression> groupBy) {
		this.groupBy = groupBy;
	}

	public void setHaving(Expression having) {
		this.having = having;
	}

	/** ORDER BY items as written ("expression [ASC|DESC]"). */
	public void setOrderBy(List<String> orderBy) {
		this.orderBy = orderBy;
	}

	/** LIMIT arguments as written. */
	public void setLimit(String limit) {
		this.limit = limit;
	}

	public void accept(SelectVisitor selectVisitor) {
		selectVisitor.visit(this);
	}

	private static String list(List<?> items) {
		String s = items.toString();
		return s.substring(1, s.length() - 1);
	}

	public String toString() {
		StringBuilder b = new StringBuilder("SELECT ");
		b.append(distinct ? "DISTINCT " : "").append(list(selectItems));
		if (fromItem != null) {
			b.append(" FROM ").append(fromItem);
			if (joins != null)
				for (Join join : joins)
					b.append(join);
		}
		if (where != null)
			b.append(" WHERE ").append(where);
		if (groupBy != null)
			b.append(" GROUP BY ").append(list(groupBy));
		if (having != null)
			b.append(" HAVING ").append(having);
		if (orderBy != null)
			b.append(" ORDER BY ").append(list(orderBy));
		if (limit != null)
			b.append(" LIMIT ").append(limit);
		return b.toString();
	}
}
