/*
 * Holds one SELECT–FROM–WHERE query as a select clause, a from clause and a disjunctive where
 * condition, and rewrites that query in place. Function calls and the comparisons <, <=, != can be
 * turned into joins with REF relations named by REFConstant, and later turned back. The forward
 * methods add relation declarations to from and equality predicates to the first conjunctive of
 * where. The reverse methods find, for each REF argument column, an equal term and substitute it
 * everywhere before dropping the declaration. Queries can also be parsed from text, split around
 * an "AND NOT EXISTS" subquery, version-tagged and printed in several forms.
 */
package edu.ucla.cs.db.prism.backend.SQL;

import edu.ucla.cs.db.prism.backend.parser.parser.PrimaRParser;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.sql;
import edu.ucla.cs.db.prism.backend.restructure.SQLRestructure;
import edu.ucla.cs.db.prism.backend.smo.util.Conjunctive;
import edu.ucla.cs.db.prism.backend.smo.util.Disjunctive;
import edu.ucla.cs.db.prism.backend.smo.util.Predicate;
import edu.ucla.cs.db.prism.backend.smo.util.Term;
import edu.ucla.cs.db.prism.backend.util.REFConstant;

import java.io.Serializable;
import java.io.StringReader;
import java.util.Vector;

public class SQL implements Serializable {
	
	static final long serialVersionUID = 0;

	public SelectClause select;

	/**
	 * Alternate select clause used only by toStringWithSelect2 and its getter and setter; the
	 * String constructor and clone do not fill it.
	 */
	public SelectClause2 select2;

	public FromClause from;

	/**
	 * A disjunction of conjunctives; every REF conversion below reads and writes only conjunctive
	 * 0.
	 */
	public Disjunctive where;
	
	/**
	 * Starts with empty clauses, so clone can swap in copies and the REF conversions can append to
	 * from and where.
	 */
	public SQL(){
		this.select = new SelectClause();
		
		this.from = new FromClause();
		
		this.where = new Disjunctive();
	}
	
	/**
	 * Parses the text and takes over the parsed instance's select, from and where objects.
	 */
	public SQL(String  sqlStatement){
		SQL temp = SQL.parseSQLString(sqlStatement);
		this.select = temp.select;
		
		this.from = temp.from;
		
		this.where = temp.where;
	}
	
	/**
	 * Parses only the text before the first "AND NOT EXISTS", or the whole input if that phrase is
	 * absent or sits at index 0.
	 */
	public static SQL extractExternalPositive(String inputsql){
		
		String positive = "";
		
		if(inputsql.indexOf("AND NOT EXISTS")>0)
			positive = inputsql.substring(0, inputsql.indexOf("AND NOT EXISTS"));
		else
			positive = inputsql;
		SQL extractPart = SQL.parseSQLString(positive);
		
		return extractPart;
	}
	
	public static SQL extractNegative(String inputsql)
	{
		String negative = "";
		if(inputsql.indexOf("AND NOT EXISTS")>0)
		{
			// The subquery is taken from the first '(' after the phrase up to the last ')' in the
			// string. For "SELECT .. WHERE c AND NOT EXISTS (SELECT ..)", the text between those
			// brackets is parsed.
			int ind = inputsql.indexOf("(", inputsql.indexOf("AND NOT EXISTS"));
			
			negative = inputsql.substring(ind+1, inputsql.lastIndexOf(")"));
			SQL extractPart = SQL.parseSQLString(negative);
			return extractPart;
		}
		
		// Returns null when there is no "AND NOT EXISTS" after the start of the string.
		return null;
		
	}

	public SQL(WithClause with, SelectClause select, FromClause from,
			Disjunctive where) {
		this.select = select;

		this.from = from;

		this.where = where;
		
		// Ids are assigned only after from is stored, because setIds runs on that clause.
		setRelationDeclarationIds();
	}

	public SQL(SelectClause select, FromClause from, Disjunctive where) {
		this.select = select;

		this.from = from;

		this.where = where;
		
		setRelationDeclarationIds();
	}

	/**
	 * Copies select, from and where through their own clone methods; select2 is not carried over.
	 */
	public SQL clone() {
		SQL newSQL = new SQL();

		newSQL.select = this.select.clone();

		newSQL.from = this.from.clone();

		newSQL.where = this.where.clone();

		return newSQL;
	}

	/* Set methods */

