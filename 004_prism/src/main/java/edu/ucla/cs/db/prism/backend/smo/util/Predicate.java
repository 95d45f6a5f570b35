package edu.ucla.cs.db.prism.backend.smo.util;

import edu.ucla.cs.db.prism.backend.ded.QuantifiedDisjunctive;
import edu.ucla.cs.db.prism.backend.ded.QuantifierSet;
import edu.ucla.cs.db.prism.backend.temporalOptimize.RV;
import edu.ucla.cs.db.prism.backend.temporalOptimize.RVSet;
import edu.ucla.cs.db.prism.backend.temporalOptimize.VersionInterval;
import edu.ucla.cs.db.prism.backend.temporalOptimize.VersionIntervalSet;
import edu.ucla.cs.db.prism.backend.xquery.VarInfo;
import edu.ucla.cs.db.prism.backend.xquery.VarInfoUnit;

import java.io.Serializable;

public class Predicate implements Serializable {

	static final long		serialVersionUID	= 0;
	// syntax: given a function F, and a table name T
	// F(T) OP C, T OP C (e.g., "rr(A) = 0"), and 
	// T OP T2 (e.g., "rr(A) = ss(B)")
    public Term term1;
    public String op;
    public Term term2;

	public Predicate(String tableName1, String columnName1, String op, String tableName2, String columnName2){
		this.term1 = new Term(tableName1, columnName1);
		this.op = op;
		this.term2 = new Term(tableName2, columnName2);
	}
	
	public Predicate(String tableName1, String columnName1, String op, String constant){
		this.term1 = new Term(tableName1, columnName1);
		this.op = op;
		this.term2 = new Term(constant);
	}
	
	public Predicate(String tableName1, String columnName1, String op, Term term2){
		this.term1 = new Term(tableName1, columnName1);
		this.op = op;
		this.term2 = term2;
	}
	
	public Predicate(Term term1, String op, Term term2){
		this.term1 = term1;
		this.op = op;
		this.term2 = term2;
	}
	
	public Predicate(){
		this.term1 = null;
		this.op = null;
		this.term2 = null;
	}
	
	/**
	 * A source with a null term is printed before copying. The terms and the op are copied into
	 * new objects rather than shared.
	 */
	public Predicate(Predicate src){
		if (src.term1 == null || src.term2 == null){
			System.out.println(src);
		}
		this.term1 = new Term(src.term1);
		this.op = new String(src.op);
		this.term2 = new Term(src.term2);
	}
	
	@Override
	public Predicate clone(){
		return new Predicate(this);
	}
	
	/*
	 * Return true if this predicate is an equality between two equal terms (e.g., f1 = f1),
	 * which always holds.
	 */
	public boolean isTautology(){
		if (!this.op.contentEquals("=")){
			return false;
		}
		else{
			return this.term1.equals(this.term2);
		}
	}
	
