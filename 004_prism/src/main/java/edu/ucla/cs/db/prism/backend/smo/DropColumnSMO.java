/*
 * Represents dropping one column from one table as a schema modification operator. getDEDs pairs
 * each surviving column of the source-version table with its counterpart in the target version,
 * both forward and back. getSQLView builds a view with the same column list, and getSQLDDL emits
 * the matching ALTER TABLE. getAllDEDs and getIdentitySQLViews leave this table to getDEDs and
 * getSQLView and cover the schema's other tables by identity. getCandidateInverses offers two ways
 * back from target to source: an ADD COLUMN that restores the column with its recorded type, and a
 * NOP.
 */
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

public class DropColumnSMO extends SMOImpl {
	public DropColumnSMO() {
		super("DROP COLUMN");
		setHasPerfectInverse(false);
	}

	@Override
 public boolean isInfPreserving() {
		return false;
	}

	@Override
 public boolean isInfPreserving(Schema curSchema) {
		return false;
	}

	@Override
	public String toString() {
		String text = getOperatorType() + " ";
		
		// Renders e.g. "DROP COLUMN salary FROM emp" followed by a newline.
		text += getColumnName() + " FROM " + getTableName();
		
		text += "\n";		
		return text;
	}
	
	boolean hasPerfectInverse = false;
	
	@Override
 public Vector<String> getModifiedInputSchemaParts() {
		Vector<String> schemaParts = new Vector<String>();
		// The single modified part is qualified as table.column, e.g. "emp.salary".
		schemaParts.add(getTableName() + "." + getColumnName());
		return schemaParts;
	}

	@Override
 public Vector<String> getModifiedExistingTables(Schema queryFootprintTargetSchema) {
		Vector<String> modifiedExistingTables = new Vector<String>();		
		modifiedExistingTables.add(getTableName());
		return modifiedExistingTables;
	}


 /**
  * Both sequences run from the target version back to the source version, so every major/minor
  * pair is swapped. The column type is read from inputSchema, which must still contain the table
  * and the dropped column.
  */
 public Vector<SMOSequence> getCandidateInverses(Schema inputSchema){
		Vector<SMOSequence> candidates = new Vector<SMOSequence>();
		
		//inverse sequence (i.e., ADD COLUMN) 
		SMOSequence sequence = new SMOSequence();
		SMOImpl inverseSMO = null;
		try {
			inverseSMO = SMOFactory.createSMO("ADD COLUMN");
		} catch (SMOTypeUnknownException e1) {
			e1.printStackTrace();
		}
			
		inverseSMO.setTableName(getTableName());
		inverseSMO.setColumnName(getColumnName());
		
		String columnType = inputSchema.getTable(getTableName()).getColType(getColumnName());
		inverseSMO.setColumnType(columnType);
		
		sequence.sourceVersion = getTargetMajor();
		sequence.targetVersion = getSourceMajor();
		
		inverseSMO.setSourceMajor(getTargetMajor());
		inverseSMO.setSourceMinor(getTargetMinor());		
		inverseSMO.setTargetMajor(getSourceMajor());
		inverseSMO.setTargetMinor(getSourceMinor());
		
		// The inverse is flagged incomplete.
		inverseSMO.setComplete(false);
		
		sequence.add(inverseSMO);		
		candidates.add(sequence);
		
		//NOP sequence
		SMOSequence nopSequence = new SMOSequence();
		SMOImpl nopSMO = null;
		
		try {
			nopSMO = SMOFactory.createSMO("NOP");
		} catch (SMOTypeUnknownException e) {
			e.printStackTrace();
		}
		nopSequence.sourceVersion = getTargetMajor();
		nopSequence.targetVersion = getSourceMajor();
		
		nopSMO.setSourceMajor(getTargetMajor());
		nopSMO.setSourceMinor(getTargetMinor());		
		nopSMO.setTargetMajor(getSourceMajor());
		nopSMO.setTargetMinor(getSourceMinor());
		
		nopSequence.add(nopSMO);		
		candidates.add(nopSequence);
		
		return candidates;
	}		

