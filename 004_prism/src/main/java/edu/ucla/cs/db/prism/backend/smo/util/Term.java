/*
 * Represents one term of a mapping expression as a small tree: a relation-alias and column
 * reference (optionally with an XML attribute name), a string constant, or a named function over
 * argument terms. Which kind a term is depends on which fields are non-null, as tested by the
 * is...Term predicates, and set and the copy constructor deep-copy function arguments. The
 * translate methods walk the tree recursively to emit XQuery text, resolving column references
 * through alias lists or a variable map; the column-element variants also append for clauses to a
 * caller-owned vector. The simplify methods rewrite max/min trees in place, repeating until no
 * pass changes anything.
 */
package edu.ucla.cs.db.prism.backend.smo.util;

import edu.ucla.cs.db.prism.backend.SQL.RelationDeclaration;
import edu.ucla.cs.db.prism.backend.ded.QuantifierSet;
import edu.ucla.cs.db.prism.backend.xquery.ForClause;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Kind is not stored; it follows from field nullness, so any code that assigns these public fields
 * directly also changes which predicate and branch a term falls into.
 */
public class Term implements Serializable {
	
	
	/**
	 * Fixed serialization id, so serialized terms stay readable while this value is unchanged.
	 */
	static final long serialVersionUID = 1L;
	
	
	/**
	 * A reference term needs both tableName and columnName; a columnName with a null tableName is
	 * a bare column that toString prints alone.
	 */
	public String columnName;
	public String tableName;
	public String constant;
	
	/**
	 * A function term needs both function and functionArgs non-null; arguments keep their order,
	 * which equals and hashCode depend on.
	 */
	public String function;
	public Vector<Term> functionArgs;
	
	/**
	 * When set, toString prints the reference with an "as" label; equals and hashCode ignore it.
	 */
	public String xmlAttributeName;
	
	static final boolean optionXQueryMaxMinFix = true;
	static final boolean optionUseLocalNamespaceForXQueryUDF = true;
	
	public boolean chosenAsEqual;
	
	/**
	 * Builds a reference term that also carries an XML attribute label.
	 */
	public Term(String tableName, String columnName, String xmlAttributeName) {
		this.columnName = columnName;
		this.tableName = tableName;
		this.constant = null;
		
		this.function = null;
		this.functionArgs = null;
		
		this.xmlAttributeName = xmlAttributeName;
	}
	
	public Term(String tableName, String columnName) {
		this.columnName = columnName;
		this.tableName = tableName;
		this.constant = null;
		
		this.function = null;
		this.functionArgs = null;
		
		this.xmlAttributeName = null;
	}
	
	
	/**
	 * Builds a constant term; the text is emitted verbatim by every translate method.
	 */
	public Term(String constant) {
		this.columnName = null;
		this.tableName = null;
		this.constant = constant;
		
		this.function = null;
		this.functionArgs = null;
		
		this.xmlAttributeName = null;
	}
	
	/**
	 * Gives an empty argument vector but leaves function null, so isFunctionTerm stays false until
	 * the caller assigns a function name.
	 */
	public Term() {
		this.columnName = null;
		this.tableName = null;
		this.constant = null;
		
		this.functionArgs = new Vector<Term>();
		
		this.xmlAttributeName = null;
	}
	
	public Term(Term src) {
		set(src);
	}
	
	/**
	 * The first check copies a bare column (table null); the chain after it tests reference before
	 * XML attribute, so a term with table, column and XML name takes the reference branch, which
	 * also copies the XML name.
	 */
	public void set(Term src) {
		if (src.columnName != null && src.tableName == null) {
			this.columnName = new String(src.columnName);
			this.tableName = null;
			this.constant = null;
			
			this.function = null;
			this.functionArgs = null;
			
			this.xmlAttributeName = null;
		}
		
		if (src.isRATerm()) {
			this.columnName = new String(src.columnName);
			this.tableName = new String(src.tableName);
			this.constant = null;
			
			this.function = null;
			this.functionArgs = null;
			
			this.xmlAttributeName = (src.xmlAttributeName == null) ? null : new String(src.xmlAttributeName);
		}
		else if (src.isConstantTerm()) {
			this.columnName = null;
			this.tableName = null;
			this.constant = new String(src.constant);
			
			this.function = null;
			this.functionArgs = null;
			
			this.xmlAttributeName = null;
		}
		else if (src.isFunctionTerm()) {
			this.columnName = null;
			this.tableName = null;
			this.constant = null;
			
			this.function = new String(src.function);
			// Arguments are copied recursively through the copy constructor, so the copy shares no
			// argument objects with src and later in-place simplification of one does not affect
			// the other.
			this.functionArgs = new Vector<Term>(src.functionArgs.size());
			for (int i=0; i<src.functionArgs.size(); i++)
				this.functionArgs.add(new Term(src.functionArgs.get(i)));
			
			this.xmlAttributeName = null;
		}
		else if (src.isXMLAttributeTerm()) {
			this.columnName = new String(src.columnName);
			this.tableName = new String(src.tableName);
			this.constant = null;
			
			this.function = null;
			this.functionArgs = null;
			
			this.xmlAttributeName = new String(src.xmlAttributeName);
		}
	}
	
