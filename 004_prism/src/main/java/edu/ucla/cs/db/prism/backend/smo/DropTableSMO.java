/*
 * Represents dropping a whole table as a schema modification operator. It contributes no mapping
 * constraints or view of its own. getAllDEDs and getIdentitySQLViews exclude the table and map
 * every other table by identity. getSQLDDL emits a DROP TABLE. getCandidateInverses offers two
 * sequences back from the target version to the source version: a CREATE TABLE carrying the
 * table's recorded columns and types, and a NOP.
 */
package edu.ucla.cs.db.prism.backend.smo;

import edu.ucla.cs.db.prism.backend.ded.DEDSet;
import edu.ucla.cs.db.prism.backend.schema.Schema;
import edu.ucla.cs.db.prism.backend.schema.Table;
import edu.ucla.cs.db.prism.backend.smo.util.SMOFactory;
import edu.ucla.cs.db.prism.backend.smo.util.SMOSequence;
import edu.ucla.cs.db.prism.backend.smo.util.SMOTypeUnknownException;

import java.util.Vector;

public class DropTableSMO extends SMOImpl {
	private static final long serialVersionUID = 1L;

	public DropTableSMO() {
		super("DROP TABLE");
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
		
		text += getTableName();
		
		text += "\n";		
		return text;
	}
	
	@Override
 public Vector<String> getModifiedInputSchemaParts() {
		Vector<String> schemaParts = new Vector<String>();
		// The whole table is the modified part, so no column is named.
		schemaParts.add(getTableName());
		return schemaParts;
	}

	@Override
 public Vector<String> getModifiedExistingTables(Schema queryFootprintTargetSchema) {
		Vector<String> modifiedExistingTables = new Vector<String>();		
		modifiedExistingTables.add(getTableName());
		return modifiedExistingTables;
	}


 /**
  * The CREATE TABLE inverse copies its column names and types from inputSchema, which must still
  * hold the table. If the table is not found, only the table name is set on it.
  */
 public Vector<SMOSequence> getCandidateInverses(Schema inputSchema){
		Vector<SMOSequence> candidates = new Vector<SMOSequence>();
		
		//inverse sequence (i.e., CREATE TABLE with same columns)
		SMOSequence sequence = new SMOSequence();
		SMOImpl inverseSMO = null;
		try {
			inverseSMO = SMOFactory.createSMO("CREATE TABLE");
		} catch (SMOTypeUnknownException e1) {
			e1.printStackTrace();
		}
			
		inverseSMO.setTableName(getTableName());
		
		Table table = inputSchema.getTable(getTableName());
		System.out.println("INVERTING DROP of -"+getTableName()+"- ");
		if(table!=null){
			inverseSMO.setColumnNameList(table.getColumns());
			inverseSMO.setColumnTypeList(table.getColTypes());
		}
		
		// The sequence and the operator inside it both run target to source, with major and minor
		// swapped back.
		sequence.sourceVersion = getTargetMajor();
		sequence.targetVersion = getSourceMajor();
		
		inverseSMO.setSourceMajor(getTargetMajor());
		inverseSMO.setSourceMinor(getTargetMinor());		
		inverseSMO.setTargetMajor(getSourceMajor());
		inverseSMO.setTargetMinor(getSourceMinor());
		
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
		Vector<String> excludeList = new Vector<String>();
		// Excluded so getIdentityDEDs maps only the tables that survive.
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
	 * Returns an empty DEDSet tagged with the version pair. The dropped table has no target
	 * relation to constrain.
	 */
	public DEDSet getDEDs(Schema inputSchema) {
		DEDSet ds = new DEDSet(getSourceMajor(), getSourceMinor(), getTargetMajor(), getTargetMinor());
        return ds;
	}
		
	@Override
 public String getSQLView(Schema schema, String inputDBname, String outputDBName) {
		String sql = "";
				
		// No view is built for the dropped table; its remaining tables come from
		// getIdentitySQLViews.
		return sql;
	}

	
	@Override
 public String getSQLDDL(Schema schema,String outputDBname) {
		String sqlddl = "";		
		
		// Produces e.g. "DROP TABLE db2.emp;" followed by a newline.
		sqlddl += "DROP TABLE "+outputDBname+"."+this.getTableName()+ ";\n";		
		return sqlddl;
	}
	
	
}
