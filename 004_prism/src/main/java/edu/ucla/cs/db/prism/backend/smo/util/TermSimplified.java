/*
 * Represents one term of a mapping expression as exactly one of three kinds: a table.column
 * reference (an RA term), a constant string, or a named function applied to nested argument terms.
 * The kind is decided by which fields are non-null, and most methods branch on it in the order
 * constant, RA, function. Terms are compared structurally, copied deeply, renamed, flattened
 * (nested max/min) and mined for their argument terms. The translate methods turn a term into a
 * path-expression string. The column-element variants also append ForClause bindings and the terms
 * they used into vectors the caller passes in, so those vectors grow across calls.
 */
package edu.ucla.cs.db.prism.backend.smo.util;

import edu.ucla.cs.db.prism.backend.SQL.RelationDeclaration;
import edu.ucla.cs.db.prism.backend.ded.QuantifierSet;
import edu.ucla.cs.db.prism.backend.xquery.ForClause;

import java.util.Vector;

public class TermSimplified {
	public String columnName; // null if constant
	public String tableName; // null if constant
	public String constant; // null if columnName and tableName is not null
	/**
	 * A term counts as a function term only when both this and functionArgs are non-null; setting
	 * just one leaves the term with no kind.
	 */
	public String function // null if neither columnName and tableName nor constant is null
		= null;
	public Vector<TermSimplified> functionArgs; // used when term is a function
	public boolean chosenAsEqual;
	
	/**
	 * Argument order is table first, then column.
	 */
	public TermSimplified(String tn, String cn) {
		columnName = cn;
		tableName = tn;
		constant = null;
	}
	
	
	public TermSimplified(String c) {
		columnName = null;
		tableName = null;
		constant = c;
	}
	
	/**
	 * Leaves a term with no kind, so toString returns null and equals returns false until fields
	 * are assigned.
	 */
	public TermSimplified() {
		columnName = null;
		tableName = null;
		constant = null;
	}
	
	public TermSimplified(TermSimplified t) {
		this.set(t);
	}
	
	/**
	 * Copies t by kind, making new strings and, for function terms, deep-copying every argument
	 * through the copy constructor recursively; if t has no kind nothing is assigned.
	 */
	public void set(TermSimplified t) {
		if(t.isRATerm()) {
			columnName = new String(t.columnName);
			tableName = new String(t.tableName);
			constant = null;
		}
		else if(t.isConstantTerm()) {
			columnName = null;
			tableName = null;
			constant = new String(t.constant);
		}
		else if(t.isFunctionTerm()) {
			function = new String(t.function);
			functionArgs = new Vector<TermSimplified>();
			for(int i = 0; i < t.functionArgs.size(); i++) {
				functionArgs.add(new TermSimplified(t.functionArgs.get(i)));
			}
		}
	}
	
	/**
	 * Returns a deep copy built by the copy constructor, so later edits to the copy's argument
	 * list do not reach this term.
	 */
	@Override
	public TermSimplified clone() {
		return new TermSimplified(this);
	}
	
	/**
	 * True when the term is not a constant and its table name is not a variable of qs.
	 */
	public boolean hasNonquantifiedRelation(QuantifierSet qs) {
		if(constant != null)
			return false;
		if(!qs.hasVariable(tableName))
			return true;
		return false;
	}
	
	/**
	 * Two renaming modes. When varPrefix is given and equals the first character of tableName, the
	 * numeric suffix is shifted, e.g. prefix "R", table "R3", increment 2 gives "R5"; a
	 * non-numeric suffix makes parseInt throw. Only a one-character prefix can match. Otherwise an
	 * exact match on varToReplace is replaced by newVarName.
	 */
	public void renameRelationVariable(String varPrefix, int varIndexIncrement,
			String varToReplace, String newVarName) {
		if(constant != null) 
			return;
		if(varPrefix != null && tableName.substring(0, 1).equals(varPrefix))
			tableName = varPrefix + (Integer.parseInt(tableName.substring(1))+varIndexIncrement);
		else if(varToReplace != null && tableName.equals(varToReplace))
			tableName = newVarName;
			
	}
	
