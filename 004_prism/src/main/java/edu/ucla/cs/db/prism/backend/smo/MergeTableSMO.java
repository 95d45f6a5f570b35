/*
 * Describes one schema change that merges two tables, given as the first and second table names,
 * into a third table, and turns it into the forms the backend uses: a text form, the tables it
 * changes, candidate inverse sequences, dependency sets (DEDs) linking the source and target
 * versions, a view SQL and a DDL script. getAllDEDs joins getDEDs with identity DEDs for every
 * other table. getDEDs builds one forward DED per source table and one backward DED, and each
 * helper applies this SMO to its own schema clone to read the merged table's columns. The source
 * and target major and minor numbers must be set before these calls, since relation names, DED
 * sets and view suffixes are built from them.
 */
package edu.ucla.cs.db.prism.backend.smo;

import edu.ucla.cs.db.prism.backend.ded.DED;
import edu.ucla.cs.db.prism.backend.ded.DEDSet;
import edu.ucla.cs.db.prism.backend.ded.QuantifiedDisjunctive;
import edu.ucla.cs.db.prism.backend.ded.Quantifier;
import edu.ucla.cs.db.prism.backend.marsManage.MarsSpecificFix;
import edu.ucla.cs.db.prism.backend.marsManage.exception.MarsConstantsSuffixException;
import edu.ucla.cs.db.prism.backend.schema.Schema;
import edu.ucla.cs.db.prism.backend.schema.Table;
import edu.ucla.cs.db.prism.backend.schema.exception.IllegalSMOException;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.ICSchema;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.ICTable;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.ValueConstraint;
import edu.ucla.cs.db.prism.backend.smo.util.Conjunctive;
import edu.ucla.cs.db.prism.backend.smo.util.Predicate;
import edu.ucla.cs.db.prism.backend.smo.util.SMOFactory;
import edu.ucla.cs.db.prism.backend.smo.util.SMOSequence;
import edu.ucla.cs.db.prism.backend.smo.util.SMOTypeUnknownException;
import edu.ucla.cs.db.prism.backend.smo.util.Term;

import java.util.Iterator;
import java.util.Vector;

public class MergeTableSMO extends SMOImpl 
{
	public MergeTableSMO()
	{
		super("MERGE TABLE");
		
		// This SMO doesn't have perfect inverse
		// We use a workaround and have multiple inverse SMOs as candidates
		this.setHasPerfectInverse(false);
	}
	
	/**
	 * Both overloads return false whatever the schema; the only constraint-aware check is
	 * isICInfPreserving.
	 */
	public boolean isInfPreserving(){
		return false;
	}
	
	public boolean isInfPreserving(Schema curSchema){
		return false;
	}
	
	public String toString()
	{
		// For tables A, B, C with only the second condition set this gives "MERGE TABLE A WITH
		// <cond2>, B INTO C" plus a newline; each WITH part is added only when its condition is
		// non-null.
		String text = this.getOperatorType()+" ";
		
		text += this.getTableName ();
		
		if(this.getTargetConditions2()!=null)
			text += " WITH "+this.getTargetConditions2().toString();
		
		text += ", "+this.getTableName2 ();
		
		if(this.getTargetConditions3()!=null)
			text += " WITH "+this.getTargetConditions3().toString();
		
		text += " INTO "+this.getTableName3 ();
		
		text += "\n";
		
		return text;
	}
	
	/**
	 * Holds the second and third table names; the first table name is not in the list, and
	 * getModifiedExistingTables returns the same pair.
	 */
	public Vector<String> getModifiedInputSchemaParts()
	{
		Vector<String> schemaParts = new Vector<String>();
		
		schemaParts.add(this.getTableName2());
		schemaParts.add(this.getTableName3());
		
		return schemaParts;
	}
	
	public Vector<String> getModifiedExistingTables(Schema queryFootprintTargetSchema)
	{
		Vector<String> modifiedExistingTables = new Vector<String>();
		
		modifiedExistingTables.add(this.getTableName2());
		modifiedExistingTables.add(this.getTableName3());
		
		return modifiedExistingTables;
	}
	
