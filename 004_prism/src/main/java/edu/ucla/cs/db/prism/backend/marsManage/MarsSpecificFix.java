/*
 * Appends the suffix to, or strips it from, every constant in SQL query trees and DED constraint
 * sets, changing the trees in place. The public overloads walk down each level of nesting (union
 * set to union to query, and history to DED set to DED) and return early when a node or list is
 * null. Each constant string is handed to one of two private helpers. Both helpers first pass the
 * constant through singleQuote, so every non-null constant comes back wrapped in double quotes,
 * whether or not it was quoted before. Within a query or clause, only the predicates of the first
 * conjunctive are visited.
 */
package edu.ucla.cs.db.prism.backend.marsManage;

import edu.ucla.cs.db.prism.backend.SQL.SQL;
import edu.ucla.cs.db.prism.backend.SQL.SQLUnion;
import edu.ucla.cs.db.prism.backend.SQL.SQLUnionSet;
import edu.ucla.cs.db.prism.backend.SQL.SelectAttribute;
import edu.ucla.cs.db.prism.backend.ded.DED;
import edu.ucla.cs.db.prism.backend.ded.DEDSet;
import edu.ucla.cs.db.prism.backend.ded.DEDSetHistory;
import edu.ucla.cs.db.prism.backend.ded.QuantifiedDisjunctive;
import edu.ucla.cs.db.prism.backend.marsManage.exception.MarsConstantsSuffixException;
import edu.ucla.cs.db.prism.backend.smo.util.Predicate;

/**
 * Holds no state: every member is static, and the methods share only the suffix constant.
 */
public class MarsSpecificFix {
	
	/**
	 * stripSuffixFromConstant compares a single character against this value, so it must stay one
	 * character long for stripping to match.
	 */
	final public static String suffix = "0";
	
	
	//add "0" in any constant in SQL
	public static void addSuffixToConstants(SQLUnionSet sqlUnionSet) throws MarsConstantsSuffixException{
		// A null set or a null list is treated as nothing to do, not as an error.
		if(sqlUnionSet==null || sqlUnionSet.sqlUnions==null)
			return;
		for(int i=0;i<sqlUnionSet.sqlUnions.size();i++)
			addSuffixToConstants(sqlUnionSet.sqlUnions.get(i));
	}
	
	public static void addSuffixToConstants(SQLUnion sqlUnion) throws MarsConstantsSuffixException{
		if(sqlUnion==null || sqlUnion.sqls==null)
			return;
		for(int i=0;i<sqlUnion.sqls.size();i++)
			addSuffixToConstants(sqlUnion.sqls.get(i));	
	}
	
	public static void addSuffixToConstants(SQL sql) throws MarsConstantsSuffixException{
		if(sql==null)
			return;
		SelectAttribute sa;
		Predicate p;
		// sql.select is dereferenced without a null check, so every query passed here must have a
		// select clause; select attributes with a null constant are left as they are.
		for(int i=0;i<sql.select.selectAttributesSize();i++){
			sa=sql.select.selectAttributes.get(i);
			if(sa.constant!=null)
				sa.constant=addSuffixToConstant(sa.constant);
		}
		// A query with no WHERE predicates stops after its select list. Only conjunctives.get(0)
		// is visited, so predicates in any later conjunctive keep their constants unchanged.
		if(sql.where==null || sql.where.conjunctives==null || sql.where.conjunctives.size()==0 || sql.where.conjunctives.get(0).predicates==null)
			return;
		for(int i=0;i<sql.where.conjunctives.get(0).predicates.size();i++){
			p=sql.where.conjunctives.get(0).predicates.get(i);
			// Both terms must be non-null objects; only their constant field may be null.
			if(p.term1.constant!=null)
				p.term1.constant=addSuffixToConstant(p.term1.constant);
			if(p.term2.constant!=null)
				p.term2.constant=addSuffixToConstant(p.term2.constant);
		}
	}
	
	
	//strip suffix "0" from constants in SQL
	public static void stripSuffixFromConstants(SQLUnionSet sqlUnionSet) throws MarsConstantsSuffixException{
		if(sqlUnionSet==null || sqlUnionSet.sqlUnions==null)
			return;
		for(int i=0;i<sqlUnionSet.sqlUnions.size();i++)
			stripSuffixFromConstants(sqlUnionSet.sqlUnions.get(i));
	}
	