	/**
	 * Matches the same operands in the same order with an identical op, or in swapped order with
	 * the mirrored op. For example, "a < b" matches "b > a". The same-order case is checked first,
	 * so when the two terms are equal the op must match exactly.
	 */
	public boolean contentEquals(Predicate predicate){
		if (predicate == null){
			return false;
		}
		
		boolean case1valid = false;
		boolean case2valid = false;
		if (this.term1.contentEquals(predicate.term1) && this.term2.contentEquals(predicate.term2)){
			case1valid = true;
		}
		if (this.term1.contentEquals(predicate.term2) && this.term2.contentEquals(predicate.term1)){
			case2valid = true;
		}
		
		if (case1valid){
			return this.op.equals(predicate.op);
		}
		else if (case2valid){
			if (this.op.equals("=")){
				return predicate.op.equals("=");
			}
			else if (this.op.equals("!=")){
				return predicate.op.equals("!=");
			}
			else if (this.op.equals("<")){
				return predicate.op.equals(">");
			}
			else if (this.op.equals(">")){
				return predicate.op.equals("<");
			}
			else if (this.op.equals("<=")){
				return predicate.op.equals(">=");
			}
			else if (this.op.equals(">=")){
				return predicate.op.equals("<=");
			}
		}
		return false;
	}
	/**
	 * term1 takes priority over term2. Returns null when neither term has a nonquantified
	 * relation.
	 */
	public Term getNonquantifiedTerm(QuantifierSet quantifiers){
		if (this.term1.hasNonquantifiedRelation(quantifiers)){
			return this.term1;
		}
		else if (this.term2.hasNonquantifiedRelation(quantifiers)){
			return this.term2;
		}
		return null;
	}
	public void renameRelationVariable(String varPrefix, int varIndexIncrement, String varToReplace, String newVarName){
		this.term1.renameRelationVariable(varPrefix, varIndexIncrement, varToReplace, newVarName);
		this.term2.renameRelationVariable(varPrefix, varIndexIncrement, varToReplace, newVarName);
	}
	/**
	 * Replaces the term over <code>tableName</code> in this predicate with a term <code>T
	 * </code> from <code>viewThenClause</code> that is equal to it.
	 * Assumes that there is such an equal term in <code>viewThenClause</code>.
	 */
	public void replaceTerms(String tableName, QuantifiedDisjunctive viewThenClause) {
		Term termToReplace = null;
		int whichTermToReplace = 0;
		if (term1.constant == null && term1.tableName.equals(tableName)){
			termToReplace = term1;
			whichTermToReplace = 1;
		}
		else if (term2.constant == null && term2.tableName.equals(tableName)){
			termToReplace = term2;
			whichTermToReplace = 2;
		}
		if (termToReplace == null){
			return;
		}
		
        Term newTerm = viewThenClause.disjunctive.getTermEqualToRA(termToReplace.tableName, termToReplace.columnName, false);
               
		if (whichTermToReplace == 1) {
			this.term1 = newTerm;
		} else {
			this.term2 = newTerm;
		}
    }
	
