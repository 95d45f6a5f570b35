package edu.ucla.cs.db.prism.backend.schema.integrityconstraints;

import edu.ucla.cs.db.prism.backend.parser.parser.PrimaRParser;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.relational_exp;
import edu.ucla.cs.db.prism.backend.restructure.ExpressionRestructure;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.exceptions.ExpressionParsignErrorException;
import edu.ucla.cs.db.prism.backend.smo.util.Predicate;
import edu.ucla.cs.db.prism.backend.smo.util.Term;

import java.io.StringReader;

/**
 * Represent a value constraint in the form of column operator value, for
 * example, X > 0. An operator can be one of {=,<,>,<=,>=,!=}, The left side
 * must be the name of a column, the right side can be a constant or another
 * column. When tables are combined, value constraints cases columns to change
 * name. to avoid problems it is better to store the table name that the value
 * constraint is applied to.
 * 
 * This class can be seen as a predicate with the exception that it stores the
 * name of the table instead of an alias.
 * 
 * Warning, the right side is seen as a constant so if Y > X, then X would
 * probably be the left side, the constant will be the name of the column X,
 * and not even make it clear that it is a column name, so it may be necessary
 * to add some extra information in the value.
 */
public class ValueConstraint extends IntegrityConstraint {
	/**
	 * Note that the "tableName" in the term1 field with be the real table
	 * name, not the alias!
	 */
	private Predicate p;

	/**
	 * Builds column operator value; the value is always stored as a constant term, even when it
	 * names a column.
	 */
	public ValueConstraint(String id, String tablename, String column,
			String operator, String value) {
		setId(id);
		p = new Predicate();
		p.op = operator;
		Term term1 = new Term();
		term1.tableName = tablename;
		term1.columnName = column;
		p.term1 = term1;

		Term term2 = new Term();
		term2.constant = value;
		p.term2 = term2;
	}

	/**
	 * Only simple predicates with an operator, a left column and a right constant are accepted;
	 * the predicate is cloned, not shared.
	 */
	public ValueConstraint(String id, Predicate p)
			throws ComplexValueCosntraintNotImplementedException {
		setId(id);
		if (p.op == null || p.term1.columnName == null
				|| p.term2.constant == null)
			throw new ComplexValueCosntraintNotImplementedException(
					"The input predicate represent complex condition not implemented for Value Cosntraints");
		else
			this.p = p.clone();
	}

	public ValueConstraint(ValueConstraint f)
			throws ComplexValueCosntraintNotImplementedException {
		setId(f.getId());
		Predicate pred = f.getAsPredicate();
		p = pred.clone();
	}

	/**
	 * If parsing fails, ExpressionParsignErrorException is thrown.
	 */
	public ValueConstraint(String consname, String clause)
			throws ExpressionParsignErrorException {
		setId(consname);
		p = createPredicateFromString(clause);
	}

	/**
	 * Parse a string to create a Predicate. Parser errors are thrown as
	 * ExpressionParsignErrorException.
	 */
	public static Predicate createPredicateFromString(String clause)
			throws ExpressionParsignErrorException {
		StringReader input = null;
		input = new StringReader(clause);
		PrimaRParser parser = new PrimaRParser(input);
		relational_exp e = null;
		try {
			e = parser.relational_exp();
		} catch (Exception e1) {
			throw new ExpressionParsignErrorException(e1.getMessage());
		}

		Predicate ptemp = ExpressionRestructure.restructure(e);
		return ptemp;
	}

	public String toString() {
		return p.toString();
	}

	public void setColumn(String column) {
		p.term1.columnName = column;
	}

	/**
	 * Compares only the column name, not the table name.
	 */
	public boolean isConstrained(String column) {
		return (p.term1.columnName.equals(column));
	}

	public String getColumn() {
		return p.term1.columnName;
	}

	public void setOperator(String operator) {
		p.op = operator;
	}

	public String getOperator() {
		return p.op;
	}

	/**
	 * The operator and value are strings; isComplementary compares the values lexicographically,
	 * so "10" sorts before "9".
	 */
	public String getValue() {
		return p.term2.constant;
	}

	public void setValue(String value) {
		p.term2.constant = value;
	}

