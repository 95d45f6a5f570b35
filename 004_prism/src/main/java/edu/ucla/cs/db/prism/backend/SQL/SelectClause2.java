/*
 * Holds the ordered list of terms in a SELECT list and renders them as "SELECT t1, t2". Two
 * methods work as a pair for rewriting column references: getSelectClauseWithRelAttr extracts
 * every distinct relation-attribute term, nested ones included, into a SelectClause, and
 * replaceRelAttr later maps each such term to its rewritten alias and column by position.
 */
package edu.ucla.cs.db.prism.backend.SQL;

import edu.ucla.cs.db.prism.backend.smo.util.Term;

import java.io.Serializable;
import java.util.Vector;

public class SelectClause2 implements Serializable{
	static final long serialVersionUID = 0;

	private Vector<Term> terms = null;
	
	public SelectClause2(){
		terms = new Vector<Term>();
	}
	
	/**
	 * Stores the given vector itself, so later changes through addTerm also show up in the
	 * caller's vector.
	 */
	public SelectClause2(Vector<Term> terms){
		this.terms = terms;
	}
	
	/**
	 * Builds a fresh vector and fills it with each term's clone(), so the copy does not share this
	 * clause's vector.
	 */
	public SelectClause2 clone(){
		SelectClause2 newSelectClause = new SelectClause2();
		for(int i = 0 ; i < this.terms.size() ; i++)
			newSelectClause.terms.add(terms.get(i).clone());
		return newSelectClause;
	}
	
	public void addTerm(Term newterm){terms.add(newterm);	}
	public Vector<Term> getTerms(){return terms;}
	public Term getTerm(int index){return terms.get(index);}
	public int selectTermSize(){return terms.size();}
	public String toString(){
		String temp = "SELECT ";
		for(int i = 0 ; i < terms.size() ; i++){
			if(i > 0) temp += ", ";
			temp += terms.get(i).toString();
		}
		return temp;
	}
	/**
	 * Terms are gathered with getAllTermsDeep so that attributes nested inside compound terms are
	 * found too. Duplicates are dropped with Vector.contains, which relies on Term.equals, and
	 * first-seen order is kept. For example, terms r.a, r.a+s.b give attributes r.a and s.b.
	 */
	public SelectClause getSelectClauseWithRelAttr(){
		Vector<Term> deepTerms = new Vector<Term>();
		for(int i = 0 ; i < terms.size() ; i++){
			deepTerms.addAll(terms.get(i).getAllTermsDeep());
		}
		Vector<Term> uniqueRATerms = new Vector<Term>();
		
		for(int i = 0 ; i < deepTerms.size() ; i++){
			Term term = deepTerms.get(i);
			if(term.isRATerm()) if(!uniqueRATerms.contains(term)) uniqueRATerms.add(term);
		}
		
		SelectClause select = new SelectClause();
		for(int i = 0 ; i < uniqueRATerms.size() ; i++){
			SelectAttribute sa = new SelectAttribute();
			select.selectAttributes.add(sa);
			sa.relationAlias = uniqueRATerms.get(i).tableName;
			sa.attribute = uniqueRATerms.get(i).columnName;
		}
		return select;
	}
	
	/**
	 * The two clauses must be aligned by position: the rewritten attribute for the original at
	 * index j is read from index j of the second clause. Each match compares alias and attribute
	 * strings, and the first match wins. The new names are written into the Term objects that
	 * getAllTermsDeep returns.
	 */
	public void replaceRelAttr(SelectClause selectClauseWithOrigRelAttr, SelectClause selectClauseWithRewrittenRelAttr) throws SelectCauseException{
		Vector<Term> deepTerms = new Vector<Term>();
		for(int i = 0 ; i < terms.size() ; i++){
			deepTerms.addAll(terms.get(i).getAllTermsDeep());
		}
		
		for(int i = 0 ; i < deepTerms.size() ; i++){
			Term term = deepTerms.get(i);
			if(term.isRATerm()){
				int index = -1;
				for(int j = 0 ; j < selectClauseWithOrigRelAttr.selectAttributesSize() ; j++){
					SelectAttribute sa = selectClauseWithOrigRelAttr.selectAttributes.get(j);
					if(sa.relationAlias.equals(term.tableName) && sa.attribute.equals(term.columnName)){
						index = j;
						break;
					}
				}
				// An attribute missing from the original clause has no rewritten counterpart, so
				// it is reported and raised as SelectCauseException, not left unchanged.
				if(index == -1){
					System.err.println(term.toString() + " is not found" + "in selectClauseWithOrigRelAttr!");
					throw new SelectCauseException(term.toString() + " is not found" + "in selectClauseWithOrigRelAttr!");
				}
				
				SelectAttribute newSA = selectClauseWithRewrittenRelAttr.get(index);
				term.tableName = newSA.relationAlias;
				term.columnName = newSA.attribute;
			}
			
		}
	}
}
