/*
 * Converts parse-tree nodes of a query declaration into the SQL model: a named SQLUnion holding
 * one SQL per union member, each with a SelectClause, a FromClause and an optional where condition
 * handed to ExpressionRestructure. Select fields and bindings are chained lists, walked by
 * recursion on their optional tails, and each call's result is appended after the current item so
 * source order is kept. Expressions are read by descending a fixed chain of wrapper nodes down to
 * the arith_element. Two helpers, isConstantExpression and constantRestructure, classify and
 * render constants using the same case analysis.
 */
package edu.ucla.cs.db.prism.backend.restructure;

import edu.ucla.cs.db.prism.backend.SQL.FromClause;
import edu.ucla.cs.db.prism.backend.SQL.RelationDeclaration;
import edu.ucla.cs.db.prism.backend.SQL.SQL;
import edu.ucla.cs.db.prism.backend.SQL.SQLUnion;
import edu.ucla.cs.db.prism.backend.SQL.SelectAttribute;
import edu.ucla.cs.db.prism.backend.SQL.SelectClause;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.NodeChoice;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.NodeOptional;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.NodeSequence;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.NodeToken;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.SQLQueryDeclaration;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.arith_element;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.atomic_aggregate;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.bindings;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.expression;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.field_value;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.field_values;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.final_value;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.non_final_value;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.relational_exp;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.sql;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.sql_union;

public class SQLRestructure {

	private static SelectClause restructure(field_values n0)
	{
		return restructure(n0, 0);
	}

	/**
	 * Handles the head field and recurses on the tail. outputAttributeIndex counts only unnamed
	 * fields, because it is bumped locally and the bumped value is passed down. For three fields
	 * where only the first is renamed to x, the names come out x, S0, S1.
	 */
	private static SelectClause restructure(field_values n0, int outputAttributeIndex)
	{
		SelectClause select = new SelectClause();
		SelectAttribute attr = new SelectAttribute();
		field_value n1 = n0.f0;
		NodeToken t;
		NodeSequence n2;
		NodeChoice n3;
		NodeSequence n4;
		NodeSequence n7;
		NodeToken t7;
		
		NodeSequence n12;
		atomic_aggregate n13;
		expression n15;
		String f;
		
		if(n1.f0.present())
		{
			n2 = (NodeSequence) n1.f0.node;
			// $ /rename/ ...
			t = (NodeToken) n2.nodes.get(0);
			attr.outputAttributeName = t.tokenImage;
		}
		else
		{
			// $ /S++/
			attr.outputAttributeName = "S"+ outputAttributeIndex++;
		}
		// A field with no value becomes a constant made of two double quotes, an empty quoted
		// string, so the select position is still filled.
		if(!n1.f1.present())
		{
			// $ /S++/ ""
			attr.constant = "\"\"";
		}
		else
		{
			n3 = (NodeChoice) n1.f1.node;
			if(n3.which == 0)
			{
				// expression branch
				// $ /S++/ current/facility_name
				// or
				// $ /S++/ \"BLAHHH\"
				// or
				// $ /S++/ ((\"BLAHHH\"))
				n15 = (expression) n3.choice;
				if(isConstantExpression(n15))
				{
					attr.constant = constantRestructure(n15);
				}
				else
				{
					// Reached only when isConstantExpression returned false, which happens only
					// when the path optional is present, so the optional's node is a sequence.
					// Element 0 of the outer sequence is the relation alias token, and element 1
					// of the inner sequence is the attribute token.
					n4 = simpleAttributeNameExpressionRestructure(n15);
					t = (NodeToken) n4.nodes.get(0);
					attr.relationAlias = t.tokenImage;
					n7 = (NodeSequence) ((NodeOptional)n4.nodes.get(1)).node;
					t7 = (NodeToken) n7.nodes.get(1);
					attr.attribute = t7.tokenImage;
				}
			}
			else
			{
				// aggregate branch: aggregate ( expression )
				n4 = (NodeSequence) n3.choice;
				
				// Element 0 is the aggregate function token and element 2 is the argument
				// expression. The argument is split into alias and attribute the same way as in
				// the expression branch.
				n13 = (atomic_aggregate) n4.nodes.get(0);
				f = ((NodeToken) n13.f0.choice).tokenImage;
				attr.aggregate = f;
				n12 = simpleAttributeNameExpressionRestructure((expression) n4.nodes.get(2));
				t = (NodeToken) n12.nodes.get(0);
				attr.relationAlias = t.tokenImage;
				n7 = (NodeSequence) ((NodeOptional)n12.nodes.get(1)).node;
				t7 = (NodeToken) n7.nodes.get(1);
				attr.attribute = t7.tokenImage;
			}
		}
		select.addSelectAttribute(attr);
		// The optional tail is a sequence whose element 1 is the remaining field_values; those
		// attributes are appended after this one.
		if(n0.f1.present())
		{
			n2 = (NodeSequence) n0.f1.node;
			n0 = (field_values) n2.nodes.get(1);
			SelectClause recur = restructure(n0, outputAttributeIndex);
			select.selectAttributes.addAll(recur.selectAttributes);
		}
		return select;
	}
	