	public boolean isRATerm() {
		if(tableName != null && columnName != null)
			return true;
		return false;
	}

	public boolean isConstantTerm() {
		if(constant != null)
			return true;
		return false;
	}
	
	public boolean isFunctionTerm() { 
		if(function != null && functionArgs != null)
			return true;
		return false;
	}
	
	
	/**
	 * Looks only at direct arguments, not deeper levels.
	 */
	public boolean isNestedFunctionTerm() { 
		if(!isFunctionTerm())
			return false;
		for(int i = 0; i < functionArgs.size(); i++) {
			if(functionArgs.get(i).isFunctionTerm())
				return true;
		}
		return false;
	}
	
	
	public boolean contentEquals(TermSimplified term2) {
		return equals(term2);
	}
	
	
	/**
	 * Terms of different kinds are never equal. Function terms are equal only with the same name,
	 * the same arity and pairwise equal arguments in order, checked recursively, so max(R.a, 1)
	 * differs from max(1, R.a).
	 */
	public boolean equals(TermSimplified term2) {
		if(term2 == null)
			return false;
		if(isConstantTerm() && term2.isConstantTerm())
			return (constant.equals(term2.constant));
		else if(isRATerm() && term2.isRATerm()) {
			if(tableName.equals(term2.tableName) && 
				columnName.equals(term2.columnName))
				return true;
			else
				return false;
		}
		else if(isFunctionTerm() && term2.isFunctionTerm()) {
			boolean equalFlag = (function.equals(term2.function)) 
							   && (functionArgs.size() == term2.functionArgs.size());
			if(!equalFlag)
				return false;
			for(int i = 0; i < functionArgs.size(); i++) {
				if(!functionArgs.get(i).equals(term2.functionArgs.get(i))) {
					return false;
				}
			}
				
			return true;
		}
		else 
			return false;
	}
	
	/**
	 * Vector.contains and remove(Object) call this override, so the membership tests in this class
	 * use structural equality.
	 */
	@Override
	public boolean equals(Object o) {
		return equals((TermSimplified)o);
	}
	
	/**
	 * Produces forms such as "5", "R.a" or "max(R.a, 5)", with arguments separated by ", ".
	 */
	@Override
	public String toString() {
		String str = null;
		if(isConstantTerm())
			str = constant;
		else if(isRATerm())
			str = tableName + "." + columnName;
		else if(isFunctionTerm()) {
			str = function + "(";
			if(functionArgs != null) {
				for(int i = 0; i < functionArgs.size(); i++) {
					str += functionArgs.get(i).toString();
					if(i < functionArgs.size()-1)
						str += ", ";
				}
			}
			str += ")";
		}
		return str;
	}
	
	
	public String translateTsTeMappingExpression(String parentVarPrefix, 
			Vector<RelationDeclaration> vsTsSet, Vector<RelationDeclaration> vsTeSet) {
		if(isConstantTerm())
			return constant;
		else if(isRATerm()) {
			if(!this.columnName.equals("a2"))
				return null;
			for(int i = 0; i < vsTsSet.size(); i++) {
				if(this.tableName.equals(vsTsSet.get(i).relationAlias)) {
					return parentVarPrefix + i + "/@ts";
				}
				if(this.tableName.equals(vsTeSet.get(i).relationAlias)) {
					return parentVarPrefix + i + "/@te";
				}
			}
			return null;
		}
		else if(isFunctionTerm()) {
			String str = function + "(";
			for(int i = 0; i < functionArgs.size(); i++) {
				String subExpr = functionArgs.get(i).translateTsTeMappingExpression(parentVarPrefix, vsTsSet, vsTeSet);
				if(subExpr == null)
					return null;
				str += subExpr;
				if(i < functionArgs.size()-1)
					str += ", ";
			}
			str += ")";
			return str;
		}
		else
			return null;
	}
	
	
	/**
	 * Uses one relation list. Column "ts" or "te" maps to an attribute of the i-th variable and
	 * "el" to the variable itself, e.g. "$v2"; any other column, or an alias not in rdSet, yields
	 * null.
	 */
	public String translateTsTeElemMappingExpressionGReV(String parentVarPrefix, 
			Vector<RelationDeclaration> rdSet) {
		if(isConstantTerm())
			return constant;
		else if(isRATerm()) {
			if(!this.columnName.equals("ts") && !this.columnName.equals("te") && !this.columnName.equals("el"))
				return null;
			for(int i = 0; i < rdSet.size(); i++) {
				if(this.tableName.equals(rdSet.get(i).relationAlias) 
						&& this.columnName.equals("ts")) {
					return parentVarPrefix + i + "/@ts";
				}
				if(this.tableName.equals(rdSet.get(i).relationAlias) 
						&& this.columnName.equals("te")) {
					return parentVarPrefix + i + "/@te";
				}
				if(this.tableName.equals(rdSet.get(i).relationAlias)
						&& this.columnName.equals("el")) {
					return parentVarPrefix + i;
				}
			}
			return null;
		}
		else if(isFunctionTerm()) {
			String str = function + "(";
			for(int i = 0; i < functionArgs.size(); i++) {
				String subExpr = functionArgs.get(i).translateTsTeElemMappingExpressionGReV(
						parentVarPrefix, rdSet);
				if(subExpr == null)
					return null;
				str += subExpr;
				if(i < functionArgs.size()-1)
					str += ", ";
			}
			str += ")";
			return str;
		}
		else
			return null;
	}