	/**
	 * Compares var with the tableName of each non-constant term; constant terms never match.
	 */
	public boolean isUsingVariable(String var){
		if (term1.constant == null && term1.tableName.equals(var)){
			return true;
		}
		if (term2.constant == null && term2.tableName.equals(var)){
			return true;
		}
		return false;
	}
	
	
	/**
	 * Handles "R.ts op t" or "R.te op t", with the constant on either side. Returns null for any
	 * other shape. Throws when t falls in no version interval of viSet.
	 */
	private RVSet computeRVSetFromSQLTemporalSelection(VersionIntervalSet viSet) throws PredicateException{
		boolean caseFound = false;
		Term constantTerm = null;
		Term RATerm = null;
		String RAopConstant = null;
		
		if (term1.constant == null && term2.constant != null){
			if (term1.columnName.equals("ts") | term1.columnName.equals("te")){
				//e.g., generate an RVSet to evaluate "R.ts < t"
				caseFound = true;
				constantTerm = term2;
				RATerm = term1;
				RAopConstant = this.op;
			}
		}
		else if (term1.constant != null && term2.constant == null){
			if (term2.columnName.equals("ts") | term2.columnName.equals("te")){
				//e.g., generate an RVSet to evaluate "t < R.ts"
				caseFound = true;
				constantTerm = term1;
				RATerm = term2;
				// With the constant on the left, the operator is mirrored so the rest of the
				// method always reads "R.col op t". For example, "t < R.ts" becomes "R.ts > t".
				RAopConstant = this.reverseOp(this.op);
			}
		}
		if (!caseFound){
			return null;
		}
		
		RVSet rvSet = new RVSet();
		int firstVersion = viSet.getFirstVersion().version;
		int lastVersion = viSet.getLastVersion().version;
		
		VersionInterval vcT = viSet.getByTime(constantTerm.constant);
		if (vcT == null){
			System.err.println("Error: invalid time instance");
			throw new PredicateException("Error: invalid time instance");
		}
		
		int versionContainingT = vcT.version;
		if (RATerm.columnName.equals("ts")){
			//R.ts
			if (RAopConstant.equals("<")){
				rvSet.rvs.add(new RV(RATerm.tableName, firstVersion, lastVersion));
			}
			else if (RAopConstant.equals("=")){
				rvSet.rvs.add(new RV(RATerm.tableName, versionContainingT, lastVersion));
			}
			else if (RAopConstant.equals(">")){
				//r2: R.ts > t
				rvSet.rvs.add(new RV(RATerm.tableName, versionContainingT, lastVersion));
			}
			else if (RAopConstant.equals("<=")){
				rvSet.rvs.add(new RV(RATerm.tableName, firstVersion, lastVersion));
			}
			else if (RAopConstant.equals(">=")){
				rvSet.rvs.add(new RV(RATerm.tableName, versionContainingT, lastVersion));
			}
			else if (RAopConstant.equals("!=")){
				rvSet.rvs.add(new RV(RATerm.tableName, firstVersion, lastVersion));
			}
		}
		else if (RATerm.columnName.equals("te")){
			//R.te
			if (RAopConstant.equals("<")){
				//r1. R.te < t
				if (constantTerm.constant.equals(vcT.startTime)){
					//if t is ts of the version, make sure r < v, not r <= v
					rvSet.rvs.add(new RV(RATerm.tableName, firstVersion, versionContainingT - 1));
				}
				else{
					rvSet.rvs.add(new RV(RATerm.tableName, firstVersion, versionContainingT));
				}
			}
			else if (RAopConstant.equals("=")){
				//r2: R.te = t
				if (constantTerm.constant.equals(vcT.startTime)){
					rvSet.rvs.add(new RV(RATerm.tableName, versionContainingT - 1, versionContainingT - 1));
				}
				else{
					rvSet.rvs.add(new RV(RATerm.tableName, versionContainingT, versionContainingT));
				}
			}
			else if (RAopConstant.equals(">")){
				//r2: R.te > t
				rvSet.rvs.add(new RV(RATerm.tableName, versionContainingT, lastVersion));
			}
			else if (RAopConstant.equals("<=")){
				//r2: R.te <= t
				if (constantTerm.constant.equals(vcT.startTime)){
					rvSet.rvs.add(new RV(RATerm.tableName, firstVersion, versionContainingT - 1));
				}
				else{
					rvSet.rvs.add(new RV(RATerm.tableName, firstVersion, versionContainingT));
				}
			}
			else if (RAopConstant.equals(">=")){
				//r2: R.te >= t
				if (constantTerm.constant.equals(vcT.startTime)){
					rvSet.rvs.add(new RV(RATerm.tableName, versionContainingT - 1, lastVersion));
				}
				else{
					rvSet.rvs.add(new RV(RATerm.tableName, versionContainingT, lastVersion));
				}
			}
			else if (RAopConstant.equals("!=")){
				rvSet.rvs.add(new RV(RATerm.tableName, firstVersion, lastVersion));
			}
		}
		return rvSet;
	}
	
	/**
	 * 
	 * @param op e.g., '<' in "R.ts op x"
	 * @return the operator to use when the operands are swapped; null if op is unknown
	 */
	public String reverseOp(String op){
		if (op.equals("=") || op.equals("!=")){
			return op;
		}
		else if (op.equals(">")){
			return "<";
		}
		else if (op.equals(">=")){
			return "<=";
		}
		else if (op.equals("<")){
			return ">";
		}
		else if (op.equals("<=")){
			return ">=";
		}
		return null;
	}
	
	
	/**
	 * Computes an RVSet for a temporal join predicate such as 'R1.ts > R2.ts'.
	 * @return null if this is not a temporal join predicate
	 */
	private RVSet computeRVSetFromSQLTemporalJoin(RVSet prevUniverse){
		boolean caseFound = false;
		if (term1.constant == null && term2.constant == null){
			if (term1.columnName.equals("ts") | term1.columnName.equals("te")){
				if (term2.columnName.equals("ts") | term2.columnName.equals("te")){
					caseFound = true;
				}
			}
		}
		if (!caseFound){
			return null;
		}
		
		RVSet rvSet1 = computeRVSetForR1FromSQLTemporalJoin(term1, term2, op, prevUniverse);
		RVSet rvSet2 = computeRVSetForR1FromSQLTemporalJoin(term2, term1, reverseOp(op), prevUniverse);
		// A null from one side means that side gives no pruning, so only the other result is used.
		// When both sides return a set, setUnionElementIntersection combines them.
		if (rvSet1 == null){
			return rvSet2;
		}
		else if (rvSet2 == null){
			return rvSet1;
		}
		else{
			return rvSet1.setUnionElementIntersection(rvSet2);
		}
	}
	
