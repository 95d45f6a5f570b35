package edu.ucla.cs.db.prism.backend.smo;

import edu.ucla.cs.db.prism.backend.ded.DED;
import edu.ucla.cs.db.prism.backend.ded.DEDSet;
import edu.ucla.cs.db.prism.backend.ded.QuantifiedDisjunctive;
import edu.ucla.cs.db.prism.backend.ded.Quantifier;
import edu.ucla.cs.db.prism.backend.schema.Schema;
import edu.ucla.cs.db.prism.backend.schema.Table;
import edu.ucla.cs.db.prism.backend.schema.exception.IllegalSMOException;
import edu.ucla.cs.db.prism.backend.smo.util.Conjunctive;
import edu.ucla.cs.db.prism.backend.smo.util.Predicate;
import edu.ucla.cs.db.prism.backend.smo.util.SMOFactory;
import edu.ucla.cs.db.prism.backend.smo.util.SMOSequence;
import edu.ucla.cs.db.prism.backend.smo.util.SMOTypeUnknownException;
import edu.ucla.cs.db.prism.backend.smo.util.Term;

import java.util.Iterator;
import java.util.Vector;

/**
 * Implements COPY TABLE src INTO target. It leaves src unchanged, adds target with src's columns,
 * and yields DEDs, SQL views and DDL for that step.
 */
public class CopyTableSMO extends SMOImpl {

	//COPY TABLE src INTO target
	//Semantics:
	//Side-effects:  none
	//Dependencies:  src must exist or have been created in a previous SMO (in other words, not dropped yet)
	//               target must not already exist
	//Source Schema: src must exit, but target need not exist or not
	//Target Schema: both src and target must exist after this SMO has executed

	public CopyTableSMO () {
		super("COPY TABLE");
		 // There is no single exact inverse, so getCandidateInverses offers two alternatives
		 // instead.
		 this.setHasPerfectInverse(false);
	}