	/**
	 * Builds three alternative inverses, each running from this SMO's target version back to its
	 * source: partition table3 into the two sources, drop table3, or rename table3 to the first
	 * source and copy it to the second.
	 */
	public Vector<SMOSequence> getCandidateInverses(Schema inputSchema)
	{
		Vector<SMOSequence> v = new Vector<SMOSequence>();
		SMOImpl newSMO;
		
		// Add a partition SMO to the sequence
		SMOSequence s = new SMOSequence();
		newSMO = null;
		
		try {
			newSMO = SMOFactory.createSMO("PARTITION TABLE");
		} catch (SMOTypeUnknownException e) {
			e.printStackTrace();
		}

		// Our partition SMO: PARTITION target name 3 into source name and source name 2
		newSMO.setTableName(this.getTableName3());
		newSMO.setTableName2(this.getTableName());
		newSMO.setTableName3(this.getTableName2());
		
		// Both conditions are copied only when both are present; if either is null the partition
		// is marked incomplete and gets neither condition.
		if(this.getTargetConditions2()!=null && this.getTargetConditions3()!=null)
		{
			newSMO.setTargetConditions2(this.getTargetConditions2());
			newSMO.setTargetConditions3(this.getTargetConditions3());
		}
		else
		{
			newSMO.setComplete(false);
		}
		
		// Source and target are swapped on both the sequence and the SMO, because the inverse maps
		// the target version back to the source version.
		s.sourceVersion = this.getTargetMajor();
		s.targetVersion = this.getSourceMajor();
		
		newSMO.setSourceMajor(this.getTargetMajor());
		newSMO.setSourceMinor(this.getTargetMinor());
		newSMO.setTargetMajor(this.getSourceMajor());
		newSMO.setTargetMinor(this.getSourceMinor());
		
		//-----Add to the final sequence
		s.add(newSMO);
		v.add(s);
		
		// Add a drop table SMO to the sequence
		s = new SMOSequence();
		newSMO = null;
		
		try {
			newSMO = SMOFactory.createSMO("DROP TABLE");
		} catch (SMOTypeUnknownException e) {
			e.printStackTrace();
		}

		// Our drop SMO: DROP target name 3
		newSMO.setTableName(this.getTableName3());
		
		s.sourceVersion = this.getTargetMajor();
		s.targetVersion = this.getSourceMajor();
		
		newSMO.setSourceMajor(this.getTargetMajor());
		newSMO.setSourceMinor(this.getTargetMinor());
		newSMO.setTargetMajor(this.getSourceMajor());
		newSMO.setTargetMinor(this.getSourceMinor());
		
		//-----Add to the final sequence
		s.add(newSMO);
		v.add(s);
		
		// Add a rename and a copy SMO to the sequence
		s = new SMOSequence();
		newSMO = null;
		SMOImpl newSMO2 = null;
		
		try {
			newSMO = SMOFactory.createSMO("RENAME TABLE");
			newSMO2 = SMOFactory.createSMO("COPY TABLE");
		} catch (SMOTypeUnknownException e) {
			e.printStackTrace();
		}

		// Our rename SMO: RENAME target name to source name
		newSMO.setTableName(this.getTableName3());
		newSMO.setTableName2(this.getTableName());
		
		// Our copy SMO: COPY source name (the target name of the rename) to source name 2
		newSMO2.setTableName(newSMO.getTableName2());
		newSMO2.setTableName2(this.getTableName2());
		
		s.sourceVersion = this.getTargetMajor();
		s.targetVersion = this.getSourceMajor();
		
		newSMO.setSourceMajor(this.getTargetMajor());
		newSMO.setSourceMinor(this.getTargetMinor());
		newSMO.setTargetMajor(this.getSourceMajor());
		newSMO.setTargetMinor(this.getSourceMinor());
		
		newSMO2.setSourceMajor(this.getTargetMajor());
		newSMO2.setSourceMinor(this.getTargetMinor());
		newSMO2.setTargetMajor(this.getSourceMajor());
		newSMO2.setTargetMinor(this.getSourceMinor());
		
		//-----Add to the final sequence
		s.add(newSMO);
		s.add(newSMO2);
		v.add(s);
		
		return v;
	}
	
	/**
	 * Identity DEDs cover every table except the three merge tables, which getDEDs handles;
	 * getDEDs receives a clone so inputSchema is left as it was for the identity call.
	 */
	public DEDSet getAllDEDs(Schema inputSchema)
	{
		Vector<String> excludeList = new Vector<String>();
		excludeList.add(getTableName());
		excludeList.add(getTableName2());
		excludeList.add(getTableName3());
		
		DEDSet ds = this.getDEDs(inputSchema.clone());
		ds.addAll(this.getIdentityDEDs(inputSchema, excludeList));
		
		return ds;
	}
	