	/**
	 * compute an RVSet for r1 in op of "r1 op r2" or "r1 = r2 and predr1"; This RVSet is a super set,
	 * which can be used to prune the version universe of R1 for the data update algorithm.
	 * @param r1 term1 in op
	 * @param r2 term2 in op
	 */
	private RVSet computeRVSetForR1FromSQLTemporalJoin(Term r1, Term r2, String op, RVSet prevUniverse){
		if (op.equals("!=")){
			return null;
		}
		// ">=" is split into ">" plus "=", and the union of both is taken. If either half is null,
		// the whole result is null.
		if (op.equals(">=")){
			RVSet rvSet1 = computeRVSetForR1FromSQLTemporalJoin(r1, r2, ">", prevUniverse);
			RVSet rvSet2 = computeRVSetForR1FromSQLTemporalJoin(r1, r2, "=", prevUniverse);
			if (rvSet1 != null && rvSet2 != null){
				return rvSet1.union(rvSet2);
			}
			else{
				return null;
			}
		}
		else if (op.equals("<=")){
			RVSet rvSet1 = computeRVSetForR1FromSQLTemporalJoin(r1, r2, "<", prevUniverse);
			RVSet rvSet2 = computeRVSetForR1FromSQLTemporalJoin(r1, r2, "=", prevUniverse);
			if (rvSet1 != null && rvSet2 != null){
				return rvSet1.union(rvSet2);
			}
			else{
				return null;
			}
		}
		
		RVSet rvSet = new RVSet(prevUniverse);
		RV rvR1 = rvSet.get(r1.tableName);
		RV rvR2 = rvSet.get(r2.tableName);
		
		if (r1.columnName.equals("ts")){
				if (op.equals("<")){
					//r1. R1.ts < R2.ts with the following:
					//1) If there are versions whose end times are after ts2: all these versions plus the last version. 
					//2) If all versions are before t2: this is an empty set, because nothing can be a better fix because 
					// future updates can be deferred until the t2 comes.
					rvR1.inPlaceAllOrNoneByR2IntersectingOrFollowingForEachBlock(rvR2);
				}
				else if (op.equals("=")){
					//r2: R1.ts = R2.ts; (t < t2 and P1 (r))
					//Could be the earliest version after t2 and all following versions---ensures that the 
					//deltas can be applied to the relation when time arrives.
					//or an empty set---if t2 is before all versions. We assume that the system knows that
					//the data in the relation of R1 at t2 is the same as the data at t, and can therefore
					//pre-apply deltas as they arrive, or simply apply them once at time t2 arrives, but
					//it cannot apply them ahead of t2 unless the data at the relation for t2, t3, etc. is p1 like every versions between t and t2.
					rvR1.inPlaceEarliestIntersectionAndFollowingForEachBlock(rvR2);
				}
				else if (op.equals(">")){
					//r2: R1.ts > R2.ts; a version in R1 that has a larger ts than the ts of a version in R2
					//The intersection of r and r2 and All versions following r2
					rvR1.inPlaceIntersectionRV2AndGreater(rvR2);
				}
		}
		else if (r1.columnName.equals("te")){
				if (op.equals("<")){
					//r1: R1.te < R2.ts 
					//the intersection of r and r1
					rvR1.inPlaceIntersectionRV2AndLess(rvR2);
				}
				else if (op.equals("=")){
					//r2: R1.te = R2.ts 
					//or an empty set---if t2 is before all versions. At time, before t2, any update of R2
					//is deferred until t2 comes; then the delta is applied if there is one.
					rvR1.inPlaceLastIntersectionAndPreceedingForEachBlock(rvR2);
				}
				else if (op.equals(">")){
					//r2: R1.te > R2.ts 
					//A version is in the result set if it is before a version in the result set of R2.
					rvR1.inPlaceAllOrNoneByR2IntersectingOrPreceedingForEachBlock(rvR2);
				}
		}
		else{
			return null;
		}
		return rvSet;
	}
	

