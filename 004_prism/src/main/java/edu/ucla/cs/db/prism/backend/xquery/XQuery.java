package edu.ucla.cs.db.prism.backend.xquery;

import edu.ucla.cs.db.prism.backend.SQL.SQLUnion;
import edu.ucla.cs.db.prism.backend.SQL.SQLUnionSet;
import edu.ucla.cs.db.prism.backend.parser.parser.PrimaRParser;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.xquery;
import edu.ucla.cs.db.prism.backend.restructure.XQueryRestructure;
import edu.ucla.cs.db.prism.backend.smo.util.Disjunctive;
import edu.ucla.cs.db.prism.backend.smo.util.Predicate;
import edu.ucla.cs.db.prism.backend.temporalOptimize.RVSet;

import java.io.ByteArrayInputStream;
import java.util.Vector;

public class XQuery {

	public String name;
	public int type;	 
	

	public static final int XPATH = 0;			// XPath
	public static final int ELEMENT = 1;		// element constructor
	public static final int FLWOR = 2;			// FLWOR
	public static final int UNIONED = 3;		// union of XQuery

	// for XPATH
	public String path;
	
	// for ELEMENT
	public String containingElementName;
	public Vector<XQuery> containedXQueries;
	
	// for FLWOR
	public Vector<ForClause> forClauses;		// for clause
	public Disjunctive whereClause;				// where clause
	public XQuery returnClause;                 // return clause
	public SQLUnion xbind; // the xbinding query translated from the for clause
	public Vector<XQuery> relationReplacingSubqueries; //a relation can be replaced by a sub query
	public SQLUnionSet relationReplacingXBindQueries; //a relation can be replaced by a UNION of several subqueries
	
	// for UNIONED
	public Vector<XQuery> unionedXQueries;		// a vector of queries to be unioned
	
	//for query rewriting, basically RSV for every node in XQuery (expand the VarInfo)
	
	public VarInfo varInfo; //Var to RV mapping
	public RVSet rsvSet;

	/*
	 * Constructors
	 */
	
	public XQuery() {}
	
