/* Stand-in for the jsqlparser library, written from this project's callers (003_cs, 004_prism). */
package net.sf.jsqlparser.expression;

import net.sf.jsqlparser.expression.operators.relational.ExpressionList;

/** A function call: name(args), name(*) or name(DISTINCT args). */
public class Function implements Expression {

	private String name;
	private ExpressionList parameters;
	private boolean allColumns = false;
	private boolean distinct = false;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** The arguments; null for name() and name(*). */
	public ExpressionList getParameters() {
		return parameters;
	}

	public void setParameters(ExpressionList parameters) {
		this.parameters = parameters;
	}

	public void setAllColumns(boolean allColumns) {
		this.allColumns = allColumns;
	}

	public void setDistinct(boolean distinct) {
		this.distinct = distinct;
	}

	public void accept(ExpressionVisitor expressionVisitor) {
		expressionVisitor.visit(this);
	}

	public String toString() {
		String args = allColumns ? "(*)" : parameters == null ? "()" : parameters.toString();
		if (distinct)
			args = "(DISTINCT " + args.substring(1);
		return name + args;
	}
}