	public void setSelectClause(SelectClause select) {
		this.select = select;
	}

	 public void setSelectClause2(SelectClause2 select2){
         this.select2=select2;
     }

	public void setFromClause(FromClause from) {
		this.from = from;
	}

	public void setWhereClause(Disjunctive where) {
		this.where = where;
	}

	/* Get methods */
	public SelectClause getSelectClause() {
		return this.select;
	}

	 public SelectClause2 getSelectClause2(){
            return this.select2;
     }

	public FromClause getFromClause() {
		return this.from;
	}

	public Disjunctive getWhereClause() {
		return this.where;
	}

	public void decodePredicateNames() {
		this.from.decodePredicateNames();
	}

	public void setRelationDeclarationIds() {
		from.setIds();
	}

	/**
	 * Returns "Incomplete SQL!" when select or from is missing.
	 */
	public String toString() {
		String result = "";

		if (select == null || from == null) {
			return "Incomplete SQL!";
		}
		result += select.toString() + "\n" + from.toString();
		// WHERE is printed only when there is a first conjunctive and it holds at least one
		// predicate.
		if (where != null && where.size() > 0
				&& where.conjunctives.get(0).size() > 0) {
			result += "\nWHERE " + where.toString();
		}

		return result;
	}
	
	 public String toStringWithSelect2() {
                String result = "";
                if (select == null || from == null) {
                        return "Incomplete SQL!";
                }
                result += select2.toString() + "\n" + from.toString();
                if (where != null && where.size() > 0
                                && where.conjunctives.get(0).size() > 0) {
                        result += "\nWHERE " + where.toString();
                }

                return result;
        }

	public String toStringBenchmark() {
		String result = "";

		if (select == null || from == null) {
			return "Incomplete SQL!";
		}
		result += select.toStringBenchmark() + "\n" + from.toString();
		// Unlike toString, this prints WHERE whenever there is at least one conjunctive, even if
		// the first one is empty.
		if (where != null && where.size() > 0) {
			result += "\nWHERE " + where.toString();
		}

		return result;
	}

	public String toViewString(String dbString) {
		String result = "";

		if (select == null || from == null) {
			return "Incomplete SQL!";
		}
		// The from clause is printed against the given database string.
		result += select.toViewString() + "\n" + from.toViewString(dbString);
		if (where != null && where.size() > 0) {
			result += "\nWHERE " + where.toString();
		}

		return result;
	}
	
    public String toStringDebugging() {
        String result = "";

        if (select == null || from == null) {
                return "Incomplete SQL!";
        }
        result += select.toString() + "\n" + from.toStringDebugging();
        if (where != null && where.size() > 0) {
                result += "\nWHERE " + where.toString();
        }

        return result;
    }

	/**
	 * Passes the version pair to every relation declaration in from.
	 */
	public void versionTag(int version,int minor_version){
                for(int i=0;i<this.getFromClause().relationDeclarationsSize();i++){
                        RelationDeclaration rd = this.getFromClause().getRelationDeclaration(i);
                        rd.versionTag(version,minor_version);
                }
        }

	public void versionTag(
			String tag){
		for(int i=0;i<this.getFromClause().relationDeclarationsSize();i++){
			RelationDeclaration rd = this.getFromClause().getRelationDeclaration(i);
			rd.versionTag(tag);
		}
	}

	//remove the tags for all the ra in the relationDeclaration
	public void versionUntag(){
		for(int i=0;i<this.getFromClause().relationDeclarationsSize();i++){
			RelationDeclaration rd = this.getFromClause().getRelationDeclaration(i);
			rd.versionUntag();
		}

	}
	
	public void simplify()
	{
		this.where.simplify();
	}
	
	public void removeTautologies()
	{
		// Does nothing when there is no where clause.
		if(this.where!=null)
			this.where.removeTautologies();
	}
	