	/**
	 * Uses the same three-name exclusion as getAllDEDs, so identity views are made only for tables
	 * the merge does not touch.
	 */
	public Vector<String> getIdentitySQLViews(Schema inputSchema, String dbname)
	{
		Vector<String> excludeList = new Vector<String>();
		excludeList.add(getTableName());
		excludeList.add(getTableName2());
		excludeList.add(getTableName3());
		
		return this.getIdentitySQLView(inputSchema, dbname, excludeList);
	}
	
	public DEDSet getDEDs(Schema inputSchema)
	{
		// Forward DEDs for name and name2 into name3, then the backward DED
		DEDSet ds = new DEDSet(this.getSourceMajor(), 
				this.getSourceMinor(), this.getTargetMajor(), 
				this.getTargetMinor());
		
		String dedId=null;
		// All three DEDs share a null id and this base name: the operator type after removeSpaces,
		// then "_" and the first table name; each helper appends its own suffix.
		String dedName = this.removeSpaces(this.getOperatorType())+"_"+getTableName();
		
		Vector<String> sourceTables = new Vector<String>();
		sourceTables.add (getTableName());
		sourceTables.add (getTableName2());
		Vector<String> targetTables = new Vector<String>();
		targetTables.add(getTableName3());
		
		// Each helper gets a fresh clone because it calls applySMO on its schema, and a schema
		// that already had the merge applied would not give the source columns.
		this.forwardDed(inputSchema.clone(), ds, 
				dedId, dedName, true, sourceTables, targetTables, getTableName());
		
		this.forwardDed(inputSchema.clone(), ds, 
				dedId, dedName, true, sourceTables, targetTables, getTableName2());
		
		// The backward DED takes the table lists swapped and chase flag false, while both forward
		// DEDs use true.
		this.backwardDed(inputSchema.clone(), ds, 
				dedId, dedName, false, targetTables, sourceTables, getTableName(), getTableName2());
		
		try {
			// Runs once over the finished set, after all three DEDs are added; if it throws, the
			// trace is printed and ds is still returned.
			edu.ucla.cs.db.prism.backend.marsManage.MarsSpecificFix.addSuffixToConstants(ds);
		} catch (MarsConstantsSuffixException e) {
			e.printStackTrace();
		}
		
		return ds;
	}
	
