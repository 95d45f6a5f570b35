package edu.ucla.cs.SMOsTranslator.Pattern.visitor;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.schema.Column;

/**
 * Renames, in place, the table that qualifies the columns of a condition, e.g. a.id = b.id
 * becomes a_copy.id = b.id when a is replaced by a_copy.
 */
public class ReplaceJoinConditionTableVisitor extends ExpressionWalker {

	private String oldTable;
	private String newTable;

	/**
	 * Names compare ignoring case; a null condition is left alone.
	 */
	public void replaceTableInJoinCondition(String oldTable, String newTable, Expression joinCondition) {
		// oldTable must not be null. A column whose table has no name never matches.
		this.oldTable = oldTable;
		this.newTable = newTable;
		walk(joinCondition);
	}

	@Override
	public void visit(Column column) {
		// Unqualified columns are left unchanged, whatever table they belong to.
		if (column.getTable() != null && oldTable.equalsIgnoreCase(column.getTable().getName()))
			column.getTable().setName(newTable);
	}
}
