/*
 * Abstract base for every schema operator. Versions come from MOInterface, and subclasses supply
 * inverse candidates, information-preservation checks, DED extraction, SQL DDL and metadata text.
 * Each instance may carry an assigned inverse sequence. ICMOSMOSequence calls
 * getBestCandidateInverses and getAllDEDs with the schema as it stands just before the operator is
 * applied.
 */
package edu.ucla.cs.db.prism.backend.icmo;

import edu.ucla.cs.db.prism.backend.ded.DEDSet;
import edu.ucla.cs.db.prism.backend.exception.SchemaErrorException;
import edu.ucla.cs.db.prism.backend.icmo.exceptions.AddForeignKeyException;
import edu.ucla.cs.db.prism.backend.icmo.exceptions.AddPrimaryKeyException;
import edu.ucla.cs.db.prism.backend.schema.Schema;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.ComplexValueCosntraintNotImplementedException;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.exceptions.ExpressionParsignErrorException;
import edu.ucla.cs.db.prism.backend.smo.exception.NoTableInSchemaException;
import edu.ucla.cs.db.prism.backend.smo.exception.noColumnsMatchInfPres;
import edu.ucla.cs.db.prism.backend.smo.exception.noCommonColumnInfPres;
import edu.ucla.cs.db.prism.backend.smo.util.SMOSequence;

public abstract class MOImpl implements MOInterface{
	
	
	public abstract boolean isRedundant();
	public abstract SMOSequence getBestCandidateInverses(Schema schema)throws SchemaErrorException, AddPrimaryKeyException, DropForeignKeyException, AddForeignKeyException;
	public abstract boolean isInfPreserving(Schema schema)throws NoTableInSchemaException, noCommonColumnInfPres, noColumnsMatchInfPres;
	public abstract String toMetadataString();
	public abstract void setId(int id); 
	public abstract boolean isComplete(); 
	public abstract String getSQLDDL(Schema schema, String idao);
	/**
	 * Public and null until set; the setter accepts only an ICMOSMOSequence, while the field and
	 * getter use the wider SMOSequence type.
	 */
	public SMOSequence assignedInverse = null;
	public abstract DEDSet getAllDEDs(Schema schema)
													throws ExpressionParsignErrorException, 
													ComplexValueCosntraintNotImplementedException, 
													SchemaErrorException;
	public abstract String getOperatorType();
	public void setAssignedInverse(ICMOSMOSequence ics)
	{
		this.assignedInverse = ics;
	}
	
	
	public SMOSequence getAssignedInverse() {
		return assignedInverse;
	} 	

}
