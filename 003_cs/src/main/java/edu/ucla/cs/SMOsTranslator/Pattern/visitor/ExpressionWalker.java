/*
 * Walks a jsqlparser condition tree depth-first, left operand before right, and does nothing at
 * the leaves, so subclasses override only the visits they care about. Each node's accept call
 * dispatches back to the matching visit method. Arithmetic operators, AND and OR go through
 * visitBinaryExpression, while every comparison goes through visitCondition, which is the one hook
 * to override for comparisons. The walker holds no state of its own: a subclass keeps its result
 * in fields it resets before calling walk.
 */
package edu.ucla.cs.SMOsTranslator.Pattern.visitor;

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
import net.sf.jsqlparser.statement.select.SubSelect;

/**
 * Walks a whole condition, visiting every sub-expression down to columns and constants. The
 * visitors of this package override the visits of the nodes they look at.
 */
abstract class ExpressionWalker implements ExpressionVisitor {

	/**
	 * A null expression, such as a missing WHERE, is skipped, so callers need no null checks of
	 * their own.
	 */
	protected void walk(Expression expression) {
		if (expression != null)
			expression.accept(this);
	}

	/**
	 * Left is walked before right, so PartitionConditionVisitor can report the first column in
	 * reading order, e.g. a for a > b.
	 */
	protected void visitBinaryExpression(BinaryExpression binary) {
		walk(binary.getLeftExpression());
		walk(binary.getRightExpression());
	}

	/**
	 * Called for each comparison (=, <>, <, <=, >, >=, LIKE, IN, IS NULL, BETWEEN); walks its
	 * operands.
	 */
	protected void visitCondition(Expression condition) {
		// LIKE and the six comparison operators are binary expressions and take this branch.
		if (condition instanceof BinaryExpression)
			visitBinaryExpression((BinaryExpression) condition);
		else if (condition instanceof Between) {
			walk(((Between) condition).getLeftExpression());
			walk(((Between) condition).getBetweenExpressionStart());
			walk(((Between) condition).getBetweenExpressionEnd());
		} else if (condition instanceof InExpression) {
			walk(((InExpression) condition).getLeftExpression());
			// Only a literal list is walked; for a IN (SELECT ...) the left operand is walked but
			// the subquery is not, as with visit(SubSelect).
			if (((InExpression) condition).getItemsList() instanceof ExpressionList)
				for (Object item : ((ExpressionList) ((InExpression) condition).getItemsList()).getExpressions())
					walk((Expression) item);
		} else if (condition instanceof IsNullExpression)
			walk(((IsNullExpression) condition).getLeftExpression());
	}

	/** left AND right, or the one of them that is not null. */
	protected static Expression conjunction(Expression left, Expression right) {
		// Either side may be null when a condition is built up piece by piece: conjunction(null,
		// b) gives b, and two nulls give null.
		if (left == null)
			return right;
		if (right == null)
			return left;
		AndExpression and = new AndExpression();
		and.setLeftExpression(left);
		and.setRightExpression(right);
		return and;
	}

	/** true for "column op column", the shape of a join condition. */
	protected static boolean isColumnComparison(Expression expression) {
		// a.x = b.y is true; a.x = 1 and a.x = (b.y) are false, since a parenthesised operand is a
		// Parenthesis, not a Column.
		return expression instanceof BinaryExpression
				&& ((BinaryExpression) expression).getLeftExpression() instanceof Column
				&& ((BinaryExpression) expression).getRightExpression() instanceof Column;
	}

	/**
	 * Constants and NULL are leaves with nothing below them to walk.
	 */
	@Override
	public void visit(NullValue nullValue) {
	}

	@Override
	public void visit(Function function) {
		// The parameter list can be null, and then the function is treated as a leaf.
		if (function.getParameters() != null)
			for (Object parameter : function.getParameters().getExpressions())
				walk((Expression) parameter);
	}

	@Override
	public void visit(DoubleValue doubleValue) {
	}

	@Override
	public void visit(LongValue longValue) {
	}

	@Override
	public void visit(StringValue stringValue) {
	}

	@Override
	public void visit(Parenthesis parenthesis) {
		walk(parenthesis.getExpression());
	}

	@Override
	public void visit(Addition addition) {
		visitBinaryExpression(addition);
	}

	@Override
	public void visit(Division division) {
		visitBinaryExpression(division);
	}

	@Override
	public void visit(Multiplication multiplication) {
		visitBinaryExpression(multiplication);
	}

	@Override
	public void visit(Subtraction subtraction) {
		visitBinaryExpression(subtraction);
	}

	/**
	 * AND and OR are walked as plain binary nodes, not as conditions, so a visitCondition override
	 * sees only the comparisons under them; ColumnJoinVisitor overrides the OR visit to skip both
	 * branches.
	 */
	@Override
	public void visit(AndExpression andExpression) {
		visitBinaryExpression(andExpression);
	}

	@Override
	public void visit(OrExpression orExpression) {
		visitBinaryExpression(orExpression);
	}

	@Override
	public void visit(Between between) {
		visitCondition(between);
	}

	@Override
	public void visit(EqualsTo equalsTo) {
		visitCondition(equalsTo);
	}

	@Override
	public void visit(GreaterThan greaterThan) {
		visitCondition(greaterThan);
	}

	@Override
	public void visit(GreaterThanEquals greaterThanEquals) {
		visitCondition(greaterThanEquals);
	}

	@Override
	public void visit(InExpression inExpression) {
		visitCondition(inExpression);
	}

	@Override
	public void visit(IsNullExpression isNullExpression) {
		visitCondition(isNullExpression);
	}

	@Override
	public void visit(LikeExpression likeExpression) {
		visitCondition(likeExpression);
	}

	@Override
	public void visit(MinorThan minorThan) {
		visitCondition(minorThan);
	}

	@Override
	public void visit(MinorThanEquals minorThanEquals) {
		visitCondition(minorThanEquals);
	}

	@Override
	public void visit(NotEqualsTo notEqualsTo) {
		visitCondition(notEqualsTo);
	}

	/**
	 * Left empty so that subclasses that collect or rename columns override this one method.
	 */
	@Override
	public void visit(Column column) {
	}

	/** A nested SELECT has its own tables and columns: it is not walked. */
	@Override
	public void visit(SubSelect subSelect) {
	}
}
