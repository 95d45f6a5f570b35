package edu.ucla.cs.SMOsTranslator.Pattern.visitor;

import java.util.ArrayList;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.AllTableColumns;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectExpressionItem;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.SelectItemVisitor;
import net.sf.jsqlparser.statement.select.SelectVisitor;
import net.sf.jsqlparser.statement.select.SubSelect;
import net.sf.jsqlparser.statement.select.Union;
import net.sf.jsqlparser.statement.update.Update;

/**
 * Extracts the columns a statement reads or writes.
 */
public class ExtractColumnsVisitor extends ExpressionWalker implements SelectVisitor, SelectItemVisitor {

	/**
	 * Besides the list, null carries "all columns" from the AllColumns visits back to the callers.
	 */
	private ArrayList<Column> columns;

	/**
	 * The columns of the select list of an INSERT ... SELECT, in order.
	 * 
	 * @return the selected columns, or null when the SELECT takes all the columns (*) or the
	 *         INSERT has no SELECT
	 */
	public ArrayList<Column> getSelectedColumns(Insert insert) {
		// Reset so that an INSERT ... VALUES returns null rather than the list from a previous
		// call.
		columns = null;
		if (insert.getItemsList() instanceof SubSelect) {
			columns = new ArrayList<Column>();
			((SubSelect) insert.getItemsList()).getSelectBody().accept(this);
		}
		return columns;
	}

	/**
	 * Every column an UPDATE names: the SET columns, their values and the WHERE condition.
	 */
	public ArrayList<Column> getColumnInUpdate(Update update) {
		columns = new ArrayList<Column>();
		for (Object column : update.getColumns())
			walk((Expression) column);
		for (Object expression : update.getExpressions())
			walk((Expression) expression);
		walk(update.getWhere());
		return columns;
	}

	@Override
	public void visit(PlainSelect plainSelect) {
		for (Object item : plainSelect.getSelectItems()) {
			((SelectItem) item).accept(this);
			// After a * item the list is null and a later add would throw, so the loop stops.
			if (columns == null)
				return;
		}
	}

	@Override
	public void visit(Union union) {
	}

	@Override
	public void visit(AllColumns allColumns) {
		columns = null;
	}

	@Override
	public void visit(AllTableColumns allTableColumns) {
		columns = null;
	}

	@Override
	public void visit(SelectExpressionItem selectExpressionItem) {
		// Only a bare column is kept. a.x + 1 or f(a.x) in the select list is skipped without
		// being walked.
		if (selectExpressionItem.getExpression() instanceof Column)
			columns.add((Column) selectExpressionItem.getExpression());
	}

	@Override
	public void visit(Column column) {
		// Reached only from the UPDATE walk, because select items never walk their expressions.
		columns.add(column);
	}
}