	/**
	 * Builds one RelationDeclaration from the relation name and alias token, then appends the
	 * declarations from the optional remaining bindings, so the FromClause lists relations in
	 * written order.
	 */
	private static FromClause restructure(bindings n0)
	{
		FromClause from = new FromClause();
		String name = simpleRelationNameExpressionRestructure(n0.f0);
		String alias = n0.f1.tokenImage;
		from.addRelationDeclaration(new RelationDeclaration(name, alias));
		if(n0.f2.present())
		{
			NodeSequence n2 = (NodeSequence) n0.f2.node;
			n0 = (bindings) n2.nodes.get(1);
			FromClause recur = restructure(n0);
			from.relationDeclarations.addAll(recur.relationDeclarations);
		}
		return from;
	}
	
	private static String simpleRelationNameExpressionRestructure(expression e)
	{
		// Walks the fixed wrapper chain to the arith_element and assumes its choice is a non-final
		// value whose sequence starts with the name token.
		relational_exp re = (relational_exp) ((NodeSequence)e.f0.f0.f0.choice).nodes.get(0);
		arith_element ae = (arith_element) re.f0.f0.choice;
		// End of forwarding and it says it's non-final:
		non_final_value nfv = (non_final_value) ae.f0.choice;
		NodeSequence n1 = (NodeSequence) nfv.f0.choice;
		NodeToken t = (NodeToken) n1.nodes.get(0);
		return t.tokenImage;
	}
	
	/**
	 * Returns the whole non-final sequence so callers can read both the leading alias token and
	 * the optional path part.
	 */
	private static NodeSequence simpleAttributeNameExpressionRestructure(expression e)
	{
		relational_exp re = (relational_exp) ((NodeSequence)e.f0.f0.f0.choice).nodes.get(0);
		arith_element ae = (arith_element) re.f0.f0.choice;
		// End of forwarding and it says it's non-final:
		non_final_value nfv = (non_final_value) ae.f0.choice;
		NodeSequence n1 = (NodeSequence) nfv.f0.choice;
		return n1;
	}
	
	/**
	 * Renders a constant as its token image wrapped in double quotes. It returns null for a name
	 * followed by a path part, the one case where isConstantExpression reports false, so a caller
	 * that checks first never gets null.
	 */
	private static String constantRestructure(expression e)
	{
		relational_exp re = (relational_exp) ((NodeSequence)e.f0.f0.f0.choice).nodes.get(0);
		arith_element ae = (arith_element) re.f0.f0.choice;
		// End of forwarding and it says it's:
		// Final value?
		boolean finalElement;
		if(ae.f0.which == 0)
		{
			finalElement = true;
		}
		else
		{
			finalElement = false;
		}
		
		if(finalElement)
		{
			final_value fv = (final_value) ae.f0.choice;
			NodeToken t = (NodeToken) fv.f0.choice;
			return "\"" +t.tokenImage+ "\"";
			
		}
		else
		{
			// non-final number or string.
			non_final_value nfv = (non_final_value) ae.f0.choice;
			// Any choice past the first is a single token and is quoted as it stands.
			if(nfv.f0.which > 0)
			{
				// Not going to parse as text, assume a string.
				// $ /S++/ \"BLAHHH\"
				NodeToken t = (NodeToken) nfv.f0.choice;
				return "\"" + t.tokenImage + "\"";
			}
			else
			{
				// first node is sequence. Could parse as a text node.
				NodeSequence n1 = (NodeSequence) nfv.f0.choice;
				// second node is an optional.
				NodeOptional n2 = (NodeOptional) n1.nodes.get(1);
				// if the optional is present, this is a path property
				if(n2.present())
					return null;
				// otherwise this is it.
				NodeToken t = (NodeToken) n1.nodes.get(0);
				return "\"" + t.tokenImage + "\"";
			}
		}
	}
	
