/*
 * Models adding one column to one table, filled with a default constant, a function of existing
 * columns, or a null marker. It renders itself as text and builds its inverse: a DROP COLUMN of
 * the same table and column, with source and target versions swapped. getDEDs emits two
 * constraints, a data mapping from old rows to new and a query reformulation from new rows to old.
 * getDEDs applies this SMO to the schema it receives so it can read the new column order, which is
 * why getAllDEDs hands it a clone. The SQL methods produce either a view over the old table or DDL
 * that alters and fills the table in place.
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
import edu.ucla.cs.db.prism.backend.smo.util.Conjunctive;
import edu.ucla.cs.db.prism.backend.smo.util.Predicate;
import edu.ucla.cs.db.prism.backend.smo.util.SMOFactory;
import edu.ucla.cs.db.prism.backend.smo.util.SMOSequence;
import edu.ucla.cs.db.prism.backend.smo.util.SMOTypeUnknownException;
import edu.ucla.cs.db.prism.backend.smo.util.Term;
import edu.ucla.cs.db.prism.backend.util.REFConstant;

import java.util.Iterator;
import java.util.Vector;

public class AddColumnSMO extends SMOImpl {

	/**
	 * Column type defaults to varchar(255) until a setter overrides it; the SMO is marked complete
	 * and as having a perfect inverse from the start.
	 */
	public AddColumnSMO() {
		super("ADD COLUMN");
		setHasPerfectInverse(true);
		setColumnType("varchar(255)"); // default
		setComplete(true);
	}

	/**
	 * If both a constant and a function are set, only the constant is printed. Example: column
	 * job, default artist, table R gives "ADD COLUMN job varchar(255) AS artist INTO R" plus a
	 * newline. A function with null args prints as "f()".
	 */
	@Override
	public String toString() {
		String result = "";
		result = result + getOperatorType() + " ";
		result = result + getColumnName();
		result = result + " " + getColumnType();
		if (getDefaultConstant() != null) {
			result = result + " AS " + getDefaultConstant();
		} else if (getFunctionName() != null) {
			result = result + " AS " + getFunctionName() + "(";
			if(getFunctionArgs()!=null) {
				for (int i = 0; i < getFunctionArgs().size(); i++) {
					result = result + getFunctionArgs().get(i);
					if (i < getFunctionArgs().size() - 1) {
						result = result + ", ";
					}
				}				
			}
			result = result + ")";
		}
		result = result + " INTO " + getTableName();
		result = result + "\n";
		return result;
	}
	
	/**
	 * Returns a fresh empty vector on every call.
	 */
	@Override
	public Vector<String> getModifiedInputSchemaParts() {
		Vector<String> schemaParts = new Vector<String>();
		return schemaParts;
	}
	
	/**
	 * Always reports just this SMO's table; the given schema is not read.
	 */
	@Override
	public Vector<String> getModifiedExistingTables(Schema queryFootprintTargetSchema) {
		Vector<String> modifiedExistingTables = new Vector<String>();
		modifiedExistingTables.add(this.getTableName());
		return modifiedExistingTables;
	}
	
	
	//
	// Compute the inverse of this SMO
	//
	@Override
	public SMOSequence getInverse(){
		SMOImpl newSMO = null;
		try {
			newSMO = SMOFactory.createSMO("DROP COLUMN");
		} catch (SMOTypeUnknownException e) {
			e.printStackTrace();
		}
		
		newSMO.setOperatorType("DROP COLUMN");
		newSMO.setTableName(this.getTableName());
		newSMO.setColumnName(this.getColumnName());
		
		SMOSequence sequence = new SMOSequence();
		sequence.add(newSMO);	
		sequence.sourceVersion = this.getTargetMajor();
		sequence.targetVersion = this.getSourceMajor();
		newSMO.setSourceMajor(getTargetMajor());
		newSMO.setSourceMinor(getTargetMinor());
		newSMO.setTargetMajor(getSourceMajor());
		newSMO.setTargetMinor(getSourceMinor());
		
		return sequence;
	}
	
	
	//
	// This particular SMO has only one possible inverse.
	//
	public Vector<SMOSequence> getCandidateInverses(Schema inputSchema){
		SMOImpl newSMO = null;
		try {
			newSMO = SMOFactory.createSMO("DROP COLUMN");
		} catch (SMOTypeUnknownException e) {
			e.printStackTrace();
		}
		newSMO.setOperatorType("DROP COLUMN");
		newSMO.setTableName(this.getTableName());
		newSMO.setColumnName(this.getColumnName());
		SMOSequence sequence = new SMOSequence();
		sequence.add(newSMO);
		sequence.sourceVersion = this.getTargetMajor();
		sequence.targetVersion = this.getSourceMajor();
		newSMO.setSourceMajor(getTargetMajor());
		newSMO.setSourceMinor(getTargetMinor());
		newSMO.setTargetMajor(getSourceMajor());
		newSMO.setTargetMinor(getSourceMinor());
		Vector<SMOSequence> inverses = new Vector<SMOSequence>();
		inverses.add(sequence);
		return inverses;
	}
	
	/**
	 * This table is left out of the identity DEDs because getDEDs maps it itself. getDEDs mutates
	 * its schema, so it gets a clone while the identity DEDs see the original.
	 */
	@Override
	public DEDSet getAllDEDs(Schema inputSchema) {
		Vector<String> excludeList = new Vector<String>();
		excludeList.add(getTableName());
		
		DEDSet dedSet = getDEDs(inputSchema.clone());
		dedSet.addAll(getIdentityDEDs(inputSchema, excludeList));
		return dedSet;
	}
	
	/**
	 * Identity views are built for every table except this one, whose columns this SMO changes.
	 */
	@Override
	public Vector<String> getIdentitySQLViews(Schema inputSchema, String dbname){
		Vector<String> excludeList = new Vector<String>();
		excludeList.add(getTableName());
		
		return getIdentitySQLView(inputSchema, dbname, excludeList);
	}
	
	
	/**
	 * Applies this SMO to inputSchema as a side effect, so callers must pass a copy they can
	 * discard.
	 */
	public DEDSet getDEDs(Schema inputSchema){
		DEDSet dedSet = new DEDSet(getSourceMajor(), getSourceMinor(), getTargetMajor(), getTargetMinor());
		String dedId = null; // assign id later
		String dedName = removeSpaces(getOperatorType()) + "_" + getTableName() + "_" + getColumnName(); 
		
		Vector<String> sourceTables = new Vector<String>();
		sourceTables.add(getTableName());
		Vector<String> targetTables = new Vector<String>();
		targetTables.add(getTableName());

		// This DED is a data mapping
		DED ded = new DED(dedId, dedName+"_dm", true, sourceTables, targetTables, null);

		// forall R0, exists R1
		Quantifier quantifier1 = new Quantifier("all", "R0", "v"+getSourceMajor()+"m"+getSourceMinor()+"_"+this.getTableName());
		// Relation names follow "v" + major + "m" + minor + "_" + table; for example, source
		// version 1.0 of table R becomes v1m0_R.
		ded.globalQuantifiers.quantifiers.add(quantifier1);
		
		Conjunctive conjunctive0 = new Conjunctive();
		// The if-clause starts empty; it only gains predicates in the function case, where they
		// bind the function's arguments.
		ded.ifClause.disjunctive.add(conjunctive0);
		
		// ded.then
		QuantifiedDisjunctive thenClause1 = new QuantifiedDisjunctive();
		ded.thenClauses.add(thenClause1);
		
		quantifier1 = new Quantifier("some","R1", "v"+getTargetMajor()+"m"+getTargetMinor()+"_"+this.getTableName());
		thenClause1.quantifiers.add(quantifier1);
		
		Conjunctive conjunctive1 = new Conjunctive();
		thenClause1.disjunctive.add(conjunctive1);
		
		conjunctive1.predicates = new Vector<Predicate>();
		// inTable must be read before applySMO so it still holds the old column list, while
		// outputTable is read afterwards and holds the new one.
		Table inTable = inputSchema.getTable(getTableName());
		try {
			inputSchema.applySMO(this);
		} catch (IllegalSMOException e) {
			e.printStackTrace();
		}
		Table outputTable = inputSchema.getTable(getTableName());
		// inColumns advances only for columns other than the new one, so the old and new lists
		// stay aligned. Example: old (id, name) and new (id, job, name) give R1.id=R0.id,
		// R1.job=<value>, R1.name=R0.name. The name match ignores case.
		Iterator<String> inColumns = inTable.getColumns().iterator();
		Iterator<String> outColumns = outputTable.getColumns().iterator();
		while(outColumns.hasNext()) {
			String outColumn = outColumns.next();
			if(!outColumn.equalsIgnoreCase(getColumnName())) {
				Predicate predicate1 = new Predicate();
				conjunctive1.predicates.add(predicate1);
				predicate1.term2 = new Term("R1", outColumn);
				predicate1.term1 = new Term("R0", inColumns.next());
				predicate1.op = "=";
			} else {
				Predicate predicate1 = new Predicate();
				conjunctive1.predicates.add(predicate1);
				predicate1.term1 = new Term("R1", outColumn);
				predicate1.op = "=";
				
				// In the function case, R2 ranges over the REF relation for n arguments: a0 to
				// a(n-1) hold the arguments and a(n) holds the result. Example f(id, name) adds
				// R2.a0=R0.id and R2.a1=R0.name to the if-clause, and R1.job=R2.a2.
				if(getFunctionName() != null) {
					// ref
					String functionName = getFunctionName();
					int numFunctionArgs = getFunctionArgs().size();
					quantifier1 = new Quantifier("all", "R2", REFConstant.getREF(numFunctionArgs, getTargetMajor(), getTargetMinor(), functionName));
					ded.globalQuantifiers.quantifiers.add(quantifier1);
					
					predicate1.term2 = new Term("R2","a"+numFunctionArgs);
					
					for(int i=0; i < numFunctionArgs; i++) {
						Predicate predicate3 = new Predicate();
						conjunctive0.predicates.add(predicate3);
						predicate3.term1 = new Term("R2","a"+i);
						predicate3.op = "=";
						predicate3.term2 = new Term("R0", (String) getFunctionArgs().get(i));
					}
					
				} else {
					// Without a constant the value is the quoted literal "null". The empty quoted
					// string is kept as is, an unquoted value such as artist becomes "artist", and
					// an already quoted value is kept unchanged.
					if(getDefaultConstant()==null) {
						predicate1.term2 = new Term("\"null\"");	
					} else if(getDefaultConstant().equalsIgnoreCase("\"\"")) {
						predicate1.term2 = new Term("\"\"");
					} else if(! getDefaultConstant().startsWith("\"") ) {
						predicate1.term2 = new Term("\"" + getDefaultConstant() + "\"");
					} else {
						predicate1.term2 = new Term(getDefaultConstant());
					}
				}
			}
		}
		dedSet.add(ded);
		
		
		// This DED is a query reformulation
		DED qrDed = new DED(dedId, dedName+"_qr", false, sourceTables, targetTables, null);

		// forall R1, exists R0
		Quantifier quantifier2 = new Quantifier("all", "R1", "v"+getTargetMajor()+"m"+getTargetMinor()+"_"+this.getTableName());
		qrDed.globalQuantifiers.quantifiers.add(quantifier2);
		// ded.then
		QuantifiedDisjunctive thenClause2 = new QuantifiedDisjunctive();
		qrDed.thenClauses.add(thenClause2);
		
		quantifier2 = new Quantifier("some","R0", "v"+getSourceMajor()+"m"+getSourceMinor()+"_"+this.getTableName());
		thenClause2.quantifiers.add(quantifier2);
		
		Conjunctive conjunctive2 = new Conjunctive();
		thenClause2.disjunctive.add(conjunctive2);
		
		conjunctive2.predicates = new Vector<Predicate>();
		// Fresh iterators are needed because the first pair is already exhausted.
		Iterator<String> inColumns2 = inTable.getColumns().iterator();
		Iterator<String> outColumns2 = outputTable.getColumns().iterator();
		while(outColumns2.hasNext()) {
			String outColumn2 = outColumns2.next();
			if(!outColumn2.equalsIgnoreCase(getColumnName())) {
				Predicate predicate2 = new Predicate();
				conjunctive2.predicates.add(predicate2);
				predicate2.term2 = new Term("R1", outColumn2);
				predicate2.term1 = new Term("R0", inColumns2.next());
				predicate2.op = "=";
			} else {
				Predicate predicate2 = new Predicate();
				conjunctive2.predicates.add(predicate2);
				predicate2.term1 = new Term("R1", outColumn2);
				predicate2.op = "=";
				
				if(getFunctionName() != null) {
					// ref
					String functionName = getFunctionName();
					int numFunctionArgs = getFunctionArgs().size();
					// Here R2 is existentially quantified inside the then-clause instead of
					// globally. Its arguments bind to R1's columns, which the new version still
					// holds.
					quantifier2 = new Quantifier("some", "R2", REFConstant.getREF(numFunctionArgs, getTargetMajor(), getTargetMinor(), functionName));
					thenClause2.quantifiers.add(quantifier2);
					
					predicate2.term2 = new Term("R2","a"+numFunctionArgs);
					
					for(int i=0; i < numFunctionArgs; i++) {
						Predicate predicate3 = new Predicate();
						conjunctive2.predicates.add(predicate3);
						predicate3.term1 = new Term("R2","a"+i);
						predicate3.op = "=";
						predicate3.term2 = new Term("R1", (String) getFunctionArgs().get(i));
					}
					
				} else {
					if(getDefaultConstant()==null) {
						// default is null
						predicate2.term2 = new Term("\"null\"");	
					} else if(getDefaultConstant().equalsIgnoreCase("\"\"")) {
						predicate2.term2 = new Term("\"\"");
					} else if(! getDefaultConstant().startsWith("\"") ) {
						// add double quotes
						predicate2.term2 = new Term("\"" + getDefaultConstant() + "\"");
					} else {
						// keep as is
						predicate2.term2 = new Term(getDefaultConstant());
					}
				}
			}
		}
		
		dedSet.add(qrDed);
		
		// The suffix step runs over both DEDs at once. If it fails, the trace is printed and the
		// set is still returned.
		try {
			MarsSpecificFix.addSuffixToConstants(dedSet);
		} catch (MarsConstantsSuffixException e) {
			e.printStackTrace();
		}
		
		return dedSet;
	}
	
	
	@Override
	public String getSQLView(Schema schema, String inputDBname, String outputDBName) {
		String sql = "";
		String sourceTabName = this.getTableName();
		String targetTabName = this.getTableName();
		
		if(getSourceMinor()>0) {
			sourceTabName += "_"+getSourceMinor();
			
		}
		if(getTargetMinor()>0) {
			targetTabName += "_"+getTargetMinor();
		}
		sql += "CREATE VIEW " + outputDBName + "." + targetTabName + " AS ";
		
		// A constant is wrapped in single quotes here, and the fallback case yields the string
		// 'null' rather than SQL NULL.
		if(this.getDefaultConstant()!=null) {
			//CREATE VIEW V1.R(t) AS
			//( SELECT t.*,'artist' AS job FROM S.R t );
			sql += "( SELECT t.*,'" + this.getDefaultConstant() + "' AS " + this.getColumnName();
		} else if(this.getFunctionName()!=null) {
			sql += "( SELECT t.*," + this.getFunctionName() + "(";
			
			Iterator<String> args = getFunctionArgs().iterator();
			while(args.hasNext()) {
				sql += args.next();
				if(args.hasNext()) {
					sql += ",";
				}
			}
			
			sql += ") AS " + this.getColumnName();
			
		} else {
			// anything else other than function(args) and default
			sql += "( SELECT t.*,'null' AS " + this.getColumnName();
		}
		
		sql += " FROM " + inputDBname + "." + sourceTabName + " t );";

		return sql;
	}

	@Override
	public String getSQLDDL(Schema schema, String outputDBname) {
		String sqlddl = "";
		/*
		ALTER TABLE V2.AlbumLabels
		ADD COLUMN album_copies integer;
		UPDATE V2.AlbumLabels
		SET album_copies = genRandom_D5(id,name);
		 */
		sqlddl += "ALTER TABLE " + outputDBname + "." + this.getTableName();
		sqlddl += " ADD COLUMN " + this.getColumnName() + " " + this.getColumnType() + ";\n";

		if(this.getDefaultConstant()!=null) {
			
			sqlddl += "UPDATE " + outputDBname + "." + this.getTableName() + " SET ";
			sqlddl += this.getColumnName() + " = " + this.getDefaultConstant() + ";\n";
			
		} else if(this.getFunctionName()!=null) {
			
			sqlddl += "UPDATE " + outputDBname + "." + this.getTableName() + " SET ";
			sqlddl += this.getColumnName() + " = " + this.getFunctionName() + "(";
			
			Iterator<String> args = getFunctionArgs().iterator();
			while(args.hasNext()) {
				sqlddl += args.next();
				if(args.hasNext()) {
					sqlddl += ",";
				}
			}
			
			sqlddl += ");\n";
			return sqlddl;
			
		}
		
		return sqlddl;
	}

	@Override
	public boolean isRedundant() {
		
		if(getFunctionName()!=null) {
			return true;
		}
		
		return false;
	}
	
}
