package edu.ucla.cs.db.prism.backend.restructure;

import edu.ucla.cs.db.prism.backend.parser.syntaxtree.Node;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.NodeChoice;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.NodeOptional;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.NodeSequence;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.NodeToken;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.arith_element;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.arith_expAnd;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.arith_expOr;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.arith_unary;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.expression;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.final_value;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.non_final_value;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.relational_exp;
import edu.ucla.cs.db.prism.backend.smo.util.Conjunctive;
import edu.ucla.cs.db.prism.backend.smo.util.Disjunctive;
import edu.ucla.cs.db.prism.backend.smo.util.Predicate;
import edu.ucla.cs.db.prism.backend.smo.util.Term;

/**
 * Turns expression parse trees into a Disjunctive (OR list) of Conjunctives (AND lists) of
 * Predicates; bracketed groups stay nested, not flattened.
 */
public class ExpressionRestructure {
	/**
	 * This function is where we convert the parse tree for the expression into right AST
	 * @param n the parser parsetree of expression
	 * @return Disjunctive
	 */
	public static Disjunctive restructure(expression n) {
		/**
		 * grammar:
		 * 	f0 -> arith_expOr()
		 */
		return restructure(n.f0);
	}

	/**
	 * This function is where we convert the parse tree for the arith_expOr into right AST
	 * @param n the parser parsetree of arith_expOr
	 * @return Disjunctive
	 */
	public static Disjunctive restructure(arith_expOr n) {
		/**
		 * grammar:
		 * 	f0 -> arith_expAnd()
		 * 	f1 -> [ result_expOr() ]
		 */
		Disjunctive disjunctive = new Disjunctive();
		
		disjunctive.add(restructure(n.f0));
		if (n.f1.present()) {
			// The tail is itself an arith_expOr, so a chain of ORs ends up as one flat
			// Disjunctive, in source order.
			disjunctive.addAll(restructure((arith_expOr) ((NodeSequence)n.f1.node).nodes.get(1)));
		}
		
		return disjunctive;
	}
	
	/**
	 * This function is where we convert the parse tree for the arith_expAnd into right AST
	 * @param n the parser parsetree of arith_expAnd
	 * @return Conjunctive
	 */
	public static Conjunctive restructure(arith_expAnd n) {
		/**
		 * grammar:
		 * 	f0 -> ( relational_exp() [ result_expAnd() ] | "[" arith_expOr()
    	 *          "]" [ result_expAnd() ] )
		 */
		Conjunctive conjunctive = new Conjunctive();
		
		// Choice 0 is [relational_exp, optional tail]; the bracket choice is ["[", arith_expOr,
		// "]", optional tail], hence items 1 and 3 below.
		if (n.f0.which == 0) {	// relational
			conjunctive.add(restructure((relational_exp) ((NodeSequence)n.f0.choice).nodes.get(0)));
			
			NodeOptional n2 = (NodeOptional)((NodeSequence)n.f0.choice).nodes.get(1);
			if (n2.present()) {
				conjunctive.addAll(restructure((arith_expAnd) ((NodeSequence)n2.node).nodes.get(1)));
			}
		} else {				// bracket
			// The bracketed Disjunctive is kept whole inside this Conjunctive.
			conjunctive.disjunctives.add(restructure((arith_expOr) ((NodeSequence)n.f0.choice).nodes.get(1)));
			
			NodeOptional n2 = (NodeOptional)((NodeSequence)n.f0.choice).nodes.get(3);
			if (n2.present()) {
				conjunctive.addAll(restructure((arith_expAnd) ((NodeSequence)n2.node).nodes.get(1)));
			}
		}
		
		return conjunctive;
	}
	