	/**
	 * Passes a null text set, so only the "a2" branch of the general method can match.
	 */
	public String translateTsTeMappingExpressionForColumnElement(String rowVarPrefix,
			Vector<Vector<RelationDeclaration>> vsTsSetSet,
			Vector<Vector<RelationDeclaration>> vsTeSetSet,
			Vector<Vector<String>> vsColumnNameSetSet, 
			Vector<ForClause> forClauses,
			Vector<TermSimplified> sqlTermsUsed) {

		return translateMappingExpressionForColumnElement(rowVarPrefix, vsTsSetSet,
				vsTeSetSet, null, vsColumnNameSetSet, forClauses, sqlTermsUsed);
	}


	/**
	 * Passes null ts/te sets, so only the "a1" text branch can match.
	 */
	public String translateTextMappingExpression(String rowVarPrefix,
			Vector<Vector<RelationDeclaration>> vsTextSetSet,
			Vector<Vector<String>> vsColumnNameSetSet, 
			Vector<ForClause> forClauses,
			Vector<TermSimplified> sqlTermsUsed) {
		
		return translateMappingExpressionForColumnElement(rowVarPrefix, null, null, 
				vsTextSetSet, vsColumnNameSetSet, forClauses, sqlTermsUsed);					
	}
	
	
	/**
	 * Only vsTsSetSet is forwarded as the relation set; vsTeSetSet is not read.
	 */
	public String translateTsTeMappingExpressionForColumnElementGReV(String rowVarPrefix,
			Vector<Vector<RelationDeclaration>> vsTsSetSet,
			Vector<Vector<RelationDeclaration>> vsTeSetSet,
			Vector<Vector<String>> vsColumnNameSetSet,
			Vector<ForClause> forClauses,
			Vector<TermSimplified> sqlTermsUsed) {
		
		return translateMappingExpressionForColumnElementGReV(rowVarPrefix, vsTsSetSet, 
				vsColumnNameSetSet, forClauses, sqlTermsUsed);
	}
	
	
	public String translateTextMappingExpressionGReV(String rowVarPrefix,
			Vector<Vector<RelationDeclaration>> vsTextSetSet,
			Vector<Vector<String>> vsColumnNameSetSet,
			Vector<ForClause> forClauses,
			Vector<TermSimplified> sqlTermsUsed) {
		
		return translateMappingExpressionForColumnElementGReV(rowVarPrefix, vsTextSetSet, 
				vsColumnNameSetSet, forClauses, sqlTermsUsed);
	}