	//convert the function to sigma sql
	public void convertFunctionToREF(int targetVersion, int targetVersionMinor){
		
		// Each function call becomes a join with a REF relation under a fresh alias F0, F1, and so
		// on, shared by the select and where passes. For an n-argument call, predicates Fk.aj =
		// arg j are added for j from 0 to n-1, and the call is replaced by Fk.a<n>. Example:
		// select f(R.x, R.y) gives F0 with F0.a0 = R.x and F0.a1 = R.y, and the attribute becomes
		// F0.a2.
		String refAliasPrefix = "F";
		int refAliasIndex = 0;
		//deal with the select clause
		for(int i=0;i<this.select.selectAttributesSize();i++){
			SelectAttribute sa = this.select.selectAttributes.get(i);
			if(sa.function!=null)
			{
				String functionName = sa.function;
				int numFunctionArgs = sa.functionArgs.size();
				String refAlias =refAliasPrefix + (refAliasIndex++);
				String refRelationName = REFConstant.getREF(numFunctionArgs, targetVersion,targetVersionMinor, functionName);
				this.from.relationDeclarations.add(new RelationDeclaration(refRelationName, refAlias));
				// Makes sure conjunctive 0 exists to receive the argument predicates.
				if(this.where.conjunctives.size()==0)
					this.where.conjunctives.add(new Conjunctive());
				for(int j=0; j<sa.functionArgs.size(); j++)
				{
					Predicate p = new Predicate();
					p.term1 = new Term(refAlias, "a"+j);
					p.op = "=";
					p.term2 = sa.functionArgs.get(j);
					this.where.conjunctives.get(0).add(p);
				}
				// Replaces the attribute at the same index so the output column order and output
				// name stay as they were.
				this.select.selectAttributes.remove(i);
				this.select.selectAttributes.add(i,new SelectAttribute(sa.outputAttributeName, refAlias,"a"+sa.functionArgs.size()));
			}
		}
		
		//deal with the where clause
		for (int i = 0; this.where.conjunctives.size()>0 && i < this.where.conjunctives.get(0).size(); i++) {
			// The loop bound is read again on each pass, so predicates appended below are also
			// visited. An argument that is itself a function call is therefore unfolded into its
			// own REF join.
			Predicate p = this.where.conjunctives.get(0).predicates.get(i);
			Term functionTerm = null;
			boolean term1HasFunction=false;
			if (p.term1.function != null || p.term2.function !=null) {
				if(p.term1.function != null)
				{
					functionTerm = p.term1;
					term1HasFunction = true;
				}
				else
					functionTerm = p.term2;
				
				String functionName = functionTerm.function;
				
				int numFunctionArgs = functionTerm.functionArgs.size();
				
				String refAlias = refAliasPrefix + (refAliasIndex++);
				
				String refRelationName =REFConstant.getREF(
						numFunctionArgs, targetVersion, targetVersionMinor,
						functionName);
				this.from.relationDeclarations.add(new RelationDeclaration(
						refRelationName, refAlias));
                                if(this.where.conjunctives.size()==0)
                                     this.where.conjunctives.add(new Conjunctive());

				for (int j = 0; j < functionTerm.functionArgs.size(); j++) {
					Predicate p2 = new Predicate();
					p2.term1 = new Term(refAlias, "a" + j);
					p2.op = "=";
					p2.term2 = functionTerm.functionArgs.get(j);
					this.where.conjunctives.get(0).add(p2);
				}
				
				if(term1HasFunction)
				{
					p.term1 = new Term(refAlias, "a"+functionTerm.functionArgs.size());
					// Visits the same predicate again, so a function in term2 of this predicate is
					// also replaced.
					i--;
				}
				else
					p.term2 = new Term(refAlias, "a"+functionTerm.functionArgs.size());
				
			}
		}
	}
	
