/*
 * Models adding a primary key to one table as a schema-evolution operator in one of three
 * exclusive modes (check, enforce or declare), held as boolean flags that the constructors and
 * setters keep to at most one set. The mode decides the operator's type string, whether it counts
 * as information preserving, and which DEDs getAllDEDs emits for an ICSchema.
 * getBestCandidateInverses returns a one-step sequence holding a DropPrimaryKey that runs from the
 * target version back to the source. rewriteQuery filters a SQL query over the table by its key,
 * using the table's columns in the given schema.
 */
package edu.ucla.cs.db.prism.backend.icmo;

import edu.ucla.cs.db.prism.backend.SQL.RelationDeclaration;
import edu.ucla.cs.db.prism.backend.SQL.SQL;
import edu.ucla.cs.db.prism.backend.ded.DEDSet;
import edu.ucla.cs.db.prism.backend.exception.SchemaErrorException;
import edu.ucla.cs.db.prism.backend.icmo.exceptions.AddPrimaryKeyException;
import edu.ucla.cs.db.prism.backend.schema.Schema;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.ICSchema;
import edu.ucla.cs.db.prism.backend.smo.util.SMOSequence;

import java.util.Vector;

public class AddPrimaryKey extends ICMOImpl {

	/**
	 * Mode flags, of which at most one is true; all three stay false only after the
	 * single-argument constructor, and getOperatorType then returns null.
	 */
	public boolean check = false;
	public boolean enforce = false;
	public boolean declare = false;
	/**
	 * Key column names; rewriteQuery selects the first one in its subquery, and toString prints
	 * null when this is unset.
	 */
	public Vector<String> columns = null;
	
	/**
	 * Accepts exactly one true flag; all false, or two or more true, throws
	 * AddPrimaryKeyException, while for example (false,true,false) selects enforce.
	 */
	public AddPrimaryKey(String id, int sourceMajor,int sourceMinor,int targetMajor,int targetMinor,String tableName, Vector<String> columns, boolean check, boolean enforce, boolean declare) throws AddPrimaryKeyException{
		super(id,sourceMajor,sourceMinor,targetMajor,targetMinor);
		this.tableName = tableName;
		this.columns = columns;
		
		if(check && !enforce && !declare)
			this.check=true;
		else if(!check && enforce && !declare)
			this.enforce=true;
		else if(!check && !enforce && declare)
			this.declare=true;
		else
			throw new AddPrimaryKeyException("The AddPrimaryKey exception cannot be check,enforce and declare at the same time");
		
	}
	
	/**
	 * The mode comes from type compared case-sensitively, so "check" throws and a null type throws
	 * NullPointerException; this constructor sets no version numbers.
	 */
	public AddPrimaryKey(String id, String tableName,Vector<String> columns, String type) throws AddPrimaryKeyException{
		
		this.id=id;
		
		this.tableName=tableName;
		this.columns = columns;
		
		if(type.equals("CHECK"))
			check=true;
		else if(type.equals("ENFORCE"))
			enforce=true;
		
		else if(type.equals("DECLARE"))
			declare=true;
		else
			throw new AddPrimaryKeyException("The AddPrimaryKey exception type not recognized!");
	}

	/**
	 * Leaves every mode flag false and columns null until a setter is called.
	 */
	public AddPrimaryKey(String icmoType) {
		super(icmoType);
	}
	
	/**
	 * Each of the three setters switches the mode while keeping exactly one flag true.
	 */
	public void setCheck(){
		this.check=true;
		this.enforce=false;
		this.declare=false;
	}
	
	public void setEnforce(){
		this.check=false;
		this.enforce=true;
		this.declare=false;
	}
	
	public void setDeclare(){
		this.check=false;
		this.enforce=false;
		this.declare=true;
	}
	
		
	
	public boolean isCheck() {
		return check;
	}

	public boolean isEnforce() {
		return enforce;
	}

	public boolean isDeclare() {
		return declare;
	}

	public Vector<String> getColumns() {
		return columns;
	}

	
	@Override
	public SMOSequence getBestCandidateInverses(Schema inputSchema)
			throws SchemaErrorException {
		if(!(inputSchema instanceof ICSchema))
			throw new SchemaErrorException("You are trying to add constraints to a non-ic-aware Schema object");
		
		
		// Source and target are swapped so the drop undoes this operator, e.g. an add from 1.0 to
		// 2.0 gives a drop from 2.0 to 1.0; the setters below assign the same swapped values.
		DropPrimaryKey dvc = new DropPrimaryKey(this.id,this.getTargetMajor(),this.getTargetMinor(),this.getSourceMajor(), this.getSourceMinor(),this.tableName);
		dvc.setSourceMajor(this.getTargetMajor());
		dvc.setSourceMinor(this.getTargetMinor());
		dvc.setTargetMajor(this.getSourceMajor());
		dvc.setTargetMinor(this.getSourceMinor());
		ICMOSMOSequence iss = new ICMOSMOSequence();
		// The sequence records major version numbers only.
		iss.sourceVersion=this.getTargetMajor();
		iss.targetVersion=this.getSourceMajor();
		iss.getMos().add(dvc);
		return iss;
	}