	public Term clone() {
		return new Term(this);
	}
	
	/**
	 * Any non-constant term whose tableName is not a variable of the given quantifier set counts
	 * as using an unquantified relation.
	 */
	public boolean hasNonquantifiedRelation(QuantifierSet quantifiers) {
		if (this.constant != null)
			return false;
		
		if (!quantifiers.hasVariable(this.tableName))
			return true;
		
		return false;
	}
	
	/**
	 * Either renumbers a prefixed alias or renames one exact alias. Example: varPrefix "x",
	 * increment 3, tableName "x2" gives "x5". Only the first character of tableName is compared,
	 * and the rest must parse as an int, or parseInt throws NumberFormatException.
	 */
	public void renameRelationVariable(String varPrefix, int varIndexIncrement, String varToReplace, String newVarName) {
		if (this.constant != null)
			return;
		
		if (varPrefix != null && this.tableName.substring(0, 1).equals(varPrefix))
			this.tableName = varPrefix + (Integer.parseInt(this.tableName.substring(1)) + varIndexIncrement);
		else if (varToReplace != null && this.tableName.equals(varToReplace))
			this.tableName = newVarName;
	}
	
	/**
	 * Does not look at xmlAttributeName, so labelled references also count as reference terms.
	 */
	public boolean isRATerm() {
		if (this.tableName != null && this.columnName != null)
			return true;
		else
			return false;
	}
	
	public boolean isConstantTerm() {
		if (this.constant != null)
			return true;
		else
			return false;
	}
	
	public boolean isFunctionTerm() {
		if (this.function != null && this.functionArgs != null)
			return true;
		else
			return false;
	}
	
	/**
	 * Looks only at direct arguments: f(g(x)) is nested, f(x) is not.
	 */
	public boolean isNestedFunctionTerm() {
		if (!this.isFunctionTerm())
			return false;
		
		for (int i=0; i<this.functionArgs.size(); i++)
			if (this.functionArgs.get(i).isFunctionTerm())
				return true;
		
		return false;
	}
	
	
	public boolean isXMLAttributeTerm() {
		if (this.xmlAttributeName != null)
			return true;
		else
			return false;
	}
	
	
	public boolean contentEquals(Term term2) {
		return this.equals(term2);
	}
	