	private RVSet computeRVSetFromXQueryTemporalSelection(VersionIntervalSet viSet, VarInfo varInfo) throws PredicateException{
		boolean caseFound = false;
		Term constantTerm = null;
		String varOpConstant = null;
		VarInfoUnit varInfoUnit = null;
		
		if (term1.constant != null && term2.constant != null){
			if (term1.constant.startsWith("$") && !term2.constant.startsWith("$")){
				varInfoUnit = varInfo.get(term1.constant);
				if (varInfoUnit.isAttr && (varInfoUnit.nodeName.equals("@ts") || varInfoUnit.nodeName.equals("@te"))){
					caseFound = true;
					varOpConstant = this.op;
					constantTerm = term2;
				}
			}
			else if (!term1.constant.startsWith("$") && term2.constant.startsWith("$")){
				varInfoUnit = varInfo.get(term2.constant);
				if (varInfoUnit.isAttr && (varInfoUnit.nodeName.equals("@ts") || varInfoUnit.nodeName.equals("@te"))){
					caseFound = true;
				}
				// The constant is on the left here, so the operator is mirrored to read "$var op
				// t".
				varOpConstant = this.reverseOp(this.op);
				constantTerm = term1;
			}
		}

		if (!caseFound){
			return null;
		}
		
		RVSet rvSet = new RVSet();
		int firstVersion = viSet.getFirstVersion().version;
		int lastVersion = viSet.getLastVersion().version;
		VersionInterval vcT = viSet.getByTime(constantTerm.constant);
		if (vcT == null){
			System.err.println("Error: invalid time instance");
			throw new PredicateException("Error: invalid time instance");
		}
		
		int versionContainingT = vcT.version;
		
		if (varInfoUnit.nodeName.equals("@ts")){
			if (varOpConstant.equals("<") || varOpConstant.equals("<=") || varOpConstant.equals("!=")){
				rvSet.rvs.add(new RV(varInfoUnit.parVar, firstVersion, lastVersion));
			}
			else if (varOpConstant.equals("=") || varOpConstant.equals(">=")){
				// When t is the start time of its version, the preceding version can also match,
				// unless the version is already the first one. For example, t at the start of
				// version 5 gives 4..last.
				if (constantTerm.constant.equals(vcT.startTime) && versionContainingT > firstVersion){
					rvSet.rvs.add(new RV(varInfoUnit.parVar, versionContainingT - 1, lastVersion));
				}
				else{
					rvSet.rvs.add(new RV(varInfoUnit.parVar, versionContainingT, lastVersion));
				}
			}
			else if (varOpConstant.equals(">")){
				rvSet.rvs.add(new RV(varInfoUnit.parVar, versionContainingT, lastVersion));
			}

		}
		else if (varInfoUnit.nodeName.equals("@te")){
			if (varOpConstant.equals("<")){
				rvSet.rvs.add(new RV(varInfoUnit.parVar, firstVersion, versionContainingT));
			}
			else if (varOpConstant.equals("=") || varOpConstant.equals("<=")){
				// When t is the end time of its version, the following version can also match,
				// unless the version is already the last one.
				if (constantTerm.constant.equals(vcT.endTime) && versionContainingT < lastVersion){
					rvSet.rvs.add(new RV(varInfoUnit.parVar, firstVersion, versionContainingT + 1));
				}
				else{
					rvSet.rvs.add(new RV(varInfoUnit.parVar, firstVersion, versionContainingT));
				}
			}
			else if (varOpConstant.equals(">") || varOpConstant.equals(">=")){
				rvSet.rvs.add(new RV(varInfoUnit.parVar, firstVersion, lastVersion));
			}
		}
		return rvSet;
	}
	private RVSet computeRVSetFromXQueryTemporalJoin(RVSet prevUniverse, VarInfo varInfo){
		boolean caseFound = false;
		VarInfoUnit varInfoUnit1 = null;
		VarInfoUnit varInfoUnit2 = null;

		if (term1.constant != null && term2.constant != null){
			if (term1.constant.startsWith("$") && term2.constant.startsWith("$")){
				varInfoUnit1 = varInfo.get(term1.constant);
				varInfoUnit2 = varInfo.get(term2.constant);
				if (varInfoUnit1.isAttr && (varInfoUnit1.nodeName.equals("@ts") || varInfoUnit1.nodeName.equals("@te")) && 
						varInfoUnit2.isAttr && (varInfoUnit2.nodeName.equals("@ts") || varInfoUnit2.nodeName.equals("@te"))){
					caseFound = true;
				}
			}
		}
		
		if (!caseFound){
			return null;
		}
		
		RVSet rvSet1 = computeRVSetForR1FromXQueryTemporalJoin(term1, term2, op, prevUniverse, varInfo);
		RVSet rvSet2 = computeRVSetForR1FromXQueryTemporalJoin(term2, term1, reverseOp(op), prevUniverse, varInfo);
		if (rvSet1 == null){
			return rvSet2;
		}
		else if (rvSet2 == null){
			return rvSet1;
		}
		else{
			return rvSet1.setUnionElementIntersection(rvSet2);
		}
	}
	