	public static void stripSuffixFromConstants(SQLUnion sqlUnion) throws MarsConstantsSuffixException{
		if(sqlUnion==null || sqlUnion.sqls==null)
			return;
		for(int i=0;i<sqlUnion.sqls.size();i++)
			stripSuffixFromConstants(sqlUnion.sqls.get(i));	
	}
	
	public static void stripSuffixFromConstants(SQL sql) throws MarsConstantsSuffixException{
		if(sql==null)
			return;
		SelectAttribute sa;
		Predicate p;
		for(int i=0;i<sql.select.selectAttributesSize();i++){
			sa=sql.select.selectAttributes.get(i);
			// No null guard is needed here because stripSuffixFromConstant returns null for null
			// input.
			sa.constant=stripSuffixFromConstant(sa.constant);
		}
		if(sql.where==null || sql.where.conjunctives==null || sql.where.conjunctives.size()==0 || sql.where.conjunctives.get(0).predicates==null)
			return;
		for(int i=0;i<sql.where.conjunctives.get(0).predicates.size();i++){
			p=sql.where.conjunctives.get(0).predicates.get(i);
			p.term1.constant=stripSuffixFromConstant(p.term1.constant);
			p.term2.constant=stripSuffixFromConstant(p.term2.constant);
		}
	}
	
	
	//add "0" in any constant in DED
	public static void addSuffixToConstants(DEDSetHistory dedSetHistory) throws MarsConstantsSuffixException{
		if(dedSetHistory==null || dedSetHistory.dedSets==null)
			return;
		for(int i=0;i<dedSetHistory.dedSets.size();i++)
			addSuffixToConstants(dedSetHistory.dedSets.get(i));
	}
	
	public static void addSuffixToConstants(DEDSet dedSet) throws MarsConstantsSuffixException{
		if(dedSet==null || dedSet.deds==null)
			return;
		for(int i=0;i<dedSet.deds.size();i++)
			addSuffixToConstants(dedSet.deds.get(i));
	}
	
	public static void addSuffixToConstants(DED ded) throws MarsConstantsSuffixException{
		if(ded==null)
			return;
		Predicate p;
		boolean skipIfClause=false;
		QuantifiedDisjunctive tc;
		// ifClause itself must be non-null. When its first conjunctive has no predicate list, the
		// flag skips the if-clause loop, but the method still goes on to the then-clauses instead
		// of returning as the SQL version does.
		if(ded.ifClause.disjunctive==null || ded.ifClause.disjunctive.conjunctives==null || ded.ifClause.disjunctive.conjunctives.size()==0 || ded.ifClause.disjunctive.conjunctives.get(0).predicates==null)
			skipIfClause=true;
		// The flag is tested first, so the missing predicate list is never dereferenced.
		for(int i=0;!skipIfClause && i<ded.ifClause.disjunctive.conjunctives.get(0).predicates.size();i++){
			p=ded.ifClause.disjunctive.conjunctives.get(0).predicates.get(i);
			// A term that is not a constant keeps its null constant.
			p.term1.constant=addSuffixToConstant(p.term1.constant);
			p.term2.constant=addSuffixToConstant(p.term2.constant);
		}
		if(ded.thenClauses==null)
			return;
		for(int i=0;i<ded.thenClauses.size();i++){
			tc=ded.thenClauses.get(i);
			// An empty or incomplete then-clause is skipped with continue, so the remaining
			// then-clauses are still processed.
			if(tc.disjunctive==null || tc.disjunctive.conjunctives==null || tc.disjunctive.conjunctives.size()==0 || tc.disjunctive.conjunctives.get(0).predicates==null)
				continue;
			for(int j=0;j<tc.disjunctive.conjunctives.get(0).predicates.size();j++){
				p=tc.disjunctive.conjunctives.get(0).predicates.get(j);
				p.term1.constant=addSuffixToConstant(p.term1.constant);
				p.term2.constant=addSuffixToConstant(p.term2.constant);
			}
		}
	}
	
	
	//strip suffix "0" from constants in DED
	
	public static void stripSuffixFromConstants(DEDSetHistory dedSetHistory) throws MarsConstantsSuffixException{
		if(dedSetHistory==null || dedSetHistory.dedSets==null)
			return;
		for(int i=0;i<dedSetHistory.dedSets.size();i++)
			stripSuffixFromConstants(dedSetHistory.dedSets.get(i));
	}
	