	/**
	 * Follows the same branches as constantRestructure: true for a final value, for a non-final
	 * token choice and for a bare name with no path part; false only for a name followed by a
	 * path.
	 */
	private static boolean isConstantExpression(expression e)
	{
		relational_exp re = (relational_exp) ((NodeSequence)e.f0.f0.f0.choice).nodes.get(0);
		arith_element ae = (arith_element) re.f0.f0.choice;
		// End of forwarding and it says it's:
		// Final value?
		boolean finalElement;
		if(ae.f0.which == 0)
		{
			finalElement = true;
		}
		else
		{
			finalElement = false;
		}
		
		if(finalElement)
		{
			return true;
		}
		else
		{
			// non-final number or string.
			non_final_value nfv = (non_final_value) ae.f0.choice;
			if(nfv.f0.which > 0)
			{
				// Not going to parse as text, assume a string.
				// $ /S++/ \"BLAHHH\"
				return true;
			}
			else
			{
				// first node is sequence. Could parse as a text node.
				NodeSequence n1 = (NodeSequence) nfv.f0.choice;
				// second node is an optional.
				NodeOptional n2 = (NodeOptional) n1.nodes.get(1);
				// if the optional is present, this is a path property
				if(n2.present())
					return false;
				// otherwise this is it.
				return true;
			}
		}
	}
	
	/**
	 * Entry point for one select block. A null node yields a newly constructed SQL whose select,
	 * from and where are left unfilled by this method. Otherwise select comes from f1, from comes
	 * from f3, and the where condition is element 1 of the optional f4 sequence.
	 */
	public static SQL restructure(sql n0)
	{
		SQL newSQL = new SQL();
		if(n0 == null) return newSQL;
		newSQL.select = restructure(n0.f1);
		newSQL.from = restructure(n0.f3);
		if(n0.f4.present())
		{
			NodeSequence ws = (NodeSequence) n0.f4.node;
			newSQL.where = ExpressionRestructure.restructure((expression) ws.nodes.get(1));
		}
		return newSQL;
	}
	
	/**
	 * Flattens nested unions into a single list. When choice 0 is taken, the members of the inner
	 * sql_union at element 1 are copied in; otherwise the single sql is added. Members of an
	 * optional tail union are appended after it, so only left-to-right order survives, not
	 * nesting.
	 */
	private static SQLUnion restructure(sql_union n0)
	{
		SQLUnion newSQLUnionSet = new SQLUnion();
		SQLUnion temp;
		SQL left;
		if(n0.f0.which == 0)
		{
			NodeSequence n = (NodeSequence) n0.f0.choice;
			temp = restructure((sql_union) n.nodes.get(1));
			newSQLUnionSet.sqls.addAll(temp.sqls);
		}
		else
		{
			left = restructure((sql) n0.f0.choice);
			newSQLUnionSet.sqls.add(left);
		}
		if(n0.f1.present())
		{
			NodeSequence n = (NodeSequence) n0.f1.node;
			temp = restructure((sql_union) n.nodes.get(1));
			newSQLUnionSet.sqls.addAll(temp.sqls);
		}
		return newSQLUnionSet;
	}
	
	/**
	 * Restructures the union at f3 and labels it with the token image at f1.
	 */
	public static SQLUnion restructure(SQLQueryDeclaration n0)
	{
		SQLUnion n = restructure(n0.f3);
		n.name = n0.f1.tokenImage;
		return n;
	}

}
