/*
 * Groups the named subquery definitions of a WITH prefix and renders them before a main query.
 * Lookup, cloning, simplification and printing all run over the declarations in list order. The
 * text is empty when there are no declarations; otherwise it is "With " and the declarations
 * joined by a comma and a blank line, ending in a newline.
 */
package edu.ucla.cs.db.prism.backend.SQL;

import java.util.Vector;

public class WithClause {
	public Vector<WithDeclaration> withDeclarations = new Vector<WithDeclaration>();
	
	/**
	 * Linear search that returns the first declaration whose schema table name equals tablename,
	 * or null when none matches.
	 */
	public WithDeclaration get(String tablename){
		for(int i = 0 ; i < this.withDeclarations.size() ; i++){
			if(this.withDeclarations.get(i).tableSchema.getTableName().equals(tablename))
				return this.withDeclarations.get(i);
		}
		return null;
	}
	
	public WithClause clone(){
		WithClause newWithClause = new WithClause();
		if(withDeclarations == null) return newWithClause;
		else{
			newWithClause.withDeclarations = new Vector<WithDeclaration>();
			for(int i = 0 ; i < withDeclarations.size() ; i++){
				// WithDeclaration.clone returns null when its schema or union is missing, so the
				// copied list can hold null entries.
				newWithClause.withDeclarations.add(withDeclarations.get(i).clone());
			}
			return newWithClause;
		}
	}
	
	public void simplify(){
		for(int i = 0 ; i < this.withDeclarations.size() ; i++){
			this.withDeclarations.get(i).simplify();
		}	
	}
	
	public String toString(){
		if(withDeclarations == null) return "";
		if(withDeclarations.size() == 0) return "";
		
		String str = "With ";
		for(int i = 0 ; i < withDeclarations.size() ; i++){
			str += withDeclarations.get(i).toString();
			if(i <  withDeclarations.size() - 1) str += ",\n\n";
		}
		str += "\n";
		return str;
	}
	
	/**
	 * Uses the same layout as toString, but each declaration is rendered with its benchmark form.
	 */
	public String toStringBenchmark(){
		if(withDeclarations == null) return "";
		if(withDeclarations.size() == 0) return "";
		
		String str = "With ";
		for(int i = 0 ; i < withDeclarations.size() ; i++){
			str += withDeclarations.get(i).toStringBenchmark();
			if(i <  withDeclarations.size() - 1) str += ",\n\n";
		}
		str += "\n";
		return str;
	}
}