	private RVSet computeRVSetForR1FromXQueryTemporalJoin(Term var1, Term var2, String op, RVSet prevUniverse, VarInfo varInfo){
		if (op.equals("!=")){
			return null;
		}
		if (op.equals(">=")){
			RVSet rvSet1 = computeRVSetForR1FromXQueryTemporalJoin(var1, var2, ">", prevUniverse, varInfo);
			RVSet rvSet2 = computeRVSetForR1FromXQueryTemporalJoin(var1, var2, "=", prevUniverse, varInfo);
			if (rvSet1 != null && rvSet2 != null){
				return rvSet1.union(rvSet2);
			}
			else{
				return null;
			}
		}
		else if (op.equals("<=")){
			RVSet rvSet1 = computeRVSetForR1FromXQueryTemporalJoin(var1, var2, "<", prevUniverse, varInfo);
			RVSet rvSet2 = computeRVSetForR1FromXQueryTemporalJoin(var1, var2, "=", prevUniverse, varInfo);
			if (rvSet1 != null && rvSet2 != null){
				return rvSet1.union(rvSet2);
			}
			else{
				return null;
			}
		}

		RVSet rvSet = new RVSet(prevUniverse);
		RV rvVar1 = rvSet.get(varInfo.get(var1.constant).parVar);
		RV rvVar2 = rvSet.get(varInfo.get(var2.constant).parVar);
		
		if (varInfo.get(var1.constant).nodeName.equals("@ts")){
			if (op.equals("<")){
				rvVar1.inPlaceAllOrNoneByR2IntersectingOrFollowingForEachBlock(rvVar2);
			}
			else if (op.equals("=")){
				rvVar1.inPlaceEarliestIntersectionAndFollowingForEachBlock(rvVar2);
			}
			else if (op.equals(">")){
				rvVar1.inPlaceIntersectionRV2AndGreater(rvVar2);
			}
		}
		else if (varInfo.get(var1.constant).nodeName.equals("@te")){
			if (op.equals("<")){
				rvVar1.inPlaceIntersectionRV2AndLess(rvVar2);
			}
			else if (op.equals("=")){
				rvVar1.inPlaceLastIntersectionAndPreceedingForEachBlock(rvVar2);
			}
			else if (op.equals(">")){
				rvVar1.inPlaceAllOrNoneByR2IntersectingOrPreceedingForEachBlock(rvVar2);
			}
		}
		else{
			return null;
		}
		return rvSet;
	}
	/**
	 * 
	 * @return an RVSet that contains the set of versions whose ranges satisfy P(r); null if this is not
	 * a temporal predicate
	 */
	public RVSet computeRVSetFromTemporalSelection(VersionIntervalSet viSet, VarInfo varInfo) {
		// Predicates that mention an XQuery variable (a constant beginning with "$") go to the
		// XQuery path; all others go to the SQL path. A PredicateException is printed and turned
		// into null, so an unknown time instance looks the same to callers as a non-temporal
		// predicate.
		if ((this.term1.constant != null && this.term1.constant.startsWith("$")) || (this.term2.constant != null && this.term2.constant.startsWith("$"))){
			try {
				return this.computeRVSetFromXQueryTemporalSelection(viSet, varInfo);
			} catch (PredicateException e) {
				e.printStackTrace();
				return null;
			}
		}
		else{
			try {
				return this.computeRVSetFromSQLTemporalSelection(viSet);
			} catch (PredicateException e) {
				e.printStackTrace();
				return null;
			}
		}
	}
	public RVSet computeRVSetFromTemporalJoin(RVSet prevUniverse, VarInfo varInfo) {
		if ((this.term1.constant != null && this.term1.constant.startsWith("$")) || (this.term2.constant != null && this.term2.constant.startsWith("$"))){
			return this.computeRVSetFromXQueryTemporalJoin(prevUniverse, varInfo);
		}
		else{
			return this.computeRVSetFromSQLTemporalJoin(prevUniverse);
		}
	}
	