	public String toString () {
		String str = this.getOperatorType() + " ";
		str += this.getTableName() + " INTO " + this.getTableName2();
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
	
	//Two candidate inverses: merging both tables back into the source table, or dropping a table.
	public Vector<SMOSequence> getCandidateInverses(Schema inputSchema) {

		Vector<SMOSequence> v = new Vector<SMOSequence>();
		
		SMOSequence s = new SMOSequence();
		
		SMOSequence s2 = new SMOSequence();
	
		SMOImpl newSMO2 = null;
		try{
			newSMO2 = SMOFactory.createSMO("MERGE TABLE");
		}catch(SMOTypeUnknownException e){e.printStackTrace();}
		//merge table sltn into lototab as lototab
		newSMO2.setTableName(getTableName());
		// Merging the source and the copy back under the source name (tableName3) undoes the copy.
		newSMO2.setTableName2(getTableName2());
		newSMO2.setTableName3(getTableName());
		// Every inverse runs backwards, from this SMO's target version to its source version.
		s2.sourceVersion = getTargetMajor();
		s2.targetVersion = getSourceMajor();
		newSMO2.setSourceMajor(this.getTargetMajor());
		newSMO2.setSourceMinor(this.getTargetMinor());
		newSMO2.setTargetMajor(this.getSourceMajor());
		newSMO2.setTargetMinor(this.getSourceMinor());
		s2.add(newSMO2);
		v.add(s2);
		
		// The second candidate is a one-step DROP TABLE of the copy, getTableName2().
		SMOImpl si = null;
		try{
			si = SMOFactory.createSMO("DROP TABLE");
		}catch(SMOTypeUnknownException ex){ex.printStackTrace();}
		
		si.setTableName(getTableName2());
		
		s.sourceVersion = getTargetMajor();
		s.targetVersion = getSourceMajor();
		si.setSourceMajor(this.getTargetMajor());
		si.setSourceMinor(this.getTargetMinor());
		si.setTargetMajor(this.getSourceMajor());
		si.setTargetMinor(this.getSourceMinor());

		s.add(si);
		v.add(s);


		return v;
	}
	
	/*
	 * For a COPY TABLE operator, we generate a copy DED and an identity DED
	 * for the source table, each in both directions (chase and query rewriting).
	 */

	public DEDSet getDEDs(Schema inputSchema) {
		// All DEDs built here span this SMO's source version to its target version.
		DEDSet ds = new DEDSet(getSourceMajor(), getSourceMinor(), getTargetMajor(), getTargetMinor());
		
		// initialize DED object
		String dedId = null;
		String dedName = null;
		
		// compute name of DED
		dedName = removeSpaces(this.getOperatorType()) + "_" + this.getTableName();
		
		// tables in the LHS
		Vector<String> sourceTables = new Vector<String>();
		sourceTables.add(getTableName());
		
		// tables in the RHS
		Vector<String> targetTables = new Vector<String>();
		targetTables.add(getTableName2());
		// copy and identity DEDs, first for the chase, then for query rewriting

		this.copyDed(inputSchema, ds, dedId, dedName, true, sourceTables, targetTables);
		this.idDed(inputSchema, ds, dedId, dedName, true, sourceTables, sourceTables);
		this.copyDed(inputSchema, ds, dedId, dedName, false, targetTables, sourceTables);
		this.idDed(inputSchema, ds, dedId, dedName, false, sourceTables, sourceTables);
		return ds;
	}
	
	public DEDSet getAllDEDs(Schema inputSchema) {
		
		//no identity deds for the tables being created or dropped
		Vector<String> excludeList = new Vector<String>();
		// Both tables get their DEDs from getDEDs, so generic identity DEDs would duplicate them.
		excludeList.add(getTableName());	//where table in current existing schema 
		excludeList.add(getTableName2());		//is the name of the new table NOT in source schema
	
		//Computeddeds requires input schema
		DEDSet ds = getDEDs(inputSchema.clone());
		//add identity dEDs based on input schema
		ds.addAll(getIdentityDEDs(inputSchema, excludeList));
		return ds;
	}
	
	public boolean isRedundant () {
		// Always reported as redundant, whatever the tables.
		return true;
	}
	
	

	/* (non-Javadoc)
	 * @see edu.ucla.cs.db.prism.backend.smo.SMOImpl#getIdentitySQLViews(edu.ucla.cs.db.prism.backend.schema.Schema, java.lang.String)
	 */
	@Override
	public Vector<String> getIdentitySQLViews(Schema inputSchema, String dbname) {
		Vector<String> excludeList = new Vector<String>();
		// Both tables are excluded because getSQLView already emits views for them.
		excludeList.add(getTableName());
		excludeList.add(getTableName2());
		return this.getIdentitySQLView(inputSchema, dbname, excludeList);
		
	}

	
	//maps each column of the source table to the matching column of the copy
	private void copyDed(Schema inputSchema, DEDSet ds, String dedId, String dedName, boolean chaseFlag, Vector<String> sourceTables, Vector<String> targetTables){

		// The suffix is the only difference between the chase (_dm) and query-rewriting (_qr)
		// names. The reassignment stays local to this call.
		if(chaseFlag){
			dedName += "_copy_dm";
		}else dedName += "_copy_qr";
		DED d = new DED(dedId, dedName, chaseFlag, sourceTables, targetTables, null);
		
		Quantifier q1 = null;
		
		// Relation names have the form v<major>m<minor>_<table>, e.g. version 3.1 of T gives
		// "v3m1_T". In the chase, R0 ranges over the source table and R1 over the copy; for query
		// rewriting the two are swapped.
		if(chaseFlag)q1 = new Quantifier("all", "R0", "v" + getSourceMajor() + "m" + getSourceMinor() + "_" + getTableName());
		else q1 = new Quantifier("all", "R0", "v" + getTargetMajor() + "m" + getTargetMinor() + "_" + getTableName2());
		d.globalQuantifiers.quantifiers.add(q1);

		
		QuantifiedDisjunctive tc1 = new QuantifiedDisjunctive();
		d.thenClauses.add(tc1);
	
		
		if(chaseFlag)q1 = new Quantifier("some", "R1", "v" + getTargetMajor() + "m" + getTargetMinor() + "_" + getTableName2());
		else q1 = new Quantifier("some", "R1", "v" + getSourceMajor() + "m" + getSourceMinor() + "_" + getTableName());
		tc1.quantifiers.add(q1);
		
		Conjunctive c1 = new Conjunctive();
		tc1.disjunctive.add(c1);
		c1.predicates = new Vector<Predicate>();
		
		
		// The source table is read before the SMO is applied. The SMO is then applied to a clone,
		// so the copy's columns can be looked up without changing the caller's schema.
		Table inTable = inputSchema.getTable(getTableName());
		inputSchema = inputSchema.clone();
		try {
			inputSchema.applySMO(this);
		} catch (IllegalSMOException e) {
			e.printStackTrace();
		}
		Table outputTable = inputSchema.getTable(getTableName2());
		Iterator<String> inColumns = inTable.getColumns().iterator();
		Iterator<String> outColumns = outputTable.getColumns().iterator();
		


		String inCol;
		String outCol;
		// Columns are paired by position, so the copy needs at least as many columns as the
		// source. A source with no columns gives an empty conjunction.
		while(inColumns.hasNext()){
			inCol = inColumns.next();
			outCol = outColumns.next();
			Predicate p1 = new Predicate();
			c1.predicates.add(p1);

			p1.term1 = new Term("R0", inCol);
			p1.term2 = new Term("R1", outCol);
			p1.op = "=";
		}


		ds.add(d);
	}
	
	/**
	 * Maps the source table at one version onto itself at the other. Input and output table are
	 * the same, so each column is equated with itself.
	 */
	private void idDed(Schema inputSchema, DEDSet ds, String dedId, String dedName, boolean chaseFlag, Vector<String> sourceTables, Vector<String> targetTables){

		if(chaseFlag){
			dedName += "_id_dm";
		}else dedName += "_id_qr";
		DED d = new DED(dedId, dedName, chaseFlag, sourceTables, targetTables, null);
		
		Quantifier q1 = null;
		
		// Unlike copyDed, both quantifiers name the source table; only the version part flips with
		// chaseFlag.
		if(chaseFlag)q1 = new Quantifier("all", "R0", "v" + getSourceMajor() + "m" + getSourceMinor() + "_" + getTableName());
		else q1 = new Quantifier("all", "R0", "v" + getTargetMajor() + "m" + getTargetMinor() + "_" + getTableName());
		d.globalQuantifiers.quantifiers.add(q1);

		
		QuantifiedDisjunctive tc1 = new QuantifiedDisjunctive();
		d.thenClauses.add(tc1);
	
		
		if(chaseFlag)q1 = new Quantifier("some", "R1", "v" + getTargetMajor() + "m" + getTargetMinor() + "_" + getTableName());
		else q1 = new Quantifier("some", "R1", "v" + getSourceMajor() + "m" + getSourceMinor() + "_" + getTableName());
		tc1.quantifiers.add(q1);
		
		Conjunctive c1 = new Conjunctive();
		tc1.disjunctive.add(c1);
		c1.predicates = new Vector<Predicate>();
		
		
		Table inTable = inputSchema.getTable(getTableName());
		Table outputTable = inputSchema.getTable(getTableName()); 
		Iterator<String> inColumns = inTable.getColumns().iterator();
		Iterator<String> outColumns = outputTable.getColumns().iterator();
		


		String inCol;
		String outCol;
		while(inColumns.hasNext()){
			inCol = inColumns.next();
			outCol = outColumns.next();
			Predicate p1 = new Predicate();
			c1.predicates.add(p1);

			p1.term1 = new Term("R0", inCol);
			p1.term2 = new Term("R1", outCol);
			p1.op = "=";
		}


		ds.add(d);
	}

	
	@Override
	public String getSQLView(Schema schema, String inputDBname, String outputDBName) {
		String sql = "";
		String sourceTabName1 = this.getTableName();
		String targetTabName1 = this.getTableName();
		String sourceTabName2 = this.getTableName2();
		String targetTabName2 = this.getTableName2();
				
		// A minor version above zero is appended to the name, e.g. T at minor 2 becomes "T_2".
		// Minor 0 keeps the plain name.
		if (this.getSourceMinor()>0) {
			sourceTabName1 = sourceTabName1 + "_" + this.getSourceMinor();
			sourceTabName2 = sourceTabName2 + "_" + this.getSourceMinor();
		}
		if (this.getTargetMinor()>0) {
			targetTabName1 = targetTabName1 +  "_" +this.getTargetMinor();
			targetTabName2 = targetTabName2 +  "_" +this.getTargetMinor();	
		}


		
		sql += "CREATE VIEW " + outputDBName + "." + targetTabName1 + " AS " ;
		sql += "( SELECT t.* " ;
		sql+= " FROM " + inputDBname + "." + sourceTabName1 + " t );\n" ;

		// the copy is a view over the same source table
		sql += "CREATE VIEW " + outputDBName + "." + targetTabName2 + " AS " ;
		sql += "( SELECT t.* " ;
		sql+= " FROM " + inputDBname + "." + sourceTabName1 + " t );\n" ;
		
		
		return sql;
	}
	@Override
	public String getSQLDDL(Schema schema, String outputDBname) {
		String sqlddl= "";
		
		// The copy is created with the source's structure first, then filled from it. The INSERT
		// needs the table to exist, so the order matters. Both statements read from outputDBname,
		// so the source must already exist there.
		sqlddl += "CREATE TABLE " + outputDBname + "." + this.getTableName2() + 
				" LIKE " + outputDBname + "." + this.getTableName() +";\n";
		sqlddl += "INSERT INTO " + outputDBname + "." + this.getTableName2() +
                " (SELECT * FROM "+outputDBname + "." + this.getTableName() +");\n";

        
        
		return sqlddl;
	}

}