	public XQuery(String xqueryText) {
		PrimaRParser parser = new PrimaRParser(new ByteArrayInputStream(xqueryText.getBytes()));
		xquery newxq=null;
		try {
			newxq = parser.xquery();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// If parsing throws, newxq stays null and restructure gets null.
		XQuery parsedXQuery = XQueryRestructure.restructure(newxq);
		
		//deep copy
		type = parsedXQuery.type;
		if ( type == XPATH ) {
			path = parsedXQuery.path;
		} else if ( type == ELEMENT ) {
			containingElementName = parsedXQuery.containingElementName;
			containedXQueries = new Vector<XQuery>();
			for ( int i = 0; i < parsedXQuery.containedXQueries.size(); i++ )
				containedXQueries.add(parsedXQuery.containedXQueries.get(i).clone());
		} else if ( type == FLWOR ) {
			forClauses = new Vector<ForClause>();
			for ( int i = 0; i < parsedXQuery.forClauses.size(); i++ )
				forClauses.add(parsedXQuery.forClauses.get(i).clone());
			if(parsedXQuery.whereClause!=null)
				whereClause = parsedXQuery.whereClause.clone();
			if(parsedXQuery.xbind!=null)
				xbind = parsedXQuery.xbind.clone();
			// A FLWOR query needs a return clause here; whereClause and xbind may be null.
			returnClause = parsedXQuery.returnClause.clone();
		} else if ( type == UNIONED ) {
			unionedXQueries = new Vector<XQuery>();
			for ( int i = 0; i < parsedXQuery.unionedXQueries.size(); i++ )
				unionedXQueries.add(parsedXQuery.unionedXQueries.get(i).clone());
		}
	}
	
	public XQuery(int type) {
		this.type = type;
	}
	
	/**
	 * The copy covers just the fields that belong to the current type, and varInfo, rsvSet, name
	 * and the relation-replacing fields stay null.
	 */
	public XQuery clone() {
		XQuery newXQuery = new XQuery();
		newXQuery.type = this.type;
		if ( type == XPATH ) {
			newXQuery.path = this.path;
		} else if ( type == ELEMENT ) {
			newXQuery.containingElementName = this.containingElementName;
			newXQuery.containedXQueries = new Vector<XQuery>();
			for ( int i = 0; i < this.containedXQueries.size(); i++ )
				newXQuery.containedXQueries.add(this.containedXQueries.get(i).clone());
		} else if ( type == FLWOR ) {
			newXQuery.forClauses = new Vector<ForClause>();
			for ( int i = 0; i < this.forClauses.size(); i++ )
				newXQuery.forClauses.add(this.forClauses.get(i).clone());
			if(this.whereClause!=null)
				newXQuery.whereClause = this.whereClause.clone();
			if(this.xbind!=null)
				newXQuery.xbind = this.xbind.clone();			
			newXQuery.returnClause = this.returnClause.clone();
		} 
		else if ( type == UNIONED ) {
			newXQuery.unionedXQueries = new Vector<XQuery>();
			for ( int i = 0; i < this.unionedXQueries.size(); i++ )
				newXQuery.unionedXQueries.add(this.unionedXQueries.get(i).clone());
		}
		return newXQuery;
	}
	
	/*
	 * Printing
	 */
	
	public String toString() {
		return toString(0, false);
	}
	
	public String toString(int indentLevel) {
		return toString(indentLevel, false);	
	}
	
	public String toString(int indentLevel, boolean debugging) {
		String str = "";
		
		if(varInfo!=null)
			str= str+this.varInfo.toString();

		if(rsvSet!=null)
			str= str+rsvSet.toString();
		
		if ( type == XPATH ) {
			// For XPATH this assignment drops any varInfo or rsvSet text added above, so only
			// ELEMENT, FLWOR and UNIONED output carries that prefix.
			str = path;
		} else if ( type == ELEMENT ) {
			str += indent(indentLevel)+"element "+containingElementName+" {";
			// A single XPath child is printed inline as "element n {path}"; any other content goes
			// on indented lines and returns early with its own closing brace.
			if ( containedXQueries.size() == 1 && containedXQueries.get(0).type == XPATH ) {
				str += containedXQueries.get(0).toString();
			} else {
				str +="\n";
				for ( int i = 0; i < containedXQueries.size(); i++ ) {
					if ( containedXQueries.get(i).type == XPATH )
						str += indent(indentLevel+1)+containedXQueries.get(i).toString();
					else
						str += containedXQueries.get(i).toString(indentLevel+1);
					if ( i < containedXQueries.size()-1 )
						str += ",";
					str += "\n";
				}
				str += indent(indentLevel)+"}";
				return str;
			}
			str += "}";
		} else if ( type == FLWOR ) {
			if ( forClauses.size() > 0 )
				str += indent(indentLevel)+"for  ";
			for ( int i = 0; i < forClauses.size(); i++ ) {
				if ( i > 0 ) str += "     "+indent(indentLevel);
				str += forClauses.get(i).toString(indentLevel+1);
				if ( i < forClauses.size()-1 )
					str += ",";
				str += "\n";
			}
			
			if(debugging){
				str += "XBINDQUERY BEGIN\n";
				if(this.relationReplacingXBindQueries!=null){
					str += relationReplacingXBindQueries.toString();
				}				
				str += "XBINDQUERY END\n";
				str += "SUBQUERY BEGIN\n";
				if(this.relationReplacingSubqueries!=null){
					for(int i=0; i<this.relationReplacingSubqueries.size();i++){
						str += this.relationReplacingSubqueries.get(i).toString(indentLevel+1);
					}				
				}	
				str += "SUBQUERY END\n";				
			}

			// The where line is printed only when the first conjunctive has at least one
			// predicate.
			if(whereClause!=null && whereClause.conjunctives != null && whereClause.conjunctives.size()>0 && whereClause.conjunctives.get(0).size()>0 ){
				str += indent(indentLevel)+"where  ";
				str+= whereClause.toString()+"\n";
			}

			if(returnClause!=null){
				str += indent(indentLevel)+"return\n";
				str += returnClause.toString(indentLevel+1, debugging);
			}
				
		} else if ( type == UNIONED ) {
			for ( int i = 0; i < unionedXQueries.size(); i++ ) {
				str += "("+unionedXQueries.get(i).toString(indentLevel+1)+")";
				if ( i < unionedXQueries.size() - 1 )
					str += "\n"+indent(indentLevel)+"union\n";
			}
		}
		return str;
	}
	
	public String toStringDebugging(){
		return toString(0, true);
	}
	
	/**
	 * Two spaces per level, e.g. indent(3) is six spaces.
	 */
	public static String indent(int n) {
		String str = "";
		for ( int i = 0; i < n; i++ )
			str += "  ";
		return str;
	}
	
	/**
	 * Assumes o is an XQuery; any other type throws ClassCastException.
	 */
	public boolean equals(Object o) {
		XQuery xq2 = (XQuery)o;
		
		// check type
		if ( type != xq2.type ) return false;
		
		// check for XPath
		if ( type == XPATH ) 
			return path.equals(xq2.path);
		
		// check for Element
		if ( type == ELEMENT ) {
			if ( containingElementName.equals(xq2.containingElementName) &&
					containedXQueries.equals(xq2.containedXQueries) )
				return true;
			return false;
		}
		
		// check for FLWOR
		if ( type == FLWOR ) {
			// check for clauses
			if ( !forClauses.equals(xq2.forClauses) ) return false;
			// check for where clause
			if ( whereClause == null && xq2.whereClause != null ) return false;
			if ( whereClause != null && !whereClause.equals(xq2.whereClause) ) return false;
			// check for return clause
			if ( !returnClause.equals(xq2.returnClause) ) return false;
			return true;
		}
		
		// check UNIONED
		if ( type == UNIONED ) {
			return unionedXQueries.equals(xq2.unionedXQueries);
		}
		
		// it shouldn't be here
		return false;
	}

	/* determine whether this XQuery object queries a given variable
	 * return: boolean	true -- query the variable var
	 * 					false -- not
	 */
	public boolean readsVariable(String var) {
		if ( type == XQuery.XPATH ) {
			// if it just a path, check if it uses var
			return testIfVariableUsedInXPath(path, var);
		} else if ( type == XQuery.ELEMENT ) {
			// iterate over all contained XQuery objects 
			for ( int i = 0; i < containedXQueries.size(); i++ ) {
				if ( containedXQueries.get(i).readsVariable(var) )
					return true;
			}
			return false;
		} else if ( type == XQuery.FLWOR ) {
			// check all for's
			ForClause fc;
			for ( int i = 0; i < forClauses.size(); i++ ) {
				fc = forClauses.get(i);
				// if the for clause is from an XPath, check it
				if ( fc.valueSeq.type == XQuery.XPATH ) {
					// For clauses over a path are checked with a plain prefix match, so $a also
					// matches $a1 here, unlike testIfVariableUsedInXPath.
					if ( fc.valueSeq.path.startsWith(var) )
						return true;
				}
			}
			// check the where clause and return clause
			Predicate p;
			// Only the first conjunctive of the where clause is searched, and a null whereClause
			// is skipped.
			for ( int i = 0; whereClause != null && i < whereClause.conjunctives.get(0).predicates.size(); i++ ) {
				p = whereClause.conjunctives.get(0).predicates.get(i);
				if ( testIfVariableUsedInXPath(p.term1.constant, var) )
					return true;
				if ( testIfVariableUsedInXPath(p.term2.constant, var) )
					return true;
			}
			if ( returnClause.readsVariable(var) )
				return true; 
			return false;
		} else if ( type == XQuery.UNIONED ) {
			for ( int i = 0; i < unionedXQueries.size(); i++ ) {
				if ( unionedXQueries.get(i).readsVariable(var) )
					return true;
			}
			return false;
		} else return false;
	}
	
	/* an occurrence of var followed by a digit is a different variable (e.g. $a1 for $a) */
	private boolean testIfVariableUsedInXPath(String xpath, String var) {
		int index = -1;
		while ( true ) {
			// Each search starts one past the last hit, so every occurrence is tried until one is
			// followed by a non-digit or ends the string; e.g. for $a in "$a1/$a/b" the match at 4
			// is taken.
			index = xpath.indexOf(var, index+1);
			if ( index < 0 ) break;
			int varLen = var.length();
			if ( index + varLen == xpath.length() )
				return true;
			char firstCharFollowingVar = xpath.charAt(index + varLen);
			if ( ! Character.isDigit(firstCharFollowingVar) )
				return true;
		}
		return false;
	}
}