	/**
	 * Adds one DED stating that every row R0 of the source relation has some row R1 in table3 with
	 * equal columns. With source version 2.0, sourceName A, table3 C and target version 3.0, the
	 * relations are "v2m0_A" and "v3m0_C", and the name gains "_A_dm".
	 */
	private void forwardDed(Schema inputSchema, DEDSet ds, String dedId, String dedName, boolean chaseFlag, Vector<String> sourceTables, Vector<String> targetTables, String sourceName)
	{
		dedName += "_"+sourceName;
		
		dedName+="_dm";
		
		DED d = new DED (dedId, dedName, chaseFlag, sourceTables, targetTables, null);
		
		Quantifier q1 = null;
		q1 =  new Quantifier("all", "R0", "v"+this.getSourceMajor()+"m"+this.getSourceMinor()+"_"+sourceName);
		
		d.globalQuantifiers.quantifiers.add(q1);
		
		//###Then 1
		QuantifiedDisjunctive tc1 = new QuantifiedDisjunctive ();
		d.thenClauses.add(tc1);
		
		q1 =  new Quantifier("some", "R1", "v"+this.getTargetMajor()+"m"+this.getTargetMinor()+"_"+this.getTableName3());
		
		// Conjunction of predicates
		tc1.quantifiers.add(q1);
		Conjunctive c1 = new Conjunctive ();
		tc1.disjunctive.add(c1);
		c1.predicates = new Vector<Predicate>(); 
		
		// The source table is looked up before applySMO changes this schema copy; the merged table
		// is read only afterwards.
		Table inTable = inputSchema.getTable(sourceName);
		
		try {
			//Apply the SMO to the copy of input schema
			inputSchema.applySMO(this);
		} catch (IllegalSMOException e) {
			e.printStackTrace();
		}
		
		Table outputTable = inputSchema.getTable(this.getTableName3());
		
		// Columns are paired by position, the i-th source column with the i-th merged column, so
		// the merged table must have at least as many columns as the source.
		Iterator<String> inColumns = inTable.getColumns().iterator();
		Iterator<String> outColumns = outputTable.getColumns().iterator();
		
		while(inColumns.hasNext())
		{
			//Predicate 1
			String inCol = inColumns.next();
			String outCol = outColumns.next();
			
			Predicate p1 = new Predicate ();
			c1.predicates.add(p1);
			
			p1.term1 = new Term ("R0", inCol);
			p1.term2 = new Term ("R1", outCol);
			p1.op = "=";
		} //End adding implicants
		
		ds.add(d);
	}
	
	
	/**
	 * Adds one DED whose two then-clauses form a disjunction: every row R0 of table3 matches some
	 * row R1 of the first source or some row R2 of the second. As getDEDs calls it, sourceName2 is
	 * the first table name and sourceName3 the second, and the name gains "_A_B_qr" for sources A
	 * and B.
	 */
	private void backwardDed(Schema inputSchema, DEDSet ds, String dedId, String dedName, boolean chaseFlag, Vector<String> sourceTables, Vector<String> targetTables, String sourceName2, String sourceName3)
	{
		dedName += "_"+sourceName2+"_"+sourceName3;
		
		dedName+="_qr";
		
		DED d = new DED (dedId, dedName, chaseFlag, sourceTables, targetTables, null);
		
		Quantifier q1 = null;
		q1 =  new Quantifier("all", "R0", "v"+this.getTargetMajor()+"m"+getTargetMinor()+"_"+this.getTableName3());
		
		d.globalQuantifiers.quantifiers.add(q1);
		
		//###Then 1
		QuantifiedDisjunctive tc1 = new QuantifiedDisjunctive ();
		d.thenClauses.add(tc1);
		QuantifiedDisjunctive tc2 = new QuantifiedDisjunctive ();
		d.thenClauses.add(tc2);
		
		q1 =  new Quantifier("some", "R1", "v"+this.getSourceMajor()+"m"+getSourceMinor()+"_"+sourceName2);
		
		// Conjunction of predicates
		tc1.quantifiers.add(q1);
		
		Quantifier q2 = new Quantifier ("some", "R2", "v"+this.getSourceMajor()+"m"+getSourceMinor()+"_"+sourceName3);
		
		tc2.quantifiers.add(q2);
		
		Conjunctive c1 = new Conjunctive ();
		tc1.disjunctive.add(c1);
		c1.predicates = new Vector<Predicate>(); 
		
		Conjunctive c2 = new Conjunctive ();
		tc2.disjunctive.add(c2);
		c2.predicates = new Vector<Predicate>(); 
		
		// Column pairs for both branches come from the first source table's columns, matched by
		// position with table3's columns.
		Table inTable = inputSchema.getTable(sourceName2);
		
		try {
			//Apply the SMO to the copy of input schema
			inputSchema.applySMO(this);
		} catch (IllegalSMOException e) {
			e.printStackTrace();
		}
		
		Table outputTable = inputSchema.getTable(this.getTableName3());
		
		Iterator<String> inColumns = inTable.getColumns().iterator();
		Iterator<String> outColumns = outputTable.getColumns().iterator();
		
		while(inColumns.hasNext())
		{
			//Predicate 1
			String inCol = inColumns.next();
			String outCol = outColumns.next();
			
			Predicate p1 = new Predicate ();
			c1.predicates.add(p1);
			
			p1.term1 = new Term ("R0", inCol);
			p1.term2 = new Term ("R1", outCol);
			p1.op = "=";
			
			Predicate p2 = new Predicate ();
			c2.predicates.add(p2);
			
			p2.term1 = new Term ("R0", inCol);
			p2.term2 = new Term ("R2", outCol);
			p2.op = "=";
		} //End adding implicants
		
		ds.add(d);
	}
	
