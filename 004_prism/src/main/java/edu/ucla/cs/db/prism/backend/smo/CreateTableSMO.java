package edu.ucla.cs.db.prism.backend.smo;

import edu.ucla.cs.db.prism.backend.ded.DED;
import edu.ucla.cs.db.prism.backend.ded.DEDSet;
import edu.ucla.cs.db.prism.backend.ded.QuantifiedDisjunctive;
import edu.ucla.cs.db.prism.backend.ded.Quantifier;
import edu.ucla.cs.db.prism.backend.schema.Schema;
import edu.ucla.cs.db.prism.backend.smo.util.Conjunctive;
import edu.ucla.cs.db.prism.backend.smo.util.Predicate;
import edu.ucla.cs.db.prism.backend.smo.util.SMOFactory;
import edu.ucla.cs.db.prism.backend.smo.util.SMOSequence;
import edu.ucla.cs.db.prism.backend.smo.util.SMOTypeUnknownException;
import edu.ucla.cs.db.prism.backend.smo.util.Term;

import java.util.Iterator;
import java.util.Vector;

/**
 * Implements CREATE TABLE name(cols), which adds one table and leaves the existing ones untouched.
 */
public class CreateTableSMO extends SMOImpl {

	//CREATE TABLE tabname(cols)
	//Semantics:  Creates a new table based on a set of colums with each column having a different name
	// Example:     CREATE TABLE R (A, B, C)
	//Side-effects:  none
	//Dependencies:  tableName must not be already in schema
	//Source Schema: tableName must not be already in schema
	//Target Schema: tableName must be in schema
	
	public CreateTableSMO () {
		super("CREATE TABLE");
		 // Its exact inverse is a DROP TABLE of the same name.
		 this.setHasPerfectInverse(true);
	}

	//column types are only printed when there is exactly one type per column name,
	//as "name type" for each column.
	public String toString () {
		String str = this.getOperatorType() + " ";
		str += this.getTableName();
		// With a null or empty column list, only the table name is printed, without parentheses.
		if(this.getColumnNameList() != null && this.getColumnNameList().size()>0){
			for(int i = 0; i < this.getColumnNameList().size(); i++){
				if(i==0)str += "(";
				str += this.getColumnNameList().get(i);
				if(this.getColumnTypeList() != null && ( this.getColumnTypeList().size() == this.getColumnNameList().size() ))
					str += " " + this.getColumnTypeList().get(i);
				if(i == (this.getColumnNameList().size() - 1))str += ")";
				else str += ", ";
			}
		}

		str += "\n";
		return str;
	}
	public Vector<String> getModifiedInputSchemaParts () {
		Vector<String> schemaParts = new Vector<String> ();
		//does not modify existing tables
		return schemaParts;
	}


	/* (non-Javadoc)
	 * @see edu.ucla.cs.db.prism.backend.smo.SMOImpl#getModifiedExistingTables(edu.ucla.cs.db.prism.backend.schema.Schema)
	 */
	@Override
	public Vector<String> getModifiedExistingTables(Schema queryFootprintTargetSchema) {
		
		Vector<String>modifiedExistingTables = new Vector<String>();

		return modifiedExistingTables;
	}
	
	/**
	 * Returns one candidate inverse: DROP TABLE on this table, from this SMO's target version back
	 * to its source version.
	 */
	public Vector<SMOSequence> getCandidateInverses(Schema inputSchema) {

		Vector<SMOSequence> v = new Vector<SMOSequence>();
		
		SMOSequence s = new SMOSequence();
		
		SMOImpl si = null;
		try{
			si = SMOFactory.createSMO("DROP TABLE");
		}catch(SMOTypeUnknownException e){e.printStackTrace();}
		
		si.setTableName(this.getTableName());
		
		// s is added before it is filled. v holds the same object, so the settings made later
		// still show up in the result.
		v.add(s);
		//this will be a one length sequence, sourceVersion-Target having a length of 1 operator.
		s.sourceVersion = getTargetMajor();
		s.targetVersion = getSourceMajor();
		si.setSourceMajor(this.getTargetMajor());
		si.setSourceMinor(this.getTargetMinor());
		si.setTargetMajor(this.getSourceMajor());
		si.setTargetMinor(this.getSourceMinor());
		
		s.add(si);

		return v;
	}
	
	@Override
	public DEDSet getAllDEDs(Schema inputSchema) {
		
		// Nothing is excluded; the new table's constraint comes from getDEDs.
		Vector<String> excludeList = new Vector<String>();
		
		//Computeddeds requires input schema
		DEDSet ds = getDEDs(inputSchema.clone());
		//add identity dEDs based on input schema
		ds.addAll(getIdentityDEDs(inputSchema, excludeList));
		return ds;
	}
	