	/**
	 * Terms of different kinds are never equal. Functions compare name, arity and each argument in
	 * order, so max(r.a1, 5) equals another max(r.a1, 5) but not max(5, r.a1).
	 */
	public boolean equals(Term term2) {
		if (term2==null) return false;
		
		if (this.isRATerm() && term2.isRATerm()) {
			if (this.tableName.equals(term2.tableName) && this.columnName.equals(term2.columnName))
				return true;
			else
				return false;
		}
		else if (this.isConstantTerm() && term2.isConstantTerm()) {
			return this.constant.equals(term2.constant);
		}
		else if (this.isFunctionTerm() && term2.isFunctionTerm()) {
			boolean equalFlag = this.function.equals(term2.function) && this.functionArgs.size()==term2.functionArgs.size();
			if (!equalFlag) return false;
			for (int i=0; i<this.functionArgs.size(); i++)
				if (!this.functionArgs.get(i).equals(term2.functionArgs.get(i))) return false;
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Needed so Vector.contains, used by usingOnly, the simplify passes and the translators,
	 * compares by content instead of identity.
	 */
	public boolean equals(Object o) {
		return this.equals((Term)o);
	}
	
	/**
	 * The XML-labelled form is checked first, e.g. r.a1 as "name"; the remaining branches follow
	 * the constant, reference, bare column, function, bare table order.
	 */
	public String toString() {
		String str = null;
		
		if (xmlAttributeName != null) 
			return this.tableName + "." + this.columnName + " as \"" + xmlAttributeName + "\"";
		
		if (this.isConstantTerm())
			return this.constant;
		else if (this.isRATerm())
			return this.tableName + "." + this.columnName;
		else if (this.columnName!=null && this.tableName==null)
			return this.columnName;
		else if (this.isFunctionTerm()) {
			// Arguments are rendered recursively and comma-separated, e.g. max(r.a2, 3).
			str = this.function + "(";
			if (this.functionArgs != null) {
				for (int i=0; i<this.functionArgs.size(); i++) {
					str += this.functionArgs.get(i).toString();
					if (i < this.functionArgs.size()-1)
						str += ", ";
				}
			}
			str += ")";
			return str;
		}
		else if (this.tableName!=null && this.columnName==null)
			return this.tableName;
		
		// Reached only when no branch matched, in which case str is still null.
		return str;
	}
	
	
	public String translateTsTeMappingExpression(String parentVarPrefix, 
					Vector<RelationDeclaration> vsTsSet, Vector<RelationDeclaration> vsTeSet) {
		
		if (this.isConstantTerm()) {
			return this.constant;
		}
		else if (this.isRATerm()) {
			// grounded System Ts/Te attribute
			if (!this.columnName.equals("a2")) return null;
			
			for (int i=0; i<vsTsSet.size(); i++) {
				// grounded system Ts
				if (this.tableName.equals(vsTsSet.get(i).relationAlias)) 
					return parentVarPrefix + i + "/@ts";
				if (this.tableName.equals(vsTeSet.get(i).relationAlias)) 
					return parentVarPrefix + i + "/@te";
			}
			
			return null;
		}
		else if (this.isFunctionTerm()) {
			String str = "";
			
			// Functions other than max/min get the local: namespace prefix. For max/min the
			// arguments are wrapped in an extra pair of parentheses to form one sequence, since
			// fn:max and fn:min take a single sequence, and each item is cast to xs:string, e.g.
			// max(($p0/@ts cast as xs:string, $p1/@te cast as xs:string)).
			if (!this.function.equals("max") && !this.function.equals("min")) str += "local:";
			str += this.function + "(";
			
			if (this.function.equals("max") || this.function.equals("min"))
				str += "(";
				
			for (int i=0; i<this.functionArgs.size(); i++) {
				String subExpr = this.functionArgs.get(i).translateTsTeMappingExpression(parentVarPrefix, vsTsSet, vsTeSet);
				
				// One untranslatable argument makes the whole expression null, and callers see
				// null rather than partial text.
				if (subExpr == null) return null;
				
				str += subExpr;
				
				if (this.function.equals("max") || this.function.equals("min"))
					str += " cast as xs:string";
				
				if (i < this.functionArgs.size()-1)
					str += ", ";
			}
			
			str += ")";
			
			if (this.function.equals("max") || this.function.equals("min"))
				str += ")";
			
			return str;
		}
		
		return null;
	}
	
	
	/**
	 * Column names select the XQuery step: ts and te become attributes, text becomes text(), el
	 * becomes the element variable itself. Only the first alias match is used, and an unknown
	 * column name there returns null without searching further.
	 */
	public String translateTsTeElemMappingExpressionGReV(String parentVarPrefix, 
				Vector<RelationDeclaration> vsElemSet) {
		
		if (this.isConstantTerm()) {
			return this.constant;
		}
		else if (this.isRATerm() && vsElemSet!=null) {
			// grounded System Ts/Te attribute
			
			for (int i=0; i<vsElemSet.size(); i++) {
				// grounded system Ts/Te
				if (this.tableName.equals(vsElemSet.get(i).relationAlias)) {
					if (this.columnName.equals("ts"))
						return parentVarPrefix + i + "/@ts";
					else if (this.columnName.equals("te"))
						return parentVarPrefix + i + "/@te";
					else if (this.columnName.equals("text"))
						return parentVarPrefix + i + "/text()";
					else if (this.columnName.equals("el"))
						return parentVarPrefix + i;
					else
						return null;
				}
			}
			
			return null;
		}
		else if (this.isFunctionTerm()) {
			String str = "";
			
			// Same prefixing and max/min sequence wrapping as in translateTsTeMappingExpression.
			if (!this.function.equals("max") && !this.function.equals("min")) str += "local:";
			str += this.function + "(";
			
			if (this.function.equals("max") || this.function.equals("min"))
				str += "(";
				
			for (int i=0; i<this.functionArgs.size(); i++) {
				String subExpr = this.functionArgs.get(i).translateTsTeElemMappingExpressionGReV(parentVarPrefix, vsElemSet);
				
				if (subExpr == null) return null;
				
				str += subExpr;
				
				if (this.function.equals("max") || this.function.equals("min"))
					str += " cast as xs:string";
				
				if (i < this.functionArgs.size()-1)
					str += ", ";
			}
			
			str += ")";
			
			if (this.function.equals("max") || this.function.equals("min"))
				str += ")";
			
			return str;
		}
		
		return null;
	}
	
	
	/**
	 * Passes null text sets, so among reference terms only the a2 Ts/Te branch can match.
	 */
	public String translateTsTeMappingExpressionForColumnElement(String rowVarPrefix, 
				Vector<Vector<RelationDeclaration>> vsTsSetSet, Vector<Vector<RelationDeclaration>> vsTeSetSet,
				Vector<Vector<String>> vsColumnNameSetSet,
				Vector<ForClause> forClauses, Vector<Term> sqlTermsUsed) {
		
		return this.translateMappingExpressionForColumnElement(
				rowVarPrefix, vsTsSetSet, vsTeSetSet, null, vsColumnNameSetSet, forClauses,
				sqlTermsUsed);
	}

	/**
	 * Passes null Ts/Te sets, so among reference terms only the a1 text branch can match.
	 */
	public String translateTextMappingExpression(String rowVarPrefix, 
				Vector<Vector<RelationDeclaration>> vsTextSetSet,
				Vector<Vector<String>> vsColumnNameSetSet,
				Vector<ForClause> forClauses, Vector<Term> sqlTermsUsed) {
		
		return this.translateMappingExpressionForColumnElement(
				rowVarPrefix, null, null, vsTextSetSet, vsColumnNameSetSet, forClauses,
				sqlTermsUsed);
	}
	
	/**
	 * Returns the XQuery expression and, as side effects, appends a for clause binding each used
	 * column variable and records matched reference terms in sqlTermsUsed, which may be null;
	 * forClauses must not be null. vsColumnNameSetSet must have the same shape as whichever alias
	 * set matches.
	 */
	public String translateMappingExpressionForColumnElement(String rowVarPrefix, 
				Vector<Vector<RelationDeclaration>> vsTsSetSet, Vector<Vector<RelationDeclaration>> vsTeSetSet,
				Vector<Vector<RelationDeclaration>> vsTextSetSet,
				Vector<Vector<String>> vsColumnNameSetSet,
				Vector<ForClause> forClauses, Vector<Term> sqlTermsUsed) {
		
		String colVarPrefix = "$vsCol";
		
		if (this.isConstantTerm()) {
			return this.constant;
		}
		else if (this.isRATerm() && this.columnName.equals("a2") && vsTsSetSet!=null && vsTeSetSet!=null) {
			// grounded System Ts/Te attribute
			
			
			for (int i=0; i<vsTsSetSet.size(); i++) {
				for (int j=0; j<vsTsSetSet.get(i).size(); j++) {
					if (this.tableName.equals(vsTsSetSet.get(i).get(j).relationAlias)) {
						// Example: prefix "$r" and alias at vsTsSetSet[1][2] with column name "c"
						// give variable $vsCol1_2, a for clause binding it to $r1/c, and the
						// result $vsCol1_2/@ts.
						String var = colVarPrefix + i + "_" + j;
						String path = rowVarPrefix + i + "/" + vsColumnNameSetSet.get(i).get(j);
						ForClause forClause = new ForClause(var, path);
						// Terms and clauses are added only when not already present by equals, so
						// a column used twice in one expression yields a single for clause.
						if (sqlTermsUsed!=null && !sqlTermsUsed.contains(this)) sqlTermsUsed.add(this);
						if (!forClauses.contains(forClause)) forClauses.add(forClause);
						return var + "/@ts";
					}
					else if (this.tableName.equals(vsTeSetSet.get(i).get(j).relationAlias)) {
						String var = colVarPrefix + i + "_" + j;
						String path = rowVarPrefix + i + "/" + vsColumnNameSetSet.get(i).get(j);
						ForClause forClause = new ForClause(var, path);
						if (sqlTermsUsed!=null && !sqlTermsUsed.contains(this)) sqlTermsUsed.add(this);
						if (!forClauses.contains(forClause)) forClauses.add(forClause);
						return var + "/@te";
					}
				}
			}
			
			return null;
		}
		else if (this.isRATerm() && this.columnName.equals("a1") && vsTextSetSet!=null) {
			// grounded text attribute
			
			for (int i=0; i<vsTextSetSet.size(); i++) {
				// Text references use column a1 and resolve to the column variable's text() node.
				for (int j=0; j<vsTextSetSet.get(i).size(); j++) {
					if (this.tableName.equals(vsTextSetSet.get(i).get(j).relationAlias)) {
						String var = colVarPrefix + i + "_" + j;
						String path = rowVarPrefix + i + "/" + vsColumnNameSetSet.get(i).get(j);
						ForClause forClause = new ForClause(var, path);
						if (sqlTermsUsed!=null && !sqlTermsUsed.contains(this)) sqlTermsUsed.add(this);
						if (!forClauses.contains(forClause)) forClauses.add(forClause);
						return var + "/text()";
					}
				}
			}
			
			return null;
		}
		else if (this.isFunctionTerm()) {
			String str = "";
			
			// Same prefixing and max/min sequence wrapping as in translateTsTeMappingExpression;
			// the shared forClauses and sqlTermsUsed vectors collect entries from all arguments.
			if (!this.function.equals("max") && !this.function.equals("min")) str += "local:";
			str += this.function + "(";
			
			if (this.function.equals("max") || this.function.equals("min"))
				str += "(";
				
			for (int i=0; i<this.functionArgs.size(); i++) {
				String subExpr = this.functionArgs.get(i).translateMappingExpressionForColumnElement(
						rowVarPrefix, vsTsSetSet, vsTeSetSet, vsTextSetSet,
						vsColumnNameSetSet, forClauses, sqlTermsUsed);
				
				if (subExpr == null) return null;
				
				str += subExpr;
				
				if (this.function.equals("max") || this.function.equals("min"))
					str += " cast as xs:string";
				
				if (i < this.functionArgs.size()-1)
					str += ", ";
			}
			
			str += ")";
			
			if (this.function.equals("max") || this.function.equals("min"))
				str += ")";
			
			return str;
		}
		
		return null;
	}
	
	
	/**
	 * Single alias list variant: the matching column variable and for clause are registered before
	 * the column name is checked, so an unknown column still adds the clause even though the
	 * result is null.
	 */
	public String translateMappingExpressionForColumnElementGReV(String rowVarPrefix, 
				Vector<Vector<RelationDeclaration>> vsElemSetSet,
				Vector<Vector<String>> vsColumnNameSetSet,
				Vector<ForClause> forClauses, Vector<Term> sqlTermsUsed) {
		
		String colVarPrefix = "$vsCol";
		
		if (this.isConstantTerm()) {
			return this.constant;
		}
		else if (this.isRATerm() && vsElemSetSet!=null) {
			// grounded system Ts/Te attribute
			
			for (int i=0; i<vsElemSetSet.size(); i++) {
				for (int j=0; j<vsElemSetSet.get(i).size(); j++) {
					if (this.tableName.equals(vsElemSetSet.get(i).get(j).relationAlias)) {
						String var = colVarPrefix + i + "_" + j;
						String path = rowVarPrefix + i + "/" + vsColumnNameSetSet.get(i).get(j);
						
						ForClause forClause = new ForClause(var, path);
						
						if (sqlTermsUsed!=null && !sqlTermsUsed.contains(this)) 
							sqlTermsUsed.add(this);
							
						if (forClause!=null && !forClauses.contains(forClause))
							forClauses.add(forClause);
					
						// Column name picks the step, as in
						// translateTsTeElemMappingExpressionGReV, but relative to the column
						// variable.
						if (this.columnName.equals("ts")) 
							return var + "/@ts";
						else if (this.columnName.equals("te")) 
							return var + "/@te";
						else if (this.columnName.equals("text"))
							return var + "/text()";
						else if (this.columnName.equals("el"))
							return var;
						else
							return null;
					}
				}
			}
			
			return null;
		}
		else if (this.isFunctionTerm()) {
			String str = "";
			
			// Same prefixing and max/min sequence wrapping as in translateTsTeMappingExpression.
			if (!this.function.equals("max") && !this.function.equals("min")) str += "local:";
			str += this.function + "(";
			
			if (this.function.equals("max") || this.function.equals("min"))
				str += "(";
				
			for (int i=0; i<this.functionArgs.size(); i++) {
				String subExpr = this.functionArgs.get(i).translateMappingExpressionForColumnElementGReV(
						rowVarPrefix, vsElemSetSet, vsColumnNameSetSet,	forClauses, sqlTermsUsed);
				
				if (subExpr == null) return null;
				
				str += subExpr;
				
				if (this.function.equals("max") || this.function.equals("min"))
					str += " cast as xs:string";
				
				if (i < this.functionArgs.size()-1)
					str += ", ";
			}
			
			str += ")";
			
			if (this.function.equals("max") || this.function.equals("min"))
				str += ")";
			
			return str;
		}
		
		return null;
	}

	
	/**
	 * Resolves each reference alias through a ready-made alias-to-variable map instead of building
	 * for clauses; an alias missing from the map yields null.
	 */
	public String translateMappingExpressionForColumnElementGReVQR(Hashtable<String, String> sqlVarToXQueryVar) {
		if (this.isConstantTerm()) {
			return this.constant;
		}
		else if (this.isRATerm() && sqlVarToXQueryVar!=null) {
			// grounded system Ts/Te attribute
			
			String xqueryVar = sqlVarToXQueryVar.get(this.tableName);
			if (xqueryVar == null) 
				return null;
			
			if (this.columnName.equals("ts")) 
				return xqueryVar + "/@ts";
			else if (this.columnName.equals("te")) 
				return xqueryVar + "/@te";
			else if (this.columnName.equals("text"))
				return xqueryVar + "/text()";
			else if (this.columnName.equals("el"))
				return xqueryVar;
			else
				return null;
			
		}
		else if (this.isFunctionTerm()) {
			String str = "";
			
			// Same prefixing and max/min sequence wrapping as in translateTsTeMappingExpression.
			if (!this.function.equals("max") && !this.function.equals("min")) str += "local:";
			str += this.function + "(";
			
			if (this.function.equals("max") || this.function.equals("min"))
				str += "(";
				
			for (int i=0; i<this.functionArgs.size(); i++) {
				String subExpr = this.functionArgs.get(i).
							translateMappingExpressionForColumnElementGReVQR(sqlVarToXQueryVar);
				
				if (subExpr == null) return null;
				
				str += subExpr;
				
				if (this.function.equals("max") || this.function.equals("min"))
					str += " cast as xs:string";
				
				if (i < this.functionArgs.size()-1)
					str += ", ";
			}
			
			str += ")";
			
			if (this.function.equals("max") || this.function.equals("min"))
				str += ")";
			
			return str;
		}
		
		return null;
	}
	
	/**
	 * Replaces each direct reference argument on the alias with a clone of newTerms at the
	 * column's numeric suffix, e.g. column a2 becomes newTerms[2]; nested function arguments are
	 * handled recursively. The suffix must parse and index within newTerms.
	 */
	public void replaceFunctionArg(String relationAlias, Term[] newTerms) {
		if (!this.isFunctionTerm()) return;
		
		for (int i=0; i<this.functionArgs.size(); i++) {
			if (this.functionArgs.get(i).isRATerm() && 
					this.functionArgs.get(i).tableName.equals(relationAlias)) {
				int attributeIndex = Integer.parseInt(this.functionArgs.get(i).columnName.substring(1));
				this.functionArgs.remove(i);
				// Cloning keeps the replacement independent of newTerms, so later in-place edits
				// do not leak between terms.
				this.functionArgs.add(i, newTerms[attributeIndex].clone());
			}
			else if (this.functionArgs.get(i).isFunctionTerm()) {
				this.functionArgs.get(i).replaceFunctionArg(relationAlias, newTerms);
			}
		}
	}
	
	/**
	 * Returns the argument objects themselves (not copies) in pre-order, excluding this: f(a,
	 * g(b)) gives [a, g(b), b]. Non-function terms give null.
	 */
	public Vector<Term> getAllFunctionMembers() {
		if (!this.isFunctionTerm()) return null;
		
		Vector<Term> terms = new Vector<Term>();
		for (int i=0; i<this.functionArgs.size(); i++) {
			terms.add(this.functionArgs.get(i));
			
			Vector<Term> tempTerms = this.functionArgs.get(i).getAllFunctionMembers();
			if (tempTerms!=null)
				terms.addAll(tempTerms);
		}
		return terms;
	}
	
	/**
	 * Like getAllFunctionMembers but skips function nodes: f(a, g(b)) gives [a, b].
	 */
	public Vector<Term> getAllFunctionMembersGroundTerms() {
		if (!this.isFunctionTerm()) return null;
		
		Vector<Term> terms = new Vector<Term>();
		for (int i=0; i<this.functionArgs.size(); i++) {
			if (!this.functionArgs.get(i).isFunctionTerm())
				terms.add(this.functionArgs.get(i));
			
			Vector<Term> tempTerms = this.functionArgs.get(i).getAllFunctionMembersGroundTerms();
			if (tempTerms!=null)
				terms.addAll(tempTerms);
		}
		return terms;
	}
	
	/**
	 * Arguments are simplified first, then a one-argument max/min is replaced by its argument via
	 * set, e.g. max(min(r.a2)) becomes r.a2. Only max/min nodes and their max/min descendants are
	 * visited.
	 */
	public boolean simplifyOneArgMaxMinFunction() {
		boolean anyUpdate=false;
		
		if (!this.isFunctionTerm()) return false;
		if (!this.function.equals("max") && !this.function.equals("min")) return false;
		
		for (int i=0; i<this.functionArgs.size(); i++)
			anyUpdate = this.functionArgs.get(i).simplifyOneArgMaxMinFunction() || anyUpdate;
	
		if (this.functionArgs.size() == 1) {
			Term singleArg = this.functionArgs.get(0);
			this.set(singleArg);
			anyUpdate = true;
		}
		
		return anyUpdate;
	}

	/**
	 * Keeps the first occurrence of each equal argument: max(a, b, a, a) becomes max(a, b).
	 */
	public boolean simplifyRedundantArgsMaxMinFunction() {
		boolean anyUpdate=false;
		
		if (!this.isFunctionTerm()) return false;
		if (!this.function.equals("max") && !this.function.equals("min")) return false;
		
		for (int i=0; i<this.functionArgs.size(); i++)
			anyUpdate = this.functionArgs.get(i).simplifyRedundantArgsMaxMinFunction() || anyUpdate;
	
		if (this.functionArgs.size() < 2) return anyUpdate;
		
		int size=this.functionArgs.size();
		for (int i=0; i<size-1; i++) {
			Term arg1 = this.functionArgs.get(i);
			for (int j=i+1; j<size; j++) {
				Term arg2 = this.functionArgs.get(j);
				if (arg1.equals(arg2)) {
					this.functionArgs.remove(j);
					// Stepping j and size back after removal rechecks the element that shifted
					// into slot j.
					j--;
					size--;
					anyUpdate = true;
				}
			}
		}
		
		return anyUpdate;
	}
	
	/**
	 * Flattens max arguments that are themselves max into this node, appending only arguments not
	 * already present. Example: [a, max(b, c), a] becomes [a, a, b, c]; the duplicate a from the
	 * original list is left for the redundant-argument pass. A min inside a max is not touched.
	 */
	public boolean simplifyNestedMaxFunction() {
		if (this.isFunctionTerm() && this.function.equals("max")) {
			boolean anyUpdate=false;
			int functionArgsSize=this.functionArgs.size();
			
			for (int i=0; i<functionArgsSize; i++) {
				Term argTerm = this.functionArgs.get(i);
				
				if (argTerm.isFunctionTerm() && argTerm.function.equals("max")) {
					anyUpdate = argTerm.simplifyNestedMaxFunction() || anyUpdate;
					for (int j=0; j<argTerm.functionArgs.size(); j++) {
						Term argTermArgTerm = argTerm.functionArgs.get(j);
						if (!this.functionArgs.contains(argTermArgTerm)) {
							this.functionArgs.add(argTermArgTerm);
							anyUpdate = true;
							// Appended arguments raise the bound, so they are also visited, and
							// any max among them is flattened too.
							functionArgsSize++;
						}
					}
					this.functionArgs.remove(i);
					// Removing the nested node shifts later arguments left; decrementing i
					// revisits the same slot.
					functionArgsSize--;
					i--;
				}
			}
			
			return anyUpdate;
		}
		return false;
	}

	public boolean simplifyNestedMinFunction() {
		if (this.isFunctionTerm() && this.function.equals("min")) {
			boolean anyUpdate=false;
			int functionArgsSize=this.functionArgs.size();
			
			for (int i=0; i<functionArgsSize; i++) {
				Term argTerm = this.functionArgs.get(i);
				
				if (argTerm.isFunctionTerm() && argTerm.function.equals("min")) {
					anyUpdate = argTerm.simplifyNestedMinFunction() || anyUpdate;
					for (int j=0; j<argTerm.functionArgs.size(); j++) {
						Term argTermArgTerm = argTerm.functionArgs.get(j);
						if (!this.functionArgs.contains(argTermArgTerm)) {
							this.functionArgs.add(argTermArgTerm);
							anyUpdate = true;
							functionArgsSize++;
						}
					}
					this.functionArgs.remove(i);
					functionArgsSize--;
					i--;
				}
			}
			
			return anyUpdate;
		}
		return false;
	}
	
	/**
	 * Repeats the flatten, deduplicate and collapse passes until one round changes nothing, and
	 * reports whether any round did. Once collapse turns this into a non-function term, every pass
	 * returns false and the loop ends.
	 */
	public boolean simplifyMaxFunction() {
		boolean updatedFlag=false;
		while (true) {
			boolean submoduleUpdate = false;
			submoduleUpdate = 	this.simplifyNestedMaxFunction() || submoduleUpdate;
			submoduleUpdate = this.simplifyRedundantArgsMaxMinFunction() || submoduleUpdate;
			submoduleUpdate = this.simplifyOneArgMaxMinFunction() || submoduleUpdate;
			
			if (!submoduleUpdate) return updatedFlag;
			
			updatedFlag=true;
		}
	}
	
	/**
	 * Same fixed-point loop as simplifyMaxFunction, flattening nested min instead.
	 */
	public boolean simplifyMinFunction() {
		boolean updatedFlag=false;
		while (true) {
			boolean submoduleUpdate = false;
			submoduleUpdate = 	this.simplifyNestedMinFunction() || submoduleUpdate;
			submoduleUpdate = this.simplifyRedundantArgsMaxMinFunction() || submoduleUpdate;
			submoduleUpdate = this.simplifyOneArgMaxMinFunction() || submoduleUpdate;
			
			if (!submoduleUpdate) return updatedFlag;
			
			updatedFlag=true;
		}
	}
	
	/**
	 * Constants always pass; a reference must equal one of givenTerms; a function passes only if
	 * every argument does. Any other kind, such as a bare column, passes.
	 */
	public boolean usingOnly(Vector<Term> givenTerms) {
		if (this.isConstantTerm())
			return true;
		
		else if (this.isRATerm()) {
			return givenTerms.contains(this);
		}

		else if (this.isFunctionTerm()) {
			for (int i=0; i<this.functionArgs.size(); i++) {
				boolean test = this.functionArgs.get(i).usingOnly(givenTerms);
				if (test == false)
					return false;
			}
			return true;
		}
		
		return true;
	}
	
	/**
	 * Combines the same fields that equals compares with the multiplier 31, so equal terms hash
	 * alike; the XML name is ignored, and terms of no kind hash to 0.
	 */
	public int hashCode() {
		int hash=1;
		if (this.isRATerm()) {
			hash = hash * 31 + this.tableName.hashCode();
			hash = hash * 31 + this.columnName.hashCode();
		}
		else if (this.isConstantTerm()) {
			hash = hash * 31 + this.constant.hashCode();
		}
		else if (this.isFunctionTerm()) {
			hash = hash * 31 + this.function.hashCode();
			for (int i=0; i<this.functionArgs.size(); i++)
				hash = hash * 31 + this.functionArgs.get(i).hashCode();
		}
		else
			hash = 0;
		
		return hash;
	}
	
	/**
	 * Pre-order list that includes this term: f(a, g(b)) gives [f(a, g(b)), a, g(b), b].
	 */
	public Vector<Term> getAllTermsDeep() {
		Vector<Term> terms = new Vector<Term>();
		terms.add(this);
		if (!this.isFunctionTerm())
			return terms;
		
		for (int i=0; i<this.functionArgs.size(); i++)
			terms.addAll(this.functionArgs.get(i).getAllTermsDeep());
		
		return terms;
	}
}
