/*
 * Turns a parsed XQuery declaration into an XQuery object tree, recursing into nested queries. The
 * grammar alternative index becomes the query type. XPATH keeps its token as the path, ELEMENT
 * collects the queries nested between matching tags, and every other alternative is read as a
 * FLWOR. A FLWOR has for clauses, an optional WHERE converted by ExpressionRestructure, and a
 * recursively built return query. Each for clause wraps its path string in an XPATH query.
 */
package edu.ucla.cs.db.prism.backend.restructure;

import edu.ucla.cs.db.prism.backend.parser.syntaxtree.Node;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.NodeChoice;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.NodeListOptional;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.NodeOptional;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.NodeSequence;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.NodeToken;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.XQueryDeclaration;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.expression;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.one_for_clause;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.path;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.xquery;
import edu.ucla.cs.db.prism.backend.xquery.ForClause;
import edu.ucla.cs.db.prism.backend.xquery.XQuery;

import java.util.Vector;

public class XQueryRestructure {

	public static XQuery restructure(XQueryDeclaration n) {
		// The name is set only on the outer query after the body is built; nested queries get
		// none.
		XQuery ret = restructure(n.f3);
		ret.name = n.f1.tokenImage;
		return ret;
	}

	public static XQuery restructure(xquery n) {
		XQuery ret = new XQuery();
		// The choice index is stored directly as the type, so the XQuery.XPATH and XQuery.ELEMENT
		// constants must match the grammar's alternative order.
		ret.type = n.f0.which;
		Node node = n.f0.choice;
		if (ret.type == XQuery.XPATH) {
			ret.path = ((NodeToken) node).tokenImage;
		} else if (ret.type == XQuery.ELEMENT) {
			NodeSequence elementSequence = (NodeSequence) node;
			String openingElementName = ((NodeToken) elementSequence
					.elementAt(1)).tokenImage;
			String closingElementName = ((NodeToken) elementSequence
					.elementAt(9)).tokenImage;
			// The opening tag name (child 1) and closing tag name (child 9) must be equal.
			// Otherwise a message goes to stderr and the process exits with status -1.
			if (!openingElementName.contentEquals(closingElementName)) {
				System.err.print("element not well-formed : "
						+ openingElementName + ", " + closingElementName);
				System.exit(-1);

			}
			ret.containingElementName = openingElementName;
			ret.containedXQueries = new Vector<XQuery> ();
			// The first nested query is child 4. Each further one sits at index 1 of a sequence in
			// the list at child 5, and the order is kept.
			ret.containedXQueries.add(restructure((xquery) elementSequence.elementAt(4)));

			NodeListOptional contentList = (NodeListOptional) elementSequence.elementAt(5);
			for (int i=0; i<contentList.size(); i++) {
				NodeSequence contentSequence = (NodeSequence) contentList.elementAt(i);
				ret.containedXQueries.add(restructure((xquery) contentSequence.elementAt(1)));
			}
		} else {
			// The first for clause is child 1, further ones are at index 1 of each sequence in
			// child 2, the optional WHERE is child 3 and the return query is child 5.
			NodeSequence flworSequence = (NodeSequence) node;
			ret.forClauses = new Vector<ForClause>();
			ret.forClauses.add(restructure((one_for_clause) flworSequence.elementAt(1)));
			NodeListOptional forList = (NodeListOptional) flworSequence.elementAt(2);
			for (int i=0; i<forList.size(); i++) {
				NodeSequence forSequence = (NodeSequence) forList.elementAt(i);
				ret.forClauses.add(restructure((one_for_clause) forSequence.elementAt(1)));
			}

			NodeOptional whereOptional = (NodeOptional) flworSequence.elementAt(3);
			if (whereOptional.present()) {
				NodeSequence whereSequence = (NodeSequence) whereOptional.node;
				ret.whereClause = ExpressionRestructure.restructure((expression) whereSequence.elementAt(1));
			}

			ret.returnClause = restructure((xquery) flworSequence.elementAt(5));

		}
		return ret;
	}

	/**
	 * The variable comes from token f0 and the iterated path from f2. The path is stored as an
	 * XPATH query so it can be treated like any other value sequence.
	 */
	public static ForClause restructure(one_for_clause n) {
		ForClause forClause = new ForClause();
		forClause.var = n.f0.tokenImage;
		forClause.valueSeq = new XQuery();
		forClause.valueSeq.type = XQuery.XPATH;
		forClause.valueSeq.path = restructure(n.f2);
		return forClause;
	}

	/**
	 * Choice 0 concatenates every token of its sequence with no separator, and any other choice
	 * takes its single token. Tokens f1 and f2 are then appended: parts "a" and "b" with f1 "c"
	 * and f2 "d" give "abcd".
	 */
	public static String restructure(path n) {
		String ret = "";
		NodeChoice pathChoice = n.f0;
		if (pathChoice.which == 0) {
			NodeSequence pathSequence = (NodeSequence) pathChoice.choice;
			for (int i=0; i<pathSequence.size(); i++) {
				ret += ((NodeToken) pathSequence.elementAt(i)).tokenImage;
			}
		} else {
			NodeToken pathToken = (NodeToken) pathChoice.choice;
			ret += pathToken.tokenImage;
		}
		ret += n.f1.tokenImage + n.f2.tokenImage;
		return ret;
	}
}
