package edu.ucla.cs.SMOsTranslator.Pattern.visitor;

import java.util.HashMap;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.update.Update;

/**
 * Replaces, in place, the table aliases that qualify the columns of an UPDATE with the names of
 * the tables: UPDATE orders o, customers c SET o.cname = c.name WHERE o.cid = c.id then reads
 * orders.cname = customers.name WHERE orders.cid = customers.id. The tables keep their aliases.
 */
public class ReplaceAliasVisitor extends ExpressionWalker {

	private HashMap<String, String> tableByAlias;

	public void replaceTable(Update update) {
		// Keys are lower-cased, so o and O name the same alias. If two tables share an alias, the
		// later one wins.
		tableByAlias = new HashMap<String, String>();
		for (Table table : update.getTables())
			if (table.getAlias() != null && !table.getAlias().isEmpty())
				tableByAlias.put(table.getAlias().toLowerCase(), table.getName());
		for (Object column : update.getColumns())
			walk((Expression) column);
		for (Object expression : update.getExpressions())
			walk((Expression) expression);
		walk(update.getWhere());
	}

	@Override
	public void visit(Column column) {
		// Unqualified columns keep their table, as do columns qualified by a name that is no
		// alias.
		if (column.getTable() != null && column.getTable().getName() != null
				&& tableByAlias.containsKey(column.getTable().getName().toLowerCase()))
			column.getTable().setName(tableByAlias.get(column.getTable().getName().toLowerCase()));
	}
}