	public String translateMappingExpressionForColumnElement(String rowVarPrefix,
			Vector<Vector<RelationDeclaration>> vsTsSetSet,
			Vector<Vector<RelationDeclaration>> vsTeSetSet,
			Vector<Vector<RelationDeclaration>> vsTextSetSet,
			Vector<Vector<String>> vsColumnNameSetSet, 
			Vector<ForClause> forClauses, Vector<TermSimplified> sqlTermsUsed) {
		// Same prefix as the GReV variant, so both produce identical variable names for the same
		// (i, j).
		String colVarPrefix = "$vsCol";
		if(isConstantTerm())
			return constant;
		else if(isRATerm() && columnName.equals("a2") 
				&& vsTsSetSet != null && vsTeSetSet != null) {
			// At each position the ts set is tested before the te set, so an alias present in both
			// yields "/@ts".
			for(int i = 0; i < vsTsSetSet.size(); i++) {
				for(int j = 0; j < vsTsSetSet.get(i).size(); j++) {
					if(tableName.equals(vsTsSetSet.get(i).get(j).relationAlias)) {
						String var = colVarPrefix + i + "_" + j;
						String path = rowVarPrefix + i + "/" + vsColumnNameSetSet.get(i).get(j);
						ForClause forClause = new ForClause(var, path);
						// sqlTermsUsed is optional; duplicates are skipped by structural equality.
						if(sqlTermsUsed != null && !sqlTermsUsed.contains(this))
							sqlTermsUsed.add(this);
						if(!forClauses.contains(forClause))
							forClauses.add(forClause);
						return var + "/@ts";
					}
					else if(tableName.equals(vsTeSetSet.get(i).get(j).relationAlias)) {
						String var = colVarPrefix + i + "_" + j;
						String path = rowVarPrefix + i + "/" + vsColumnNameSetSet.get(i).get(j);
						ForClause forClause = new ForClause(var, path);
						if(sqlTermsUsed != null && !sqlTermsUsed.contains(this))
							sqlTermsUsed.add(this);
						if(!forClauses.contains(forClause))
							forClauses.add(forClause);
						return var + "/@te";
					}
				}
			}
			return null;
		}
		else if(isRATerm() && columnName.equals("a1") && vsTextSetSet != null) {
			for(int i = 0; i < vsTextSetSet.size(); i++) {
				for(int j = 0; j < vsTextSetSet.get(i).size(); j++) {	
					if(tableName.equals(vsTextSetSet.get(i).get(j).relationAlias)) {
						String var = colVarPrefix + i + "_" + j;
						String path = rowVarPrefix + i + "/" + vsColumnNameSetSet.get(i).get(j);
						ForClause forClause = new ForClause(var, path);
						if(sqlTermsUsed != null && !sqlTermsUsed.contains(this))
							sqlTermsUsed.add(this);
						if(!forClauses.contains(forClause))
							forClauses.add(forClause);
						return var + "/text()";
					}
				}
			}
			return null;
		}
		
		else if(isFunctionTerm()) {
			String str = function + "(";
			String subExpr;
			for(int i = 0; i < functionArgs.size(); i++) {
				subExpr = functionArgs.get(i).translateMappingExpressionForColumnElement(
								rowVarPrefix, vsTsSetSet, vsTeSetSet, 
								vsTextSetSet, vsColumnNameSetSet, 
								forClauses, sqlTermsUsed);
				if(subExpr == null)
					return null;
				str += subExpr;
				if(i < functionArgs.size()-1)
					str += ", ";
			}
			str += ")";
			return str;
		}
		return null;
	}
	
	
	public String translateMappingExpressionForColumnElementGReV(String rowVarPrefix,
			Vector<Vector<RelationDeclaration>> rdSetSet,
			Vector<Vector<String>> vsColumnNameSetSet,
			Vector<ForClause> forClauses, Vector<TermSimplified> sqlTermsUsed) {

		String colVarPrefix = "$vsCol";
		if(this.isConstantTerm())
			return constant;
		else if(rdSetSet != null && this.isRATerm() && (this.columnName.equals("ts") 
				|| this.columnName.equals("te") || this.columnName.equals("text") 
				|| this.columnName.equals("el"))) {
			for(int i = 0; i < rdSetSet.size(); i++) {
				for(int j = 0; j < rdSetSet.get(i).size(); j++) {
					if(this.tableName.equals(rdSetSet.get(i).get(j).relationAlias)) {
						if(this.columnName.equals("ts") || this.columnName.equals("te")) {
							String var = colVarPrefix + i + "_" + j;
							String path = rowVarPrefix + i + "/" + vsColumnNameSetSet.get(i).get(j);
							ForClause forClause = new ForClause(var, path);
							if(sqlTermsUsed != null && !sqlTermsUsed.contains(this))
								sqlTermsUsed.add(this);
							if(forClause != null && !forClauses.contains(forClause))
								forClauses.add(forClause);
							// Appending the column name yields "/@ts" or "/@te".
							return var + "/@" + this.columnName;
						}
						else if(this.columnName.equals("text")) {
							String var = colVarPrefix + i + "_" + j;
							String path = rowVarPrefix + i + "/" + vsColumnNameSetSet.get(i).get(j);
							ForClause forClause = new ForClause(var, path);
							if(sqlTermsUsed != null && !sqlTermsUsed.contains(this))
								sqlTermsUsed.add(this);
							if(forClause != null && !forClauses.contains(forClause))
								forClauses.add(forClause);
							return var + "/text()";
						}
						else {
							String var = colVarPrefix + i + "_" + j;
							String path = rowVarPrefix + i + "/" + vsColumnNameSetSet.get(i).get(j);
							ForClause forClause = new ForClause(var, path);
							if(sqlTermsUsed != null && !sqlTermsUsed.contains(this))
								sqlTermsUsed.add(this);
							if(forClause != null && !forClauses.contains(forClause))
								forClauses.add(forClause);
							return var;
						}
					}
				}
			}
			return null;
		}
		else if(this.isFunctionTerm()) {
			String str = function + "(";
			String subExpr;
			for(int i = 0; i < functionArgs.size(); i++) {
				subExpr = this.functionArgs.get(i).translateMappingExpressionForColumnElementGReV(
								rowVarPrefix, rdSetSet, vsColumnNameSetSet, 
								forClauses, sqlTermsUsed);
				if(subExpr == null)
					return null;
				str += subExpr;
				if(i < functionArgs.size()-1)
					str += ", ";
			}
			str += ")";
			return str;
		}
		return null;
	}


