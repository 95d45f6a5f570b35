package edu.ucla.cs.SMOsTranslator.Pattern.visitor;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.schema.Column;

/**
 * Finds the column a partition condition is written on: the first column met, left to right.
 */
public class PartitionConditionVisitor extends ExpressionWalker {

	private Column column;

	/**
	 * @return the partitioned column, or null when the condition names no column
	 */
	public Column getColumnFromPartitionCondition(Expression partitionCondition) {
		column = null;
		walk(partitionCondition);
		return column;
	}

	@Override
	public void visit(Column column) {
		// Keeps the first column: for a + b > 5 it is a, for 5 < b it is b.
		if (this.column == null)
			this.column = column;
	}
}