	/**
	 * This function is where we convert the parse tree for the relational_exp into right AST
	 * @param n the parser parsetree of relational_exp
	 * @return Predicate
	 */
	public static Predicate restructure(relational_exp n) {
		/**
		 * grammar:
		 * 	f0 -> arith_unary()
    	 *	f1 -> ( result_exp() | "IS" [ "NOT" ] "NULL" )
		 */
		Predicate predicate = new Predicate();
		
		NodeChoice n2 = (NodeChoice) n.f1.node;
		// An operand without a comparison yields null rather than a Predicate.
		if (n2 == null) {
			return null;
		}
		
		// Get operator
		int whichChoice = n2.which;
		// Choices 0 to 5 map to operators in this fixed order, which must match the grammar's
		// alternatives; any other choice leaves op unassigned.
		if (whichChoice == 0) {
			predicate.op = "=";
		} else if (whichChoice == 1) {
			predicate.op = "!=";
		} else if (whichChoice == 2) {
			predicate.op = "<";
		} else if (whichChoice == 3) {
			predicate.op = ">";
		} else if (whichChoice == 4) {
			predicate.op = "<=";
		} else if (whichChoice == 5) {
			predicate.op = ">=";
		}
		
		predicate.term1 = restructure(n.f0);
		// Each choice is a sequence whose item 1 is the right-hand operand.
		predicate.term2 = restructure((arith_unary) ((NodeSequence)n2.choice).nodes.get(1));
		
		return predicate;
	}

	/**
	 * This function is where we convert the parse tree for the arith_unary into right AST
	 * @param n the parser parsetree of arith_unary
	 * @return Term
	 */
	public static Term restructure(arith_unary n) {
		/**
		 * grammar:
		 * 	f0 -> ( arith_element() | <MINUS> arith_element() )
		 */
		if (n.f0.which == 1) {	// minus: the sign goes onto the literal that follows
			Term t = restructure((final_value) ((arith_element) ((NodeSequence) n.f0.choice).nodes.get(1)).f0.choice);
			t.constant = "-" + t.constant;
			return t;
		}
		NodeChoice n2 = ((arith_element) n.f0.choice).f0;
		// Choice 0 is a literal; anything else is a reference or variable.
		if (n2.which == 0) {
			return restructure((final_value) n2.choice);
		} else {
			return restructure((non_final_value) n2.choice);
		}
	}

	/**
	 * This function is where we convert the parse tree for the final_value into right AST
	 * @param n the parser parsetree of final_value
	 * @return Term
	 */
	public static Term restructure(final_value n) {
		/**
		 * grammar:
		 * 	f0 -> <INTEGER> | <FLOATING_POINT> | <ALL> | <STRING> | <INTERVAL_VAL>
		 */
		return new Term(((NodeToken) n.f0.choice).tokenImage);
	}

	/**
	 * This function is where we convert the parse tree for the non_final_value into right AST
	 * @param n the parser parsetree of non_final_value
	 * @return Term
	 */
	public static Term restructure(non_final_value n) {
		/**
		 * grammar:
		 * 	f0 -> ( <IDENTIFIER> [ "." <IDENTIFIER> ] | "?" | "@" (<IDENTIFIER>|number()) | "%"
       *      <IDENTIFIER> | "@@" <IDENTIFIER> | "@@@" <IDENTIFIER> ( "[" number() "]" )? | "$"
       *      <IDENTIFIER> )
		 */
		if (n.f0.which == 0) {	// identifier
			NodeSequence n2 = (NodeSequence) n.f0.choice;
			// The first identifier is a table only when a dotted column follows; alone it becomes
			// the column name with no table.
			String tablename = ((NodeToken) n2.nodes.get(0)).tokenImage;
			Node no = ((NodeOptional) n2.nodes.get(1)).node;
			if (no != null) {
				String columnname = ((NodeToken) ((NodeSequence) no).nodes.get(1)).tokenImage;
				
				return new Term(tablename,columnname);
			} else {
				Term t = new Term();
				t.columnName = tablename;
				return t;
			}
		} else {	// variable
			// Every other alternative is read as a single token whose text becomes the Term.
			return new Term(((NodeToken) n.f0.choice).tokenImage);
		}
	}
}
