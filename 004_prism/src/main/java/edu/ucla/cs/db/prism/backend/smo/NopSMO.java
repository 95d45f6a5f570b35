/*
 * Represents a schema step that changes nothing: it lists no modified tables, and its DED set,
 * view SQL and DDL are all empty. Its one candidate inverse is another NOP with source and target
 * versions swapped, so the full mapping comes from identity DEDs and views over every table.
 */
package edu.ucla.cs.db.prism.backend.smo;

import edu.ucla.cs.db.prism.backend.ded.DEDSet;
import edu.ucla.cs.db.prism.backend.schema.Schema;
import edu.ucla.cs.db.prism.backend.smo.util.SMOFactory;
import edu.ucla.cs.db.prism.backend.smo.util.SMOSequence;
import edu.ucla.cs.db.prism.backend.smo.util.SMOTypeUnknownException;

import java.util.Vector;

public class NopSMO extends SMOImpl 
{
	public NopSMO()
	{
		super("NOP");
		
		// This SMO has a perfect inverse
		this.setHasPerfectInverse(true);
	}
	
	public String toString()
	{
		String text = this.getOperatorType()+" ";
		text += "\n";
		return text;
	}
	
	public Vector<String> getModifiedInputSchemaParts()
	{
		Vector<String> schemaParts = new Vector<String>();
		
		return schemaParts;
	}
	
	public Vector<String> getModifiedExistingTables(Schema queryFootprintTargetSchema)
	{
		Vector<String> modifiedExistingTables = new Vector<String>();
		
		return modifiedExistingTables;
	}

	/**
	 * Returns one sequence holding one NOP that runs from this step's target version back to its
	 * source version.
	 */
	public Vector<SMOSequence> getCandidateInverses(Schema inputSchema)
	{
		Vector<SMOSequence> v = new Vector<SMOSequence> ();
		// A vector of SMOs conducting the inverse
		SMOSequence s = new SMOSequence ();
		SMOImpl newSMO = null;
		// -- Create the SMO
		try {
			newSMO = SMOFactory.createSMO("NOP");
		} catch (SMOTypeUnknownException e) {
			e.printStackTrace();
		}
		
		s.add(newSMO);
		
		s.sourceVersion = this.getTargetMajor();
		s.targetVersion = this.getSourceMajor();
		newSMO.setSourceMajor(this.getTargetMajor());
		newSMO.setSourceMinor(this.getTargetMinor());
		newSMO.setTargetMajor(this.getSourceMajor());
		newSMO.setTargetMinor(this.getSourceMinor());
		
		v.add(s);
		
		return v;
	}
	
	/**
	 * The exclusion list is empty, so identity DEDs are made for every table, and since getDEDs
	 * adds none, they are the whole mapping.
	 */
	public DEDSet getAllDEDs(Schema inputSchema)
	{
		Vector<String> excludeList = new Vector<String>();
		
		DEDSet ds =this.getDEDs(inputSchema.clone());
		ds.addAll(this.getIdentityDEDs(inputSchema, excludeList));
		
		return ds;
	}
	
	/**
	 * No table is excluded, so an identity view is produced for each table in the schema.
	 */
	public Vector<String> getIdentitySQLViews(Schema inputSchema, String dbname)
	{
		Vector<String>excludeList = new Vector<String>();
		
		return this.getIdentitySQLView(inputSchema, dbname, excludeList);
	}
	
	/**
	 * The set carries only the four version numbers and holds no DEDs.
	 */
	public DEDSet getDEDs(Schema inputSchema)
	{
		DEDSet ds = new DEDSet(this.getSourceMajor(), 
				this.getSourceMinor(), this.getTargetMajor(), 
				this.getTargetMinor());
		
		return ds;
	}
	
	public String getSQLView(Schema schema, String inputDBname, String outputDBName)
	{
		String sql = "";
		
		return sql;
	}

	/**
	 * Nothing in storage changes, so the DDL is an empty string, as is the view SQL.
	 */
	public String getSQLDDL(Schema schema, String outputDBname) 
	{
		String sqlddl = "";
		
		return sqlddl;
	}
}