	@Override
    public boolean equals(Object object) {
		if (!(object instanceof Predicate)){
			return false;
		}
		return equals((Predicate) object);
	}

	@Override
	public int hashCode() {
		// Equal predicates may have swapped terms and a mirrored op, so a constant keeps the hash consistent with equals.
		return 0;
	}

	/**
	 * Accepts the same orientation, or swapped terms with the reversed operator. For example, "a
	 * <= b" equals "b >= a".
	 */
	public boolean equals(Predicate p){
		if ((this.term1.equals(p.term1) && this.op.equals(p.op) && this.term2.equals(p.term2)) 
				|| (this.term1.equals(p.term2) && this.op.equals(this.reverseOp(p.op)) && this.term2.equals(p.term1))){
			return true;
		}
		else{
			return false;
		}
	}
	
	/**
	 * Return true if both this predicate and p have the form max(...) < min(...), and the
	 * arguments of this predicate's max and min include all arguments of p's max and min;
	 * otherwise, return false.
	 * @param p
	 */
	public boolean isGuaranteedToBeMoreRestrictiveThan(Predicate p){
		if (this.op.equals("<") && p.op.equals("<")){
			if (this.term1.isFunctionTerm() && this.term2.isFunctionTerm() && p.term1.isFunctionTerm() && p.term2.isFunctionTerm()){
				if (this.term1.function.equals("max") && this.term2.function.equals("min") 
						&& p.term1.function.equals("max") && p.term2.function.equals("min")){
					for (int i = 0; i < p.term1.functionArgs.size(); ++i){
						Term argTerm = p.term1.functionArgs.get(i);
						if (!this.term1.functionArgs.contains(argTerm)){
							return false;
						}
					}
					for (int i = 0; i < p.term2.functionArgs.size(); ++i){
						Term argTerm = p.term2.functionArgs.get(i);
						if (!this.term2.functionArgs.contains(argTerm)){
							return false;
						}
					}					
					return true;
				}
				else{
					return false;
				}
			}
			else{
				return false;
			}
		}
		else{
			return false;
		}
	}
	
	@Override
    public String toString() {
		// A null term2 is rendered as "realnull". A null term1 or op is not handled here.
		if (this.term2 == null){
			return this.term1 + " " + this.op + " " + "realnull";
		}
        return this.term1 + " " + this.op + " " + this.term2;
	}
}