	//convert an inequality to sigma sql
	public void convertInequalityToREF(int targetVersion, int targetVersionMinor)
	{
		// Each comparison <, <=, != or <> in conjunctive 0 is replaced by a join with a
		// two-argument REF relation under aliases y1, y2, and so on. > and >= are first flipped to
		// < and <= by swapping the terms. Example: R.x > 5 becomes 5 < R.x, then y1.a0 = 5 and
		// y1.a1 = R.x.
		if(this.where==null)
			return;
		if(this.where.conjunctives.size()==0)
			return;
		
		int index = 1;
		
		Conjunctive conjunctive = this.where.conjunctives.get(0);
		
		int size = conjunctive.predicates.size();
		
		for(int i=0;i<size ;i++)
		{
			Predicate p = conjunctive.predicates.get(i);
			String relation = null;
			String relationAlias = null;
			if(p.op.equals(">"))
			{
				//reverse to < first
				p.op = "<";
				Term term1 = p.term1;
				p.term1 = p.term2;
				p.term2 = term1;
			}
			else if(p.op.equals(">="))
			{
				//reverse to <= first
				p.op = "<=";
				Term term1 = p.term1;
				p.term1 = p.term2;
				p.term2 = term1;
			}
			
			if(p.op.equals("<")|| p.op.equals("<=") || p.op.equals("!=") || p.op.equals("<>"))
			{
				if(p.op.equals("<"))
					relation = REFConstant.getREF(2, targetVersion, targetVersionMinor,"less");
				else if(p.op.equals("<="))
					relation = REFConstant.getREF(2, targetVersion, targetVersionMinor,"leq");
				else if(p.op.equals("!=") || p.op.equals("<>"))
					relation = REFConstant.getREF(2, targetVersion, targetVersionMinor,"neq");
				
				relationAlias = "y"+(index++);
				this.from.relationDeclarations.add(new RelationDeclaration(relation, relationAlias));
				
				//remove the predicate first and add the two new predicates
				conjunctive.predicates.remove(i);
				// The comparison is removed and its two halves are inserted at i and i+1, so other
				// predicates keep their order.
				conjunctive.predicates.add(i, new Predicate(new Term(relationAlias, "a0"), "=", p.term1));
				conjunctive.predicates.add(i+1, new Predicate(new Term(relationAlias, "a1"), "=", p.term2));
				// Skips the second inserted predicate; size grows by one because one predicate
				// became two.
				i++;
				size++;
				
			}
				
		}
	}
	
	//convert less than, less/equal and not-equal relations back to comparisons
	public void convertREFToInequality(int targetVersion, int targetVersionMinor)
	{
		// Reverses convertInequalityToREF. For each less, leq or neq REF declaration, it finds
		// terms equal to its a0 and a1, adds the matching comparison, and substitutes those terms
		// for every alias.a0 or alias.a1 in where and select. The declaration is then dropped.
		// Matching is by prefix of the relation name.
		int relationDeclarationsSize = this.from.relationDeclarationsSize();
		
		for(int i=0;i<relationDeclarationsSize;i++)
		{
			RelationDeclaration rd = this.from.relationDeclarations.get(i);
			if(rd.relation.startsWith(REFConstant.getREF(2, targetVersion, targetVersionMinor,"less"))|| rd.relation.startsWith(REFConstant.getREF(2, targetVersion, targetVersionMinor,"leq"))|| rd.relation.startsWith(REFConstant.getREF(2, targetVersion, targetVersionMinor,"neq")))
			{
				//this relation is a comparison
				//find the non-function term equal to each argument
				int numArguments = 2;
				Term[] argumentTerms = new Term[numArguments];
				for(int j=0;j<numArguments;j++)
				{
					// Terms equal to alias.aj through chains of equalities; leading terms whose
					// alias names another encoded-function relation are skipped.
					Vector<Term> terms = this.where.get(0).getTermEQualToRAClosure(rd.relationAlias, "a"+j );
					while(terms.size()>0){
						String alias = terms.get(0).tableName;
						String relationName = this.from.getRelation(alias);
                        if (relationName.startsWith(REFConstant
								.getRelationEncodedFunctionPrefix())) {
							//continue and remove the alias
							terms.remove(0);		
						} else
							//already the non function term
							break;
					}
					if(terms.size()==0)
					{
						// Leaves the method at once; declarations already converted stay converted
						// and removeTautologies is not run.
						return;
					}
					argumentTerms[j] = terms.get(0);
				}
				//successfully convert to inequality
				//now translate all the predicates that have the argumentTerm
				Predicate newComparisonPredicate = new Predicate();
				newComparisonPredicate.term1 = argumentTerms[0];
				newComparisonPredicate.term2 = argumentTerms[1];
				if(rd.relation.startsWith(REFConstant.getREF(2, targetVersion, targetVersionMinor,"less")))
					newComparisonPredicate.op = "<";
				else if(rd.relation.startsWith(REFConstant.getREF(2, targetVersion, targetVersionMinor,"leq")))
					newComparisonPredicate.op = "<=";
				else if(rd.relation.startsWith(REFConstant.getREF(2, targetVersion, targetVersionMinor,"neq")))
					newComparisonPredicate.op = "!=";
				this.where.conjunctives.get(0).add(
						newComparisonPredicate);
				// update all other
				for (int j = 0; j < this.where.conjunctives.get(0).size(); j++) {
					Predicate p = this.where.conjunctives.get(0).get(j);
					if (p.term1.isRATerm() && p.term1.tableName.equals(rd.relationAlias)) {
						// Column names are "a" plus an index, so "a1" gives argument 1.
						int attributeIndex = Integer.parseInt(p.term1.columnName.substring(1));
						p.term1 = argumentTerms[attributeIndex].clone();
					}
					if (p.term2.isRATerm() && p.term2.tableName.equals(rd.relationAlias)) {
						int attributeIndex = Integer.parseInt(p.term2.columnName.substring(1));
						p.term2 = argumentTerms[attributeIndex].clone();
					}
				}
				
				//update select 
				for (int j = 0; j < this.select.selectAttributes.size(); j++) {
					SelectAttribute sa = this.select.selectAttributes.get(j);
					// if select a1 from R
					if (sa.relationAlias != null && sa.relationAlias.equals(rd.relationAlias)) {
						int attributeIndex = Integer.parseInt(sa.attribute.substring(1));
						// update alias.ai to the function term
						Term newTerm = argumentTerms[attributeIndex];
						sa.relationAlias = null;
						sa.attribute = null;

						if (newTerm.isConstantTerm())
							sa.constant = newTerm.constant;
						else if (newTerm.isRATerm()) {
							sa.relationAlias = newTerm.tableName;
							sa.attribute = newTerm.columnName;
						} else if (newTerm.isFunctionTerm()) {
							sa.function = newTerm.function;
							sa.functionArgs = (Vector<Term>) newTerm.functionArgs.clone();
						}
					} else {
						if (sa.function != null) 
							sa.replaceFunctionArg(rd.relationAlias, argumentTerms);
						
					}
				}
				// Removing the declaration shifts the next one into slot i; lowering i and the
				// bound makes the loop read it.
				this.from.relationDeclarations.remove(i);
				i--;
				relationDeclarationsSize--;
				continue;
			}
		}
		// Substitution turns the original y.a0 = X links into predicates over the same term, which
		// this pass is run over.
		removeTautologies();
	}
	