	/**
	 * Each direct argument that is an RA term on relationAlias is replaced by a clone of
	 * newTerms[k], where k is parsed from the column name after its first character; e.g. "a2"
	 * takes newTerms[2]. A non-numeric suffix or out-of-range k throws. Nested function arguments
	 * are handled by recursion.
	 */
	public void replaceFunctionArg(String relationAlias, TermSimplified[] newTerms) {
		if(!this.isFunctionTerm())
			return;
		for(int i = 0; i < this.functionArgs.size(); i++) {
			if(this.functionArgs.get(i).isRATerm() && 
				this.functionArgs.get(i).tableName.equals(relationAlias)) {
				int attributeIndex = Integer.parseInt(
									this.functionArgs.get(i).columnName.substring(1));
				// Remove then insert at i keeps the argument position unchanged.
				this.functionArgs.remove(i);
				this.functionArgs.add(i, newTerms[attributeIndex].clone());
			}
			else if(this.functionArgs.get(i).isFunctionTerm()) {
				this.functionArgs.get(i).replaceFunctionArg(relationAlias, newTerms);
			}
		}
	}


	/**
	 * Collects arguments in pre-order, including nested function terms themselves, e.g. f(a, g(b))
	 * gives [a, g(b), b]. The returned elements are the live argument objects, not copies.
	 */
	public Vector<TermSimplified> getAllFunctionMembers() {
		if(!this.isFunctionTerm())
			return null;
		Vector<TermSimplified> terms = new Vector<TermSimplified>();
		for(int i = 0; i < functionArgs.size(); i++) {
			terms.add(functionArgs.get(i));
			Vector<TermSimplified> tempTerms = functionArgs.get(i).getAllFunctionMembers();
			if(tempTerms != null)
				terms.addAll(tempTerms);
		}
		return terms;
	}
	
	
	/**
	 * Like getAllFunctionMembers but keeps only non-function leaves, e.g. f(a, g(b)) gives [a, b].
	 */
	public Vector<TermSimplified> getAllFunctionMembersGroundTerms() {
		if(!this.isFunctionTerm())
			return null;
		Vector<TermSimplified> terms = new Vector<TermSimplified>();
		for(int i = 0; i < functionArgs.size(); i++) {
			if(!functionArgs.get(i).isFunctionTerm())
				terms.add(functionArgs.get(i));
			Vector<TermSimplified> tempTerms = functionArgs.get(i).getAllFunctionMembersGroundTerms();
			if(tempTerms != null)
				terms.addAll(tempTerms);
		}
		return terms;
	}
	
	
	/**
	 * Flattens nested max calls into this one. Each max argument is first flattened itself, its
	 * arguments are appended here unless already present, and it is then removed. Example: args
	 * [A, max(B, A), C]: B is appended and A skipped, giving [A, C, B].
	 */
	public void simplifyMaxFunction() {
		if(!this.isFunctionTerm() || !this.function.equals("max"))
			return;
		int functionArgsSize = this.functionArgs.size();
		for(int i = 0; i < functionArgsSize; i++) {
			TermSimplified argTerm = this.functionArgs.get(i);
			if(!argTerm.isFunctionTerm() || !argTerm.function.equals("max"))
				continue;
			argTerm.simplifyMaxFunction();
			for(int j = 0; j < argTerm.functionArgs.size(); j++) {
				TermSimplified argTermArgTerm = argTerm.functionArgs.get(j);
				if(!this.functionArgs.contains(argTermArgTerm)) {
					this.functionArgs.add(argTermArgTerm);
					// The loop bound grows so the appended arguments are also scanned; they
					// contain no max after the recursive flatten, so they are skipped.
					functionArgsSize++;
				}
			}
			this.functionArgs.remove(i);
			functionArgsSize--;
			// Removal shifts the next argument into slot i, so i is stepped back to visit it.
			i--;
		}
	}
	
	
	/**
	 * Same flattening as simplifyMaxFunction, applied to nested min calls.
	 */
	public void simplifyMinFunction() {
		if(!this.isFunctionTerm() || !this.function.equals("min"))
			return;
		int functionArgsSize = this.functionArgs.size();
		for(int i = 0; i < functionArgsSize; i++) {
			TermSimplified argTerm = this.functionArgs.get(i);
			if(!argTerm.isFunctionTerm() || !argTerm.function.equals("min"))
				continue;
			argTerm.simplifyMinFunction();
			for(int j = 0; j < argTerm.functionArgs.size(); j++) {
				TermSimplified argTermArgTerm = argTerm.functionArgs.get(j);
				if(!this.functionArgs.contains(argTermArgTerm)) {
					this.functionArgs.add(argTermArgTerm);
					functionArgsSize++;
				}
			}
			this.functionArgs.remove(i);
			functionArgsSize--;
			i--;
		}
	} 


	/**
	 * Constants are always allowed, RA terms must appear in givenTerms by structural equality, and
	 * function terms need every argument to pass recursively. A term with no kind also returns
	 * true.
	 */
	public boolean usingOnly(Vector<TermSimplified> givenTerms) {
		if(this.isConstantTerm())
			return true;
		else if(this.isRATerm()) {
			return givenTerms.contains(this);
		}
		else if(this.isFunctionTerm()) {
			for(int i = 0; i < this.functionArgs.size(); i++) {
				boolean test= this.functionArgs.get(i).usingOnly(givenTerms);
				if(!test)
					return false;
			}
			return true;
		}
		return true;
	}
}