	@Override
 public DEDSet getAllDEDs(Schema inputSchema)	{
		// The dropped-from table goes on the exclude list so getIdentityDEDs skips it. getDEDs
		// receives a clone because it applies this operator to the schema it is given.
		Vector<String> excludeList = new Vector<String>();
		excludeList.add(getTableName());
		
		DEDSet ds = getDEDs(inputSchema.clone());
		ds.addAll(getIdentityDEDs(inputSchema, excludeList));
		
		return ds;
	}

	@Override
 public Vector<String> getIdentitySQLViews(Schema inputSchema, String dbname) {
		Vector<String> excludeList = new Vector<String>();
		excludeList.add(getTableName());
		
		return getIdentitySQLView(inputSchema, dbname, excludeList);		
	}

	/**
	 * Builds a pair of DEDs named from the operator type (via removeSpaces), table and column,
	 * with suffixes "_dm" and "_qr". dm quantifies over source relation R0 and requires some
	 * target relation R1; qr goes the other way. Relation names follow "v" + major + "m" + minor +
	 * "_" + table, e.g. "v3m0_emp".
	 */
	public DEDSet getDEDs(Schema inputSchema) {
		DEDSet ds = new DEDSet(getSourceMajor(), getSourceMinor(), getTargetMajor(), getTargetMinor());
		String dedId=null;
		String dedName = removeSpaces(this.getOperatorType())+ "_" + this.getTableName() + "_"
				+ this.getColumnName();

		Vector<String> sourceTables= new Vector<String>();
		sourceTables.add(this.getTableName());
		Vector<String> targetTables= new Vector<String>();
		targetTables.add(this.getTableName());
		
		DED qrDED = new DED(dedId, dedName + "_qr", false, targetTables, 
				sourceTables, null);
		DED dmDED = new DED(dedId, dedName + "_dm", true, sourceTables, 
				targetTables, null);

		//creates the forward mapping DED:
		Quantifier dmQuantifier = new Quantifier(
				"all", "R0","v" + getSourceMajor() + "m"
						+ getSourceMinor() + "_" + getTableName());
		dmDED.globalQuantifiers.quantifiers.add(dmQuantifier);
		QuantifiedDisjunctive dmThenClause = new QuantifiedDisjunctive();
		dmDED.thenClauses.add(dmThenClause);

		dmQuantifier = new Quantifier("some",
				"R1",	"v" + getTargetMajor() + "m"
						+ getTargetMinor() + "_" + getTableName());
		dmThenClause.quantifiers.add(dmQuantifier);

		Conjunctive dmConjunctive = new Conjunctive();
		dmThenClause.disjunctive.add(dmConjunctive);
		dmConjunctive.predicates = new Vector<Predicate>();
		
		//creates the reverse mapping DED:
		Quantifier qrQuantifier = new Quantifier(
				"all",
				"R0",
				"v" + getTargetMajor() + "m"
						+ getTargetMinor() + "_" + getTableName());
		qrDED.globalQuantifiers.quantifiers.add(qrQuantifier);
		QuantifiedDisjunctive qrThenClause = new QuantifiedDisjunctive();
		qrDED.thenClauses.add(qrThenClause);

		qrQuantifier = new Quantifier("some",
				"R1",
				"v" + getSourceMajor() + "m"
						+ getSourceMinor() + "_" + getTableName());
		qrThenClause.quantifiers.add(qrQuantifier);

		Conjunctive qrConjunctive = new Conjunctive();
		qrThenClause.disjunctive.add(qrConjunctive);
		qrConjunctive.predicates = new Vector<Predicate>();

		
		// Read before applySMO; the loop below expects this column list to still hold the dropped
		// column, which it skips.
		Table inTable = inputSchema.getTable(this.getTableName());
		
		try {
			// Mutates inputSchema, which is why getAllDEDs passes a clone.
			inputSchema.applySMO(this);
		} catch (IllegalSMOException e) {
			e.printStackTrace();
		}

		Table outputTable = inputSchema.getTable(this.getTableName());
		
		Iterator<String> inColumns = inTable.getColumns().iterator();
		Iterator<String> outColumns = outputTable.getColumns().iterator();

		// Pairing is positional: outColumns advances only on surviving columns. For input (a, b,
		// c) dropping b with output (a, c), a pairs with a and c with c, giving dm predicates R0.a
		// = R1.a and R0.c = R1.c. The qr side uses R1 for the input column and R0 for the output
		// column, because its R0 ranges over the target table.
		while(inColumns.hasNext()){
			String inColumn = inColumns.next();
			
			//the dropped column has no counterpart in the output table
			if(!inColumn.equalsIgnoreCase(this.getColumnName())){				
				String outCol = outColumns.next();
			
				Predicate dmPredicate = new Predicate();
				dmConjunctive.predicates.add(dmPredicate);
				dmPredicate.term1 = new Term("R0", inColumn);
				dmPredicate.term2 = new Term("R1", outCol);
				dmPredicate.op = "=";
			
				Predicate qrPredicate = new Predicate();
				qrConjunctive.predicates.add(qrPredicate);
				qrPredicate.term1 = new Term("R1", inColumn);		
				qrPredicate.term2 = new Term("R0", outCol);
				qrPredicate.op = "=";
			}
		}
		
		ds.add(dmDED);
		ds.add(qrDED);		
		return ds;
	}
	