	/*
	 * The values are compared as strings and not as numbers, so for example
	 * "10" is considered smaller than "9".
	 */
	public boolean isComplementary(ValueConstraint vc2) {

		String op1 = p.op;

		String val1 = p.term2.constant;
		String col1 = p.term1.columnName;

		String op2 = vc2.getOperator();
		String val2 = vc2.getValue();
		String col2 = vc2.getColumn();

		// not complementary if the columns are not the same
		if (!col1.equals(col2))
			return false;

		/*
		 * compare val1 to val2 and check operator
		 */
		if (val1.compareTo(val2) > 0) {
			if (op1.equals("=")) {
				if (op2.equals("="))
					return true;
				if (op2.equals(">"))
					return false;
				if (op2.equals("<"))
					return true;
				if (op2.equals(">="))
					return false;
				if (op2.equals("<="))
					return true;
			}
			if (op1.equals(">") || op1.equals(">=")) {
				if (op2.equals("="))
					return true;
				if (op2.equals("<"))
					return true;
				if (op2.equals(">"))
					return false;
				if (op2.equals("<="))
					return true;
				if (op2.equals(">="))
					return false;
			}
			if (op1.equals("<") || op1.equals("<=")) {
				return false;
			}

		}

		if (val1.compareTo(val2) == 0) {
			if (op1.equals("=")) {
				if (op2.equals("="))
					return false;
				if (op2.equals(">"))
					return true;
				if (op2.equals("<"))
					return true;
				if (op2.equals(">="))
					return false;
				if (op2.equals("<="))
					return false;
			}
			if (op1.equals(">")) {
				if (op2.equals("="))
					return true;
				if (op2.equals("<"))
					return true;
				if (op2.equals(">"))
					return false;
				if (op2.equals("<="))
					return true;
				if (op2.equals(">="))
					return false;
			}
			if (op1.equals("<")) {
				if (op2.equals("="))
					return true;
				if (op2.equals("<"))
					return false;
				if (op2.equals(">"))
					return true;
				if (op2.equals("<="))
					return false;
				if (op2.equals(">="))
					return true;
			}
			if (op1.equals(">=")) {
				if (op2.equals("<"))
					return true;
			}
			if (op1.equals("<=")) {
				if (op2.equals(">"))
					return true;
			}
		}

		if (val1.compareTo(val2) < 0) {
			if (op1.equals("=")) {
				if (op2.equals("="))
					return true;
				if (op2.equals(">"))
					return true;
				if (op2.equals("<"))
					return false;
				if (op2.equals(">="))
					return true;
				if (op2.equals("<="))
					return false;
			}
			if (op1.equals(">") || op1.equals(">=")) {
				return false;
			}
			if (op1.equals("<") || op1.equals("<=")) {
				if (op2.equals("="))
					return true;
				if (op2.equals("<"))
					return false;
				if (op2.equals(">"))
					return true;
				if (op2.equals("<="))
					return false;
				if (op2.equals(">="))
					return true;
			}
		}

		return false;
	}

	/**
	 * Returns the internal predicate itself, so changes through it alter this constraint.
	 */
	public Predicate getAsPredicate() {
		return p;
	}

	public void setTableName(String table) {
		p.term1.tableName = table;
	}

	/**
	 * Returns null after printing the trace if the copy constructor throws.
	 */
	@Override
	public ValueConstraint clone() {
		try {
			return new ValueConstraint(this);
		} catch (ComplexValueCosntraintNotImplementedException e) {

			e.printStackTrace();
		}
		return null;
	}

	@Override
	public boolean equals(IntegrityConstraint ic) {
		if (!(ic instanceof ValueConstraint))
			return false;
		if (!p.equals(((ValueConstraint) ic).p))
			return false;
		return true;
	}

	public String getTableName() {
		return p.term1.tableName;
	}

	/**
	 * Works on a clone, so the caller's predicate is left unchanged; each comparison operator maps
	 * to its logical complement, for example ">" to "<=".
	 */
	public static Predicate negatedPredicate(Predicate pr)
			throws ComplexValueCosntraintNotImplementedException {
		pr = pr.clone();
		// check that it can be negated
		if (pr.term1.columnName != null && pr.term2.constant != null) {
			if(pr.op.equals("=")){
				pr.op = "!=";
				return pr;
			}
			
			if(pr.op.equals("=")){
				pr.op = "!=";
				return pr;
			}
			
			if (pr.op.equals("!=")) {
				pr.op = "=";
				return pr;
			}
			if (pr.op.equals(">")) {
				pr.op = "<=";
				return pr;
			}
			if (pr.op.equals("<")) {
				pr.op = ">=";
				return pr;
			}
			
			if (pr.op.equals(">=")) {
				pr.op = "<";
				return pr;
			}
			if (pr.op.equals("<=")) {
				pr.op = ">";
				return pr;
			}
		}
		// Reached for predicates without a column and constant, and for unknown operators.
		throw new ComplexValueCosntraintNotImplementedException(
				"The predicate you are trying to invert is too complex to be inverted at this point.");
	}

}
