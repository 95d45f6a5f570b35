/*
 * Rewrites a jsqlparser expression tree in place so that column references point at one table
 * object. aliasExpression is the entry point: it builds a visitor and lets the expression dispatch
 * to it. Each compound node (binary operators, function arguments, parentheses, BETWEEN, IN lists,
 * IS NULL) passes the visitor on to its children. Only visit(Column) changes anything, by calling
 * setTable; literals and subselects end the walk. The visitor keeps no state beyond its two
 * tables, which it never changes, so one instance could serve several expressions.
 */
package edu.ucla.cs.db.prism.backend.rewrite.update;

import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.ExpressionVisitor;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.NullValue;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.operators.arithmetic.Addition;
import net.sf.jsqlparser.expression.operators.arithmetic.Division;
import net.sf.jsqlparser.expression.operators.arithmetic.Multiplication;
import net.sf.jsqlparser.expression.operators.arithmetic.Subtraction;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.Between;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.GreaterThan;
import net.sf.jsqlparser.expression.operators.relational.GreaterThanEquals;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.IsNullExpression;
import net.sf.jsqlparser.expression.operators.relational.LikeExpression;
import net.sf.jsqlparser.expression.operators.relational.MinorThan;
import net.sf.jsqlparser.expression.operators.relational.MinorThanEquals;
import net.sf.jsqlparser.expression.operators.relational.NotEqualsTo;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.SubSelect;

/**
 * Qualifies the column references of an expression with the alias of table t: an unqualified
 * column of prismTable (any unqualified column when prismTable is null), or a column qualified
 * with t's name, is printed as alias.column afterwards. For example, with t = T aliased T,
 * "b + 1" becomes "T.b + 1" and "a = 3" becomes "T.a = 3".
 */
public class ExpressionAliasInjectorVisitor implements ExpressionVisitor {

	/**
	 * Every matched column is attached to this table. Its name is read only when a visited column
	 * is already qualified.
	 */
	Table t = null;
	/**
	 * Only its column list is consulted, through hasColumn, and only for columns that have no
	 * qualifier.
	 */
	edu.ucla.cs.db.prism.backend.schema.Table prismTable;

	public ExpressionAliasInjectorVisitor(Table t, edu.ucla.cs.db.prism.backend.schema.Table prismTable) {
		this.t = t;
		this.prismTable = prismTable;
	}

	/**
	 * A null expression is skipped, so a caller can pass an absent clause without checking it
	 * first.
	 */
	public static void aliasExpression(Expression e, Table t, edu.ucla.cs.db.prism.backend.schema.Table prismTable) {
		if (e != null)
			e.accept(new ExpressionAliasInjectorVisitor(t, prismTable));
	}

	/**
	 * Each column is handled on its own, so the order in which the two operands are visited does
	 * not change the result.
	 */
	private void visitBinary(BinaryExpression b) {
		b.getLeftExpression().accept(this);
		b.getRightExpression().accept(this);
	}

	/**
	 * A column counts as unqualified when it has no table or a table without a name. Example: with
	 * prismTable columns a and b and t named T, an unqualified c stays as it is, an unqualified a
	 * gets T, and S.a stays as it is, because only a qualifier that equals T's name exactly
	 * (case-sensitive) is replaced.
	 */
	public void visit(Column column) {
		Table ct = column.getTable();
		boolean unqualified = ct == null || ct.getName() == null;
		if ((unqualified && (prismTable == null || prismTable.hasColumn(column.getColumnName())))
				|| (!unqualified && ct.getName().equals(t.getName())))
			column.setTable(t);
	}

	/**
	 * The parameter list may be null, so it is checked first. Its items are cast to Expression
	 * because the list holds untyped objects.
	 */
	public void visit(Function function) {
		if (function.getParameters() != null)
			for (Object o : function.getParameters().getExpressions())
				((Expression) o).accept(this);
	}

	public void visit(Parenthesis parenthesis) {
		parenthesis.getExpression().accept(this);
	}

	public void visit(Between between) {
		between.getLeftExpression().accept(this);
		between.getBetweenExpressionStart().accept(this);
		between.getBetweenExpressionEnd().accept(this);
	}

	public void visit(InExpression inExpression) {
		inExpression.getLeftExpression().accept(this);
		// Only a plain expression list is walked. Any other item list, such as a subquery, keeps
		// its columns as they are.
		if (inExpression.getItemsList() instanceof ExpressionList)
			for (Object o : ((ExpressionList) inExpression.getItemsList()).getExpressions())
				((Expression) o).accept(this);
	}

	public void visit(IsNullExpression isNullExpression) {
		isNullExpression.getLeftExpression().accept(this);
	}

	/** A subquery has its own tables; its columns are left alone. */
	public void visit(SubSelect subSelect) {
	}

	/**
	 * Literals hold no column, so the walk stops here.
	 */
	public void visit(NullValue nullValue) {
	}

	public void visit(DoubleValue doubleValue) {
	}

	public void visit(LongValue longValue) {
	}

	public void visit(StringValue stringValue) {
	}

	/**
	 * All arithmetic, logical and comparison operators go through visitBinary.
	 */
	public void visit(Addition addition) {
		visitBinary(addition);
	}

	public void visit(Division division) {
		visitBinary(division);
	}

	public void visit(Multiplication multiplication) {
		visitBinary(multiplication);
	}

	public void visit(Subtraction subtraction) {
		visitBinary(subtraction);
	}

	public void visit(AndExpression andExpression) {
		visitBinary(andExpression);
	}

	public void visit(OrExpression orExpression) {
		visitBinary(orExpression);
	}

	public void visit(EqualsTo equalsTo) {
		visitBinary(equalsTo);
	}

	public void visit(GreaterThan greaterThan) {
		visitBinary(greaterThan);
	}

	public void visit(GreaterThanEquals greaterThanEquals) {
		visitBinary(greaterThanEquals);
	}

	/**
	 * LIKE is walked like any binary operator, so a column used as the pattern is qualified too; a
	 * string pattern is a literal and does not change.
	 */
	public void visit(LikeExpression likeExpression) {
		visitBinary(likeExpression);
	}

	public void visit(MinorThan minorThan) {
		visitBinary(minorThan);
	}

	public void visit(MinorThanEquals minorThanEquals) {
		visitBinary(minorThanEquals);
	}

	public void visit(NotEqualsTo notEqualsTo) {
		visitBinary(notEqualsTo);
	}
}
