/* Stand-in for the jsqlparser library, written from this project's callers (003_cs, 004_prism). */
package net.sf.jsqlparser.statement.select;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.ExpressionVisitor;
import net.sf.jsqlparser.expression.operators.relational.ItemsList;
import net.sf.jsqlparser.expression.operators.relational.ItemsListVisitor;

/** A SELECT nested in a FROM, in an expression, in IN (...) or as the rows of an INSERT. */
public class SubSelect implements FromItem, Expression, ItemsList {

	private SelectBody selectBody;
	private String alias;

	public SubSelect(SelectBody selectBody) {
		this.selectBody = selectBody;
	}

	public SelectBody getSelectBody() {
		return selectBody;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public void accept(FromItemVisitor fromItemVisitor) {
		fromItemVisitor.visit(this);
	}

	public void accept(ItemsListVisitor itemsListVisitor) {
		itemsListVisitor.visit(this);
	}

	public void accept(ExpressionVisitor expressionVisitor) {
		expressionVisitor.visit(this);
	}

	public String toString() {
		return "(" + selectBody + ")" + (alias == null ? "" : " AS " + alias);
	}
}
