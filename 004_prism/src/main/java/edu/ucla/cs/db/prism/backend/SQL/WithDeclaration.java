/*
 * Pairs a table schema with the union query that defines it and renders the pair as a single WITH
 * entry, the schema text followed by "AS" and the parenthesized query.
 */
package edu.ucla.cs.db.prism.backend.SQL;

import edu.ucla.cs.db.prism.backend.schema.Table;

public class WithDeclaration {
	public Table tableSchema;
	public SQLUnion sqlUnion;
	
	public WithDeclaration clone(){
		// An incomplete declaration clones to null instead of a half-filled copy.
		if(tableSchema == null || sqlUnion == null) return null;
		WithDeclaration newWithDeclaration = new WithDeclaration();
		newWithDeclaration.tableSchema = new Table(this.tableSchema);
		newWithDeclaration.sqlUnion = this.sqlUnion.clone();
		return newWithDeclaration;
	}
	
	public void simplify(){
		this.sqlUnion.simplify();
	}
	
	public String toString(){
		String str = "";
		str+=this.tableSchema.toString();
		// One trailing newline is removed from the schema text so that " AS" stays on the schema's
		// last line.
		if(str.charAt(str.length() - 1) == '\n') str = str.substring(0, str.length() - 1);
		str += " AS\n";
		str += "("+this.sqlUnion.toString()+")";
		return str;
	}
	
	public String toStringBenchmark(){
		String str = "";
		str+=this.tableSchema.toString();
		if(str.charAt(str.length() - 1) == '\n') str = str.substring(0, str.length() - 1);
		str += " AS\n";
		str += "("+this.sqlUnion.toStringBenchmark()+")";
		return str;
	}
}
