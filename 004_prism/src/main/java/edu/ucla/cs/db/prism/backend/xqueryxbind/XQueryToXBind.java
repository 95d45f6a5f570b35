/*
 * Translates the navigation part of an XQuery expression tree into relational binding queries over
 * relations named root, child, tag, attr and text. The public entry walks the tree: path
 * expressions are skipped, element constructors and unions recurse into their parts, and each
 * FLWOR gets one SQLUnion stored on its xbind field before its return clause is processed with
 * that union as the outer binding. Each binding query keeps a single conjunctive WHERE clause that
 * collects every join and filter. Each bound variable becomes a select attribute named after the
 * variable, which later path steps and where-clause terms look up to find their alias and column.
 */
package edu.ucla.cs.db.prism.backend.xqueryxbind;

import edu.ucla.cs.db.prism.backend.SQL.RelationDeclaration;
import edu.ucla.cs.db.prism.backend.SQL.SQL;
import edu.ucla.cs.db.prism.backend.SQL.SQLUnion;
import edu.ucla.cs.db.prism.backend.SQL.SelectAttribute;
import edu.ucla.cs.db.prism.backend.smo.util.Conjunctive;
import edu.ucla.cs.db.prism.backend.smo.util.Predicate;
import edu.ucla.cs.db.prism.backend.smo.util.Term;
import edu.ucla.cs.db.prism.backend.util.Counter;
import edu.ucla.cs.db.prism.backend.xquery.ForClause;
import edu.ucla.cs.db.prism.backend.xquery.XPath;
import edu.ucla.cs.db.prism.backend.xquery.XQuery;

import java.util.Vector;