	/* (non-Javadoc)
	 * @see edu.ucla.cs.db.prism.backend.smo.SMOImpl#getIdentitySQLViews(edu.ucla.cs.db.prism.backend.schema.Schema, java.lang.String)
	 */
	@Override
	public Vector<String> getIdentitySQLViews(Schema inputSchema, String dbname) {
		Vector<String> excludeList = new Vector<String>();
		return this.getIdentitySQLView(inputSchema, dbname, excludeList);
		
	}

	public DEDSet getDEDs(Schema inputSchema) {
		DEDSet ds = new DEDSet(getSourceMajor(), getSourceMinor(), getTargetMajor(), getTargetMinor());

		// initialize DED object
		String dedId = null;
		String dedName = null;
		// A single DED is built, with chaseFlag false and an empty right-hand table list.
		boolean chaseFlag = false;

		// compute name of DED
		dedName = removeSpaces(this.getOperatorType()) + "_" + this.getTableName();

		// tables in the LHS
		Vector<String> sourceTables = new Vector<String>();
		sourceTables.add(this.getTableName());
		// tables in the RHS
		Vector<String> targetTables = new Vector<String>();

		this.computeDed(inputSchema, ds, dedId, dedName, chaseFlag, sourceTables, targetTables);
		return ds;
	}
	
	
	//the new table starts out empty: any tuple in it implies a contradiction ("1" = "2")
	private void computeDed(Schema inputSchema, DEDSet ds, String dedId, String dedName, boolean chaseFlag, Vector<String> sourceTables, Vector<String> targetTables){

		dedName += "_id_dm";
		DED d = new DED(dedId, dedName, chaseFlag, sourceTables, targetTables, null);

		Quantifier q1 = null;

		// R0 ranges over the new table at the target version, e.g. R at version 4.0 gives
		// "v4m0_R".
		q1 = new Quantifier("all", "R0", "v" + getTargetMajor() + "m" + getTargetMinor() + "_" + getTableName());
		d.globalQuantifiers.quantifiers.add(q1);


		QuantifiedDisjunctive tc1 = new QuantifiedDisjunctive();
		d.thenClauses.add(tc1);

		Conjunctive c1 = new Conjunctive();
		tc1.disjunctive.add(c1);
		c1.predicates = new Vector<Predicate>();


		Predicate p1 = null;
		p1 = new Predicate();  
		c1.predicates.add(p1);
		p1.op = "=";
		p1.term1 = new Term("\"1\"");
		p1.term2 = new Term("\"2\"");



		ds.add(d);
	}
	
	@Override
	public String getSQLView(Schema schema, String inputDBname, String outputDBName) {
		String sql = "";
		String nulls = "";
		String cols = "";
		// getColumnNameList() must not be null here, unlike in toString, which checks it.
		int numColsFound = this.getColumnNameList().size();
		String sourceTabName1 = this.getTableName();
		String targetTabName1 = this.getTableName();
		if (this.getSourceMinor()>0) {
			sourceTabName1 = sourceTabName1 + "_" + this.getSourceMinor();
		}
		if (this.getTargetMinor()>0) {
			targetTabName1 = targetTabName1 +  "_" +this.getTargetMinor();
		}


		// Lists the column names and selects one null per column. For example, (A, B, C) gives
		// "SELECT null,null,null LIMIT 0", an empty view with those columns.
		sql += "CREATE VIEW " + outputDBName + "." + targetTabName1 + "(" ;
		
		Iterator<String> cols_iter = this.getColumnNameList().iterator();
		
		while(cols_iter.hasNext()){
			sql += cols_iter.next();
			nulls += "null";
			if(cols_iter.hasNext()){
				sql+= ",";
				nulls+= ",";
			}
		}

		sql += ") AS ";
		sql += "( SELECT " + nulls + " LIMIT 0 );\n" ;


		return sql;
	}
	
	@Override
	public String getSQLDDL(Schema schema, String outputDBname) {
		String sqlddl= "";

		sqlddl += "CREATE TABLE " + outputDBname + "." + this.getTableName() + "(";
		
		Iterator<String> cols_iter = this.getColumnNameList().iterator();
		// Types are paired with names by position. Both lists must be non-null, and the type list
		// needs at least as many entries as the name list.
		Iterator<String> type_iter = this.getColumnTypeList().iterator();
		
		while(cols_iter.hasNext()){
			sqlddl += cols_iter.next() + " ";
			sqlddl += type_iter.next();
			if(cols_iter.hasNext()){
				sqlddl+= ",";
			}
		}
		
		sqlddl+=");\n" ;

		return sqlddl;
	}

}