	@Override
 public String getSQLView(Schema schema, String inputDBname, String outputDBName) {
		String sql = "";

		String collist = "";
		//tab_name is tabName_minor unless minor=0
		String sourceTabName1 = getTableName();
		String targetTabName1 = getTableName();
		
		// A minor version of 0 leaves the name bare; minor 2 gives "emp_2".
		if (getSourceMinor() > 0)
			sourceTabName1 += "_" + getSourceMinor();
		if (getTargetMinor() > 0)
			targetTabName1 += "_" + getTargetMinor();
		
		
		
		sql += "CREATE VIEW " + outputDBName + "."
				+ targetTabName1 + "(";

		// Finds the table's columns by a case-insensitive name match in the given schema.
		Iterator<Table> tableIt = schema.getTables().iterator();
		Iterator<String> cols=null;
		while (tableIt.hasNext()) {
			Table table = tableIt.next();
			if (table.getTableName().equalsIgnoreCase(getTableName())) {
				cols = table.getColumns().iterator();
				break;
			}
		}
		
		
		// Commas follow each kept column that has a successor. If the dropped column is last, the
		// comma left after the previous kept column is cut off. For (a, b, c) dropping c: "a,"
		// then "a,b," then the trim gives "a,b". Dropping b gives "a,c".
		while(cols.hasNext()){
			String colName = cols.next();
			if(colName==null)
				System.out.println("NULL COLUMN: "+toMetadataString());
			if(!colName.equalsIgnoreCase(this.getColumnName())){
				collist += colName;
				if(cols.hasNext())
					collist += ",";
			}
			else{
				//remove trailing ","
				if(!cols.hasNext())
					collist=collist.substring(0,collist.length()-1);
			}
		}
				
		
		sql += collist + ") AS ";
		// The same column list names the view's columns and the SELECT list, so only surviving
		// columns are copied from the source-version table.
		sql += "( SELECT " + collist + " FROM " + inputDBname + "." + sourceTabName1 + " );\n";
		
		return sql;
	}

	
	@Override
 public String getSQLDDL(Schema schema,String outputDBname) {
		String sqlddl = "";		
		sqlddl += "ALTER TABLE "+outputDBname+"."+this.getTableName() + " DROP COLUMN " + this.getColumnName()+ ";\n";		
		return sqlddl;
	}
	
	
}