public class XQueryToXBind {
	/**
	 * Prefix for relation aliases in generated FROM clauses; the number appended comes from a
	 * per-query Counter.
	 */
	final static String relationAliasPrefix = "R";
	/**
	 * Starts with no outer binding and a fresh counter for naming binding queries; results are
	 * stored on the FLWOR nodes rather than returned.
	 */
	public static void xqueryToXBind(XQuery xquery) {
		xqueryToXBind(xquery, null, new Counter(0));
	}
	/**
	 * Only FLWOR nodes produce a binding; nested FLWORs in its return clause receive it as their
	 * outer binding so they can reference its variables, while element and union children inherit
	 * the caller's outer binding unchanged.
	 */
	private static void xqueryToXBind(XQuery xquery, SQLUnion xbindInOuterXQuery, Counter xbindIndexCounter) {
		if (xquery.type == XQuery.XPATH) {
			return; // xpath
		} else if (xquery.type == XQuery.ELEMENT) { // concatenate
			for (int i = 0; i < xquery.containedXQueries.size(); i++) {
				xqueryToXBind(xquery.containedXQueries.get(i), xbindInOuterXQuery, xbindIndexCounter);
			}
			return;
		} else if (xquery.type == XQuery.FLWOR) { // flower
			xquery.xbind = xqueryNavigationPartToXBind(xquery, xbindInOuterXQuery, xbindIndexCounter);
			xqueryToXBind(xquery.returnClause, xquery.xbind, xbindIndexCounter);
		} else if (xquery.type == XQuery.UNIONED) { // union
			for (int i = 0; i < xquery.unionedXQueries.size(); i++) {
				xqueryToXBind(xquery.unionedXQueries.get(i), xbindInOuterXQuery, xbindIndexCounter);
			}
			return;
		}
	}
	/**
	 * Builds one SELECT-FROM-WHERE binding for a FLWOR's for and where clauses and wraps it in a
	 * single-member SQLUnion named from the binding counter. Returns null as soon as a for clause
	 * ranges over something other than a path expression.
	 */
	private static SQLUnion xqueryNavigationPartToXBind(XQuery xquery, SQLUnion xbindInOuterXQuery, Counter xbindIndexCounter) {
		SQL xbind = new SQL();
		// All predicates go into this one conjunctive, so the WHERE clause is a plain AND of joins
		// and filters.
		xbind.where.add(new Conjunctive());
		Counter relationAliasIndexCounter = new Counter(0);
		// With an outer binding, its union is joined in as a relation and its variables are
		// re-exported, so paths and conditions here can start at outer variables.
		if (xbindInOuterXQuery != null) {
			String relationAlias = relationAliasPrefix + relationAliasIndexCounter.getValue();
			RelationDeclaration rd = new RelationDeclaration(xbindInOuterXQuery.name, relationAlias);
			xbind.from.relationDeclarations.add(rd);
			Vector<SelectAttribute> sas = getSelectAttributeFromOuterXBind(xbindInOuterXQuery, relationAlias);
			xbind.select.selectAttributes.addAll(sas);
		}
		for (int i = 0; i < xquery.forClauses.size(); i++) {
			ForClause forClause = xquery.forClauses.get(i);
			if (forClause.valueSeq.type != XQuery.XPATH) return null; // only xpath value sequences are supported
			String path = forClause.valueSeq.path;
			String[] parentAliasAttribute = null;
			// A document(...) call is dropped and the rest of the path is made absolute, so it is
			// resolved from the root relation.
			if (path.startsWith("document(")) {
				String[] firstAndRest = XPath.extractFirstSimplePath(path);
				path = "/" + firstAndRest[1];
			}
			if (XPath.isAboslutePath(path)) {
				path = path.substring(1);
				parentAliasAttribute = addRootAccess(xbind, relationAliasIndexCounter);
			} else if (XPath.startsAtVariable(path)) {
				String[] firstAndRest = XPath.extractFirstSimplePath(path);
				String var = firstAndRest[0];
				path = firstAndRest[1];
				parentAliasAttribute = getParentAliasAttributeByVar(xbind, var.substring(1));
				if (parentAliasAttribute == null) {
					System.err.println("Trying to use undefined XQuery variable");
					System.exit(-1);
				}
			}

			String[] firstAndRest;
			// Each step joins new relations onto the current parent alias and column and makes the
			// step's result the new parent, e.g. /book/@year adds child and tag relations filtered
			// on "book", then an attr relation filtered on "year", ending at that attr relation's
			// a2 column.
			while (path != null && path.length() > 0 ) {
				firstAndRest = XPath.extractFirstSimplePath(path);
				String first = firstAndRest[0];
				if (XPath.isAttributeNode(first)) {
					parentAliasAttribute = addAttributeAccess(xbind, relationAliasIndexCounter, parentAliasAttribute[0], parentAliasAttribute[1], first.substring(1));
				} else if (XPath.isTextNode(first)) {
					parentAliasAttribute = addTextAccess(xbind, relationAliasIndexCounter, parentAliasAttribute[0], parentAliasAttribute[1]);
				} else {
					parentAliasAttribute = addElementAccess(xbind, relationAliasIndexCounter, parentAliasAttribute[0], parentAliasAttribute[1], first);
				}
				path = firstAndRest[1];
			}
			// The last step's alias and column become the variable's select attribute, which later
			// for clauses and the where clause look up.
			addSelectAttribute(xbind, forClause.getVarWithoutPrefix(), parentAliasAttribute[0], parentAliasAttribute[1]);
		}
		if (xquery.whereClause != null) {
			// Only the first conjunctive of the where clause is carried into the binding, with its
			// variable terms rewritten to column references.
			Conjunctive xqueryWhereClauseCloned = xquery.whereClause.conjunctives.get(0).clone();
			replaceVarAccess(xqueryWhereClauseCloned, xbind);
			xbind.where.conjunctives.get(0).addAll(xqueryWhereClauseCloned);
		}
		SQLUnion xbindUnion = new SQLUnion();
		xbindUnion.name = "xb" + xbindIndexCounter.getValue();
		xbindUnion.sqls.add(xbind);
		return xbindUnion;
	}
	/**
	 * Re-exports each select attribute of the outer binding's first query under the same output
	 * name, reading column a0, a1, ... of the outer relation by position; e.g. outer selects for a
	 * then b map a to a0 and b to a1.
	 */
	private static Vector<SelectAttribute> getSelectAttributeFromOuterXBind(SQLUnion xbindUnion, String relationAlias) {
		Vector<SelectAttribute> sas = new Vector<SelectAttribute>();
		SQL xbind = xbindUnion.sqls.get(0);
		for (int i = 0; i < xbind.select.selectAttributesSize(); i++) {
			SelectAttribute sa = new SelectAttribute(xbind.select.selectAttributes.get(i).outputAttributeName, relationAlias, "a" + i);
			sas.add(sa);
		}
		return sas;
	}
	/**
	 * Returns the {alias, column} pair selected under the given variable name, or null if none;
	 * with repeated names the first match wins.
	 */
	private static String[] getParentAliasAttributeByVar(SQL xbind, String var) {
		for (int i = 0; i < xbind.select.selectAttributes.size(); i++) {
			if (xbind.select.selectAttributes.get(i).outputAttributeName.equals(var)) {
				String[] returnValues = { xbind.select.selectAttributes.get(i).relationAlias, xbind.select.selectAttributes.get(i).attribute };
				return returnValues;
			}
		}
		return null;
	}
	private static void replaceVarAccess(Conjunctive xqueryConjunctive, SQL xbind) {
		for (int i = 0; i < xqueryConjunctive.size(); i++) {
			replaceVarAccess(xqueryConjunctive.get(i).term1, xbind);
			replaceVarAccess(xqueryConjunctive.get(i).term2, xbind);
		}
	}
	/**
	 * Turns a variable term into a column reference by clearing its constant and setting table and
	 * column from the variable's select attribute; other terms are left as they are.
	 */
	private static void replaceVarAccess(Term xqueryTerm, SQL xbind) {
		if (xqueryTerm.constant.startsWith("$")) {
			// select attributes are stored under the variable name without the "$" prefix
			String[] parentAliasAttribute = getParentAliasAttributeByVar(xbind, xqueryTerm.constant.substring(1));
			if (parentAliasAttribute == null) {
				System.err.println("Trying to use undefined XQuery variable");
				System.exit(-1);
			}
			xqueryTerm.constant = null;
			xqueryTerm.tableName = parentAliasAttribute[0];
			xqueryTerm.columnName = parentAliasAttribute[1];
		}
	}
	/**
	 * Adds the root relation and returns its a0 column as the starting parent for absolute paths.
	 */
	private static String[] addRootAccess(SQL xbind, Counter xbindRelationIndexCounter) {
		String relationAlias = relationAliasPrefix + xbindRelationIndexCounter.getValue();
		RelationDeclaration rd = new RelationDeclaration("root", relationAlias);
		xbind.from.relationDeclarations.add(rd);
		String[] returnValue = { relationAlias, "a0" };
		return returnValue;
	}
	/**
	 * An element step needs two relations: child links the parent to a child node through a0 and
	 * a1, and tag links that node to its name through a0 and a1; the child's a1 becomes the new
	 * parent column.
	 */
	private static String[] addElementAccess(SQL xbind, Counter xbindRelationIndexCounter,
			String parentAlias, String parentAttribute, String elementName) {
		String childRelationAlias = relationAliasPrefix + xbindRelationIndexCounter.getValue();
		String tagRelationAlias = relationAliasPrefix + xbindRelationIndexCounter.getValue();
		RelationDeclaration childRD = new RelationDeclaration("child", childRelationAlias);
		RelationDeclaration tagRD = new RelationDeclaration("tag", tagRelationAlias);
		xbind.from.relationDeclarations.add(childRD);
		xbind.from.relationDeclarations.add(tagRD);
		xbind.where.conjunctives.get(0).add(new Predicate(parentAlias, parentAttribute, "=", childRelationAlias, "a0"));
		xbind.where.conjunctives.get(0).add(new Predicate(childRelationAlias, "a1", "=", tagRelationAlias, "a0"));
		xbind.where.conjunctives.get(0).add(new Predicate(tagRelationAlias, "a1", "=", "\"" + elementName + "\""));
		String[] returnValue = { childRelationAlias, "a1" };
		return returnValue;
	}
	/**
	 * An attribute step filters attr on the parent in a0 and the attribute name in a1, returning
	 * a2 as the value column.
	 */
	private static String[] addAttributeAccess(SQL xbind, Counter xbindRelationIndexCounter,
			String parentAlias, String parentAttribute, String attributeName) {
		String relationAlias = relationAliasPrefix + xbindRelationIndexCounter.getValue();
		RelationDeclaration rd = new RelationDeclaration("attr", relationAlias);
		xbind.from.relationDeclarations.add(rd);
		xbind.where.conjunctives.get(0).add(new Predicate(parentAlias, parentAttribute, "=", relationAlias, "a0"));
		xbind.where.conjunctives.get(0).add(new Predicate(relationAlias, "a1", "=", "\"" + attributeName + "\""));
		String[] returnValue = { relationAlias, "a2" };
		return returnValue;
	}
	/**
	 * A text step joins text on the parent in a0 and returns a1 as the text column.
	 */
	private static String[] addTextAccess(SQL xbind, Counter xbindRelationIndexCounter,
			String parentAlias, String parentAttribute) {
		String relationAlias = relationAliasPrefix + xbindRelationIndexCounter.getValue();
		RelationDeclaration rd = new RelationDeclaration("text", relationAlias);
		xbind.from.relationDeclarations.add(rd);
		xbind.where.conjunctives.get(0).add(new Predicate(parentAlias, parentAttribute, "=", relationAlias, "a0"));
		String[] returnValue = { relationAlias, "a1" };
		return returnValue;
	}
	private static void addSelectAttribute(SQL xbind, String outputAttributeName, String relationAlias, String attribute) {
		xbind.select.selectAttributes.add(new SelectAttribute(outputAttributeName, relationAlias, attribute));
	}
}