	public static void stripSuffixFromConstants(DEDSet dedSet) throws MarsConstantsSuffixException{
		if(dedSet==null || dedSet.deds==null)
			return;
		for(int i=0;i<dedSet.deds.size();i++)
			stripSuffixFromConstants(dedSet.deds.get(i));
	}
	
	public static void stripSuffixFromConstants(DED ded) throws MarsConstantsSuffixException{
		if(ded==null)
			return;
		Predicate p;
		boolean skipIfClause=false;
		QuantifiedDisjunctive tc;
		// Uses the same skip rule and the same first-conjunctive limit as the add path.
		if(ded.ifClause.disjunctive==null || ded.ifClause.disjunctive.conjunctives==null || ded.ifClause.disjunctive.conjunctives.size()==0 || ded.ifClause.disjunctive.conjunctives.get(0).predicates==null)
			skipIfClause=true;
		for(int i=0;!skipIfClause && i<ded.ifClause.disjunctive.conjunctives.get(0).predicates.size();i++){
			p=ded.ifClause.disjunctive.conjunctives.get(0).predicates.get(i);
			p.term1.constant=stripSuffixFromConstant(p.term1.constant);
			p.term2.constant=stripSuffixFromConstant(p.term2.constant);
		}
		if(ded.thenClauses==null)
			return;
		for(int i=0;i<ded.thenClauses.size();i++){
			tc=ded.thenClauses.get(i);
			if(tc.disjunctive==null || tc.disjunctive.conjunctives==null || tc.disjunctive.conjunctives.size()==0 || tc.disjunctive.conjunctives.get(0).predicates==null)
				continue;
			for(int j=0;j<tc.disjunctive.conjunctives.get(0).predicates.size();j++){
				p=tc.disjunctive.conjunctives.get(0).predicates.get(j);
				p.term1.constant=stripSuffixFromConstant(p.term1.constant);
				p.term2.constant=stripSuffixFromConstant(p.term2.constant);
			}
		}
	}
	
	
	/*
	 *  add suffix to a constant (the constant is wrapped in double quotes first)
	 */
	private static String addSuffixToConstant(String constant) throws MarsConstantsSuffixException{
		// Null is passed through, so callers need not check for terms that are not constants. The
		// suffix goes just before the closing quote: abc becomes "abc" through singleQuote and
		// then "abc0", and an empty string becomes "0" in quotes.
		if(constant==null)
			return null;
		constant=singleQuote(constant);
		int length=constant.length();
		if(constant.charAt(0)=='"'){
			if(constant.charAt(length-1)=='"')
				return constant.substring(0, length-1)+suffix+constant.substring(length-1, length);
			throw new MarsConstantsSuffixException("An error occurred while processing the addSuffixToConstant(): bad constant: "+constant);
		}else
			return constant+suffix;
	}
	
	
	// removes all double quotes from the input and wraps the result in one pair of double quotes
	private static String singleQuote(String input){
		// Every double quote in the input is dropped, including quotes inside the value, so a"b
		// becomes "ab". The input must be non-null.
		String output = "";
		for (int i=0; i<input.length();i++)
			if (input.charAt(i)!='"')
				output+=input.charAt(i);
		return '"'+output+'"';
	}
	
	
	/*
	 *  strip suffix from a constant
	 */
	private static String stripSuffixFromConstant(String constant) throws MarsConstantsSuffixException{
		// Removes at most one suffix character just inside the closing quote; otherwise it returns
		// the quoted form unchanged. For example, "abc0" becomes "abc", abc becomes "abc", and 100
		// becomes "10".
		if(constant==null)
			return null;
		constant=singleQuote(constant);
		int length=constant.length();
		if(constant.charAt(0)=='"'){
			if(constant.charAt(length-1)=='"'){
				// For an empty input, the quoted form "" has length 2, so the character checked is
				// the opening quote and nothing is removed.
				if(constant.substring(length-2, length-1).equals(suffix))
					return constant.substring(0, length-2)+constant.substring(length-1, length);
				return constant;
			}
			throw new MarsConstantsSuffixException("An error occurred while processing the stripSuffixFromConstant(): bad constant: "+constant);
		}else
			if(constant.substring(length-1, length).equals(suffix))
				return constant.substring(0, length-1);
			else
				throw new MarsConstantsSuffixException("An error occurred while processing the stripSuffixFromConstant(): bad constant: "+constant);
	}

}