	/**
	 * Builds a view that defines table3 in the output database as the UNION DISTINCT of the two
	 * source tables in the input database, so rows found in both sources appear once.
	 */
	public String getSQLView(Schema schema, String inputDBname, String outputDBName)
	{
		String sql ="";
		
		String sourceTabName1 = this.getTableName();
		String targetTabName1 = this.getTableName();
		String sourceTabName2 = this.getTableName2 ();
		String targetTabName2 = this.getTableName2();
		String sourceTabName3 = this.getTableName3();
		String targetTabName3 = this.getTableName3();
		
		// A minor number above zero is added as a suffix, so table A at source minor 2 is read as
		// "A_2"; minor 0 keeps the bare name.
		if(this.getSourceMinor()>0)
		{
			sourceTabName1+="_"+this.getSourceMinor();
			sourceTabName2+="_"+this.getSourceMinor();
			sourceTabName3+="_"+this.getSourceMinor();
		}
		
		if(this.getTargetMinor()>0)
		{
			targetTabName1+="_"+this.getTargetMinor();
			targetTabName2+="_"+this.getTargetMinor();
			targetTabName3+="_"+this.getTargetMinor();
		}
		
		
		sql += "CREATE VIEW ";
		
		sql += outputDBName+"."+targetTabName3+" AS \n";
				
		sql += "( SELECT * FROM " + inputDBname+"."+sourceTabName1+" )\n";
		
		sql +=" UNION DISTINCT \n";
		
		sql +="( SELECT * FROM " + inputDBname+"."+sourceTabName2+" );\n";
		
		return sql;
	}

	/**
	 * Produces statements that change stored tables in place, with names compared
	 * case-insensitively. For A, B INTO A it gives "INSERT INTO db.A (SELECT * FROM db.B);" then
	 * "DROP TABLE db.B;".
	 */
	public String getSQLDDL(Schema schema, String outputDBname) 
	{
		String sqlddl = "";
		
		// Case 1) t1 merge t2 into t1
		// t1 <= copy of t2
		// delete t2
		
		// Case 2) t1 merge t2 into t2
		// t2 <= copy of t1
		// delete t1
		
		// Case 3) general
		// rename t1 to t3
		// t3 <= copy of t2
		// delete t2

		
		if(this.getTableName().equalsIgnoreCase(this.getTableName3()))
		{
			sqlddl +="INSERT INTO "+outputDBname+"."+this.getTableName3()+
					" (SELECT * FROM "+outputDBname+"."+
					this.getTableName2()+");\n";
			
			sqlddl += "DROP TABLE "+outputDBname+"."+this.getTableName2()+";\n";
			
			return sqlddl;
		}
		
		// Checked only after the first case has returned, so when all three names match, the first
		// case applies.
		if(this.getTableName2().equalsIgnoreCase(this.getTableName3()))
		{
			sqlddl +="INSERT INTO "+outputDBname+"."+this.getTableName3()+
					" (SELECT * FROM "+outputDBname+"."+
					this.getTableName()+");\n";
			
			sqlddl += "DROP TABLE "+outputDBname+"."+this.getTableName()+";\n";
			
			return sqlddl;
		}
		
		// The rename comes first because the INSERT that follows writes into the table under its
		// new name.
		sqlddl+="RENAME TABLE "+outputDBname+"."+this.getTableName()+
				" TO "+outputDBname+"."+
				this.getTableName3()+";\n";
		
		sqlddl +="INSERT INTO "+outputDBname+"."+this.getTableName3()+
				" (SELECT * FROM "+outputDBname+"."+
				this.getTableName2()+");\n";
		
		sqlddl += "DROP TABLE "+outputDBname+"."+this.getTableName2()+";\n";
		
		return sqlddl;
	}
	
	/**
	 * Compares every value constraint of the first table with every one of the second and returns
	 * true at the first complementary pair; an empty list on either side gives false.
	 */
	public boolean isICInfPreserving(ICSchema schema)
	{
		// This SMO is not preserving and this function determines 
		// if at least one pair of value constraint lists are 
		// complementary or not. If this is true, the resulting schema
		// is INF preserving
		
		ICTable tab1 = schema.getTable(this.getTableName());
		ICTable tab2 = schema.getTable(this.getTableName2());
		
		Vector<ValueConstraint> vc1list = tab1.getValueConstraint();
		Vector<ValueConstraint> vc2list = tab2.getValueConstraint();
		
		for (ValueConstraint vc1 : vc1list)
		{
			for (ValueConstraint vc2 : vc2list)
			{
				if(vc1.isComplementary(vc2))
				{
					return true;
				}
			}
		}
		
		return false;
	}
}
