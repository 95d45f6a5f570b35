/* Stand-in for the jsqlparser library, written from this project's callers (003_cs, 004_prism). */
package net.sf.jsqlparser.statement.select;

import java.util.List;

import net.sf.jsqlparser.expression.Expression;

/**
 * One more item of a FROM: ", item" (simple) or "[kind] JOIN item [ON cond | USING (cols)]",
 * kind being e.g. "LEFT", "INNER", "CROSS" or "" for a plain JOIN.
 */
public class Join {

	private String kind;
	private FromItem rightItem;
	private Expression onExpression;
	private List<String> usingColumns;

	/** kind null makes a simple join (a comma in the FROM list). */
	public Join(String kind, FromItem rightItem) {
		this.kind = kind;
		this.rightItem = rightItem;
	}

	public FromItem getRightItem() {
		return rightItem;
	}

	public Expression getOnExpression() {
		return onExpression;
	}

	public void setOnExpression(Expression onExpression) {
		this.onExpression = onExpression;
	}

	public void setUsingColumns(List<String> usingColumns) {
		this.usingColumns = usingColumns;
	}

	public String toString() {
		if (kind == null)
			return ", " + rightItem;
		String s = " " + (kind.isEmpty() ? "" : kind + " ") + "JOIN " + rightItem;
		if (onExpression != null)
			s += " ON " + onExpression;
		if (usingColumns != null) {
			String cols = usingColumns.toString();
			s += " USING (" + cols.substring(1, cols.length() - 1) + ")";
		}
		return s;
	}
}