	/**
	 * Reverses convertFunctionToREF for every encoded-function declaration except the three
	 * comparison relations. The argument count and function name are read from the relation name.
	 */
	public void convertREFToFunction(int targetVersion, int targetVersionMinor)
	{
		int relationDeclarationsSize = this.from.relationDeclarationsSize();
		
		for(int i=0;i<relationDeclarationsSize;i++)
		{
			RelationDeclaration rd = this.from.relationDeclarations.get(i);
			if (rd.relation.startsWith(REFConstant
					.getRelationEncodedFunctionPrefix())
					&& !rd.relation.equals(REFConstant.getREF(2, targetVersion, targetVersionMinor,"less")) 
					&& !rd.relation.equals(REFConstant.getREF(2, targetVersion, targetVersionMinor,"leq"))
					&& !rd.relation.equals(REFConstant.getREF(2, targetVersion, targetVersionMinor,"neq"))) {
				// the relationAlias is an Encoded function
				// remove the rd.relationAlias term, and replace it with either
				// the term = rd.relationalias.ai or the function
				// check the number of arguments
				int numArguments = REFConstant.getNumOfArgs(rd.relation);
				String functionName = REFConstant.getFunctionName(rd.relation);

				// One slot beyond the arguments holds the rebuilt call, so the output column maps
				// to it. With two arguments, F0.a0 maps to X, F0.a1 maps to Y, and F0.a2 maps to
				// f(X, Y).
				Term[] argumentTerms = new Term[numArguments + 1];
				for (int j = 0; j < numArguments; j++) {
					Vector<Term> terms = this.where.get(0)
							.getTermEQualToRAClosure(rd.relationAlias,
									"a" + j);
					while(terms.size()>0){
						String alias = terms.get(0).tableName;
						String relationName = this.from.getRelation(alias);
                        if (relationName.startsWith(REFConstant
								.getRelationEncodedFunctionPrefix())) {
							//continue and remove the alias
							terms.remove(0);		
						} else
							//already the non function term
							break;
					}
                    if (terms.size() == 0) {
						// no non-function term is equal to this argument
						System.out
								.println("terms.size() became 0");
						System.out.println(functionName + j);
						// Stops the whole conversion after printing the function name and argument
						// index; earlier declarations stay converted.
						return;
					}
					argumentTerms[j] = terms.get(0);
				}
				// create the function term and add to the last of the
				// argument terms
				Term functionOutputTerm = new Term();
				functionOutputTerm.function = functionName;
				functionOutputTerm.functionArgs = new Vector<Term>();
				for (int j = 0; j < numArguments; j++) {
					functionOutputTerm.functionArgs
							.add(argumentTerms[j].clone());
				}
				argumentTerms[numArguments] = functionOutputTerm;
				// update the conjunctive and select clause
				int predicatesSize = this.where.conjunctives.get(0).size();
				for (int j = 0; j < predicatesSize; j++) {
					Predicate p = this.where.conjunctives.get(0).get(j);
					if (p.term1.isRATerm() && p.term1.tableName.equals(rd.relationAlias)) {
						int attributeIndex = Integer.parseInt(p.term1.columnName.substring(1));
						// An equality between alias.aj and the very term chosen for aj carries no
						// information once substituted, so it is deleted instead.
						if(p.term2.equals(argumentTerms[attributeIndex]) && p.op.equals("="))
						{
							//trivial
							this.where.conjunctives.get(0).remove(j);
							j--;
							predicatesSize--;
							// After a deletion, term2 of that predicate is not examined, and the
							// next predicate slides into index j.
							continue;
						}
						//else update to function term
						p.term1 = argumentTerms[attributeIndex].clone();
					} else if (p.term1.isFunctionTerm()) {
						p.term1.replaceFunctionArg(rd.relationAlias,
								argumentTerms);
					}
					if (p.term2.isRATerm() && p.term2.tableName.equals(rd.relationAlias)) {
						int attributeIndex = Integer.parseInt(p.term2.columnName.substring(1));
						
						if(p.term1.equals(argumentTerms[attributeIndex]) && p.op.equals("="))
						{
							//trivial
							this.where.conjunctives.get(0).remove(j);
							j--;
							predicatesSize--;
							continue;
						}
						p.term2 = argumentTerms[attributeIndex].clone();
					} else if (p.term2.isFunctionTerm()) {
						p.term2.replaceFunctionArg(rd.relationAlias,
								argumentTerms);
					}
				}
				// update select
				for (int j = 0; j < this.select.selectAttributes.size(); j++) {
					// Selected alias.ai columns become the argument term or the rebuilt call,
					// depending on the kind of that term. Other function attributes have their
					// arguments rewritten.
					SelectAttribute sa = this.select.selectAttributes.get(j);
					// if select a1 from R
					if (sa.relationAlias != null
							&& sa.relationAlias.equals(rd.relationAlias)) {
						int attributeIndex = Integer
								.parseInt(sa.attribute.substring(1));
						// update alias.ai to the function term
						Term newTerm = argumentTerms[attributeIndex];
						sa.relationAlias = null;
						sa.attribute = null;

						if (newTerm.isConstantTerm())
							sa.constant = newTerm.constant;
						else if (newTerm.isRATerm()) {
							sa.relationAlias = newTerm.tableName;
							sa.attribute = newTerm.columnName;
						} else if (newTerm.isFunctionTerm()) {
							sa.function = newTerm.function;
							sa.functionArgs = (Vector<Term>) newTerm.functionArgs.clone();
						}
					} else {
						if (sa.function != null) {
							sa.replaceFunctionArg(rd.relationAlias,
									argumentTerms);
						}
					}
				}
				
				//remove the relation and relationAlias in relationDeclaration and update the index before the removing relation
				
				this.from.relationDeclarations.remove(i);
				// Keeps the loop on the declaration that moved into slot i.
				relationDeclarationsSize--;
				i--;
			}
		}
		
		removeTautologies();
		
	}

	/**
	 * Parses with PrimaRParser and builds the SQL object through SQLRestructure.
	 */
	public static SQL parseSQLString(String inString) {
		StringReader input = null;

		input = new StringReader(inString);

		PrimaRParser parser = new PrimaRParser(input);

		sql sql = null;

		try {
			sql = parser.sql();
		} catch (Exception e) {
			// On a parse exception, the trace is printed and the null syntax tree is passed on to
			// restructure.
			e.printStackTrace();
		}

		return SQLRestructure.restructure(sql);
	}

	public String toStringNegated() {
		String result = "";

		if (select == null || from == null) {
			return "Incomplete SQL!";
		}
		result += select.toViewString() + "\n" + from.toViewString(null);
		if (where != null && where.size() > 0) {
			// The whole where condition is wrapped in a single NOT.
			result += "\nWHERE NOT (" + where.toString()+")";
		}

		return result;
	}
}