	@Override
	public String toString() {		
		// Example: table test1, id pk1, columns [k1,k2] and enforce give ALTER TABLE test1 ADD
		// PRIMARY KEY "pk1" (k1,k2) ENFORCE followed by a newline.
		String text="ALTER TABLE "+this.tableName+" ADD PRIMARY KEY \""+this.id+"\" (";
		if(this.columns!=null){
			for(int i=0;i<this.columns.size();i++){
				text+=this.columns.elementAt(i);
				if(i<this.columns.size()-1)
					text+=",";
			}
		}
		else{
			text+="null";
		}
		
		text+=")";
		
		
		if(this.check)
			text += " CHECK\n";
		if(this.enforce)
			text += " ENFORCE\n";
		if(this.declare)
			text += " DECLARE\n";
		
		
		return text;
	}

	@Override
	public DEDSet getAllDEDs(Schema inputSchema) throws SchemaErrorException {
		if(!(inputSchema instanceof ICSchema))
			throw new SchemaErrorException("You are trying to apply an ICMO on a Schema object, use an ICSchema object instead");

		DEDSet ds = new DEDSet (this.getSourceMajor(), this.getSourceMinor(), this.getTargetMajor(), this.getTargetMinor());

		// Declare and check both add identity DEDs, passing null instead of a table list; enforce
		// adds none and returns the empty set.
		if(this.declare){
			ds.addAll(this.getIdentityDEDs((ICSchema) inputSchema, null));
		}
		
		else if(this.check){
			ds.addAll(this.getIdentityDEDs((ICSchema) inputSchema, null));
			return ds;
		}
		
		else if(this.enforce){
			return ds;
		}
		
			
		return ds;
	}

	@Override
	public boolean isInfPreserving(Schema currentSchema) {
		// Only check mode reports information preservation; enforce, declare and no mode at all
		// give false.
		if(this.check)
			return true;
		else if(this.enforce)
			return false;
		else if(this.declare)
			return false;
		
		return false;
	}


	@Override
	public String getOperatorType() {
		if(this.check)
			return "ADD PRIMARY KEY CHECK";
		else if(this.enforce)
			return "ADD PRIMARY KEY ENFORCE";
		else if(this.declare)
			return "ADD PRIMARY KEY DECLARE";
		return null;
	}

	public String rewriteQuery(String inputQuery, Schema inputSchema) {
		// appends a NOT EXISTS subquery that excludes tuples sharing the key with a tuple differing in a non-key column
		SQL outputQuery = new SQL(inputQuery);
		String alias = ""; 
		// find the alias of the operator's table in the input query
		for(RelationDeclaration relationDeclaration:outputQuery.from.getRelationDeclarationsByRelation(this.tableName)) {
			if(relationDeclaration.relation.equals(tableName)) 
				alias = relationDeclaration.relationAlias; 
		}
		String postfix = ""; 
		// The subquery is joined with AND only when the query already has WHERE content, and it
		// selects the first key column under the alias plus _2.
		if(outputQuery.where!=null && outputQuery.where.size()!=0)
			postfix = " AND NOT EXISTS (\n\tSELECT "+alias+"_2."+this.columns.get(0)+" \n\tFROM "+this.tableName+" "+alias+"_2 \n\tWHERE ";
		else
			postfix = " NOT EXISTS (\n\tSELECT "+alias+"_2."+this.columns.get(0)+" \n\tFROM "+this.tableName+" "+alias+"_2 \n\tWHERE ";
		// With no predicates a WHERE keyword is prepended, giving WHERE NOT EXISTS (...).
		if(outputQuery.getWhereClause()==null || outputQuery.getWhereClause().countPredicates()<1)
			postfix = " WHERE " + postfix; 
		String keycond = ""; 
		String nonkeycond = ""; 
		// The WHERE is read as an OR of ANDs, so the key equalities (ending in " AND ") open every
		// non-key disjunct; e.g. key {k1} on (k1,a,b) gives "t.k1 = t_2.k1 AND t.a != t_2.a OR
		// t.k1 = t_2.k1 AND t.b != t_2.b".
		for(String col: inputSchema.getTable(this.tableName).getColumns()) {
			// Columns follow the schema table's order; a name in columns that the table lacks adds
			// no condition.
			if(this.columns.contains(col))
				keycond += alias+"." + col + " = " + alias+"_2." +col+ " AND ";
			else
				nonkeycond += alias+"." + col + " != " + alias+"_2." +col+ " OR ";
		}
		// If every column is a key column, no tuple can differ from another with its key.
		if(nonkeycond.length()==0)
			return inputQuery;
		// Drops the trailing "OR " (3 chars) plus nothing else.
		nonkeycond = nonkeycond.substring(0, nonkeycond.length()-3);
		// The input is rebuilt with toViewString(null) before the filter is appended, and the
		// result ends with a closing parenthesis and a semicolon.
		return outputQuery.toViewString(null) + postfix + keycond + "\n\t" + nonkeycond.replace(" OR ", " OR " + keycond) + "\n\t);";
	}
}
