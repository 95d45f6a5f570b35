/*
 * Holds an ordered list of schema operators (MOImpl, which includes SMOImpl) running from a source
 * to a target major version, and replays them over an ICSchema. The replay methods first find the
 * operator whose source major and minor version match the given schema. They then apply operators
 * one by one to a clone, recording either schema snapshots or the DED sets each operator yields.
 * Inverse sequences are built operator by operator against the schema state just before each one.
 * Failures from applying an operator are printed and the walk goes on with the next one.
 */
package edu.ucla.cs.db.prism.backend.icmo;

import edu.ucla.cs.db.prism.backend.ded.DEDSet;
import edu.ucla.cs.db.prism.backend.ded.DEDSetHistory;
import edu.ucla.cs.db.prism.backend.exception.SchemaErrorException;
import edu.ucla.cs.db.prism.backend.icmo.exceptions.AddForeignKeyException;
import edu.ucla.cs.db.prism.backend.icmo.exceptions.AddPrimaryKeyException;
import edu.ucla.cs.db.prism.backend.schema.exception.IllegalSMOException;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.ICSchema;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.ICSchemaHistory;
import edu.ucla.cs.db.prism.backend.smo.SMOImpl;
import edu.ucla.cs.db.prism.backend.smo.util.SMOSequence;

import java.util.Vector;

public class ICMOSMOSequence extends SMOSequence{


	
	
	/**
	 * Operators in application order; setMos replaces this list by reference and getMos hands out
	 * the live list, so callers' edits change this sequence.
	 */
	private Vector<MOImpl> mos = new Vector<MOImpl>();
	

	
	

	/**
	 * Copies operator references, not the operators, from another sequence: its mos list when it
	 * is an ICMOSMOSequence, its smos list otherwise, plus both versions.
	 */
	public ICMOSMOSequence(SMOSequence in)
	{
		if (in instanceof ICMOSMOSequence)
		{
			for (MOImpl temp : ((ICMOSMOSequence)in).getMos())
				this.getMos().add(temp);
		}
		else
		{
			for (SMOImpl temp : in.smos)
				this.getMos().add(temp);
		}

				
		this.sourceVersion = in.sourceVersion; 
		this.targetVersion = in.targetVersion;
		
	}
	
	/**
	 * Returns operators i (inclusive) to j (exclusive) in a fresh Vector whose operator objects
	 * are shared; needs i < j, since firstElement throws NoSuchElementException on an empty slice.
	 */
	public ICMOSMOSequence subSequence(int i, int j)
	{
		
		ICMOSMOSequence seq = new ICMOSMOSequence();			
		
		seq.mos  =  new Vector<MOImpl>(mos.subList(i, j));
		
		// Versions come from the first and last operators of the slice.
		seq.sourceVersion = seq.mos.firstElement().getSourceMajor();
		seq.targetVersion = seq.mos.lastElement().getTargetMajor();
		return 	seq;
	}
	
	public ICMOSMOSequence()
	{
	
	}
	
	/**
	 * A one-operator sequence whose versions are that operator's source and target majors.
	 */
	public ICMOSMOSequence(MOImpl mo)
	{
		this.getMos().add(mo);
		this.sourceVersion = mo.getSourceMajor();
		this.targetVersion= mo.getTargetMajor();
	}
	
	
	/**
	 * Gives e.g. "v2 - v3" followed by the Vector's bracketed list of operators.
	 */
	public String toString()
	{
		String str= "";

		str += "v" + sourceVersion;
		str += " - v" + targetVersion;
		str +=  getMos().toString();
		
		return str;
	}
	
	// This will return true if the collection changed as a result of the call
	public boolean add(MOImpl smo)
	{

		return mos.add(smo);

	}

	/**
	 * For each operator, asks for its best candidate inverses against the schema as it stands just
	 * before that operator, then applies the operator to advance the clone. The inverse pieces are
	 * appended in the same order as the forward operators, and source and target versions are
	 * swapped; the caller's schema is left as is.
	 */
	public ICMOSMOSequence getICCandidateInverseSequence(ICSchema schema)
	{
		ICSchema inputSchema = schema.clone();
		ICMOSMOSequence inverseSMOSequence = new ICMOSMOSequence();
				
		for (int i = 0; i < getMos().size(); i++)
		{
			ICMOSMOSequence temp = null;
			try {
				temp = new ICMOSMOSequence(getMos().get(i).getBestCandidateInverses(inputSchema));
			} catch (SchemaErrorException e) {
			
				e.printStackTrace();
			} catch (AddPrimaryKeyException e) {
				
				e.printStackTrace();
			} catch (DropForeignKeyException e) {
				
				e.printStackTrace();
			} catch (AddForeignKeyException e) {
				
				e.printStackTrace();
			}
			try {
				// Must follow the inverse lookup, so the next operator sees the schema its
				// predecessors produced.
				inputSchema.applyOperator(getMos().get(i));
			} catch (IllegalSMOException e) {

				e.printStackTrace();
			} catch (SchemaErrorException e) {

				e.printStackTrace();
			}
			
			inverseSMOSequence.getMos().addAll(temp.getMos());
		}		
		
		inverseSMOSequence.sourceVersion = targetVersion;
		inverseSMOSequence.targetVersion = sourceVersion;
		
		return inverseSMOSequence;		
	}
	
	//The schema history is the sequence of schemas obtained by applying
	//the MOs starting at the version of the given schema

	public ICSchemaHistory generateICSchemaHistory(ICSchema ics, boolean isInverse)
	{
		// Snapshots are taken before each operator and the final schema is added after the loop,
		// so k applied operators give k+1 schemas; e.g. operators with sources 1.0, 1.1, 1.2 and a
		// schema at 1.1 start at index 1 and yield three schemas.
		ICSchema temp = ics.clone();

	
		ICSchemaHistory sh = new ICSchemaHistory();
		
		int schmaj = ics.versionID;
		int schmin = ics.minorVersionID;
		
		// Index of the first operator whose source major and minor equal the schema's; stays -1
		// when none matches.
		int startingsmo = -1;
		
		for (int i = 0; i < getMos().size(); i++) 
		{
			if (schmaj == getMos().elementAt(i).getSourceMajor() 
					&& schmin == getMos().elementAt(i).getSourceMinor())
			{	// found the starting position 
				startingsmo = i;
				break;
			}
		}
		

		// The inverse walk runs from the start index back down to 0; with no match the loop is
		// skipped and only the unchanged clone is added.
		if (isInverse)
		{
			for (int i = startingsmo; i >= 0; i--)
			{
				sh.addSchema((ICSchema)temp.clone());
				MOImpl smo = getMos().elementAt(i);
				
				try {
					
					temp.applyOperator(smo);
				} catch (IllegalSMOException e) {

					
					e.printStackTrace();
				} catch (SchemaErrorException e) {

					e.printStackTrace();
				}
			}

			// output schema
			sh.addSchema(temp);
			
			return sh;
			

			
		}
		if (startingsmo >= 0)	
		{
			for (int i = startingsmo; i < getMos().size(); i++)
			{
				sh.addSchema((ICSchema)temp.clone());
				MOImpl smo = getMos().elementAt(i);
				
				try {
					
					temp.applyOperator(smo);
				} catch (IllegalSMOException e) {

					
					e.printStackTrace();
				} catch (SchemaErrorException e) {

					e.printStackTrace();
				}
			}

			// output schema
			sh.addSchema(temp);
			
			return sh;
			
		}
		else
		{	// no MO starts at the version of the given schema
			// A clone is added here, whereas generateSchemaHistory adds its working copy itself.
			sh.addSchema((ICSchema)temp.clone());
		
			return sh;
		}
	}
	
	/**
	 * Collects one DEDSet per visited operator, each computed on the schema before that operator
	 * is applied, then advances the schema; start index and direction follow
	 * generateICSchemaHistory.
	 */
	public DEDSetHistory getAllDED(ICSchema schema, boolean isInverse)
	{
		ICSchema curSchema = schema.clone();

		DEDSetHistory dedSetHistory = new DEDSetHistory();
		
		int schmaj = schema.versionID;
		int schmin = schema.minorVersionID;
		
		int startingsmo = -1;
		
		for (int i = 0; i < getMos().size(); i++) 
		{
			if (schmaj == getMos().elementAt(i).getSourceMajor() 
					&& schmin == getMos().elementAt(i).getSourceMinor())
			{	// found the starting position 
				startingsmo = i;
				break;
			}
		}

		// we assumme for inverse sequence the target version of the schema and the 
		// starting SMO contains the target schema version.
		if (isInverse)
		{
			for (int i = startingsmo; i >= 0; i--)
			{
				MOImpl smo = getMos().elementAt(i);
				// If getAllDEDs throws, ds stays null and that null is still added, keeping one
				// entry per visited operator; if only applyOperator throws, the set already
				// computed is added.
				DEDSet ds = null;
				
				try {
					
					ds = smo.getAllDEDs(curSchema);	
					curSchema.applyOperator(smo);
				} catch (IllegalSMOException e) {

					
					e.printStackTrace();
				} catch (SchemaErrorException e) {

					e.printStackTrace();
				}
				
				dedSetHistory.add(ds);
			}			
			
			return dedSetHistory;			
		}
	
		// With no matching start, startingsmo is -1, the loop does not run and the history is
		// empty.
		for (int i = startingsmo; i >= 0 && i < getMos().size(); i++)	
		{
			MOImpl smo = getMos().elementAt(i);
			DEDSet ds = null;
			
			try {
				ds = smo.getAllDEDs(curSchema); 
				curSchema.applyOperator(smo);
				
			} catch (IllegalSMOException e) {
				e.printStackTrace();
				
			} catch (SchemaErrorException e) {
			
				e.printStackTrace();
			}			
			
			dedSetHistory.add(ds);			
		}
		
		return dedSetHistory;
	}
	
	/**
	 * Same walk as generateICSchemaHistory; only the no-match case differs, adding the working
	 * copy rather than a clone.
	 */
	public  ICSchemaHistory generateSchemaHistory(ICSchema input, boolean isInverse)
	{
		ICSchema temp = input.clone();
		ICSchemaHistory sh = new ICSchemaHistory();
		
		int schmaj = input.versionID;
		int schmin = input.minorVersionID;
		
		int startingsmo = -1;
		
		for (int i = 0; i < getMos().size(); i++) 
		{
			if (schmaj == getMos().elementAt(i).getSourceMajor() 
					&& schmin == getMos().elementAt(i).getSourceMinor())
			{	// found the starting position 
				startingsmo = i;
				break;
			}
		}
		

		if (isInverse)
		{
			for (int i = startingsmo; i >= 0; i--)
			{
				sh.addSchema((ICSchema)temp.clone());
				MOImpl smo = getMos().elementAt(i);
				
				try {
					
					temp.applyOperator(smo);
				} catch (IllegalSMOException e) {

					
					e.printStackTrace();
				} catch (SchemaErrorException e) {

					e.printStackTrace();
				}
			}

			// output schema
			sh.addSchema(temp);
			
			return sh;
			

			
		}
		if (startingsmo >= 0)	
		{
			for (int i = startingsmo; i < getMos().size(); i++)
			{
				sh.addSchema((ICSchema)temp.clone());
				MOImpl smo = getMos().elementAt(i);
				
				try {
					
					temp.applyOperator(smo);
				} catch (IllegalSMOException e) {

					
					e.printStackTrace();
				} catch (SchemaErrorException e) {

					e.printStackTrace();
				}
			}

			// output schema
			sh.addSchema(temp);
			
			return sh;
			
		}
		else
		{	// no MO starts at the version of the given schema
			sh.addSchema(temp);
		
			return sh;
		}
	}
	
	
	/**
	 * Appends and moves the target version to this operator's target major, unlike add(MOImpl),
	 * which leaves versions untouched.
	 */
	public void addMos(MOImpl mo)
	{
		targetVersion = mo.getTargetMajor(); // reseting the target version 
		getMos().add(mo);
	}
	
	/**
	 * Takes the target version from the inserted operator even when it is not placed last.
	 */
	public void add(int index, MOImpl mo)
	{
		targetVersion = mo.getTargetMajor(); // reseting the target version 
		getMos().add(index, mo);
	}
	
	public void setMos(Vector<MOImpl> mos) {
		
		this.mos = mos;
	}

	public Vector<MOImpl> getMos() {
		return mos;
	}

	public MOImpl get(int index)
	{
		return mos.get(index);
	}
	
	// to find origin mo metadata for the shrinked schema history
	@Override
	public MOImpl getSMOBySource(int major, int minor)
	{
		// Returns the first operator whose source major and minor both match, or null when none
		// does.
		MOImpl smo=null;
		for (int i = 0; i < mos.size(); i++) 
		{
			if (mos.get(i).getSourceMajor() == major && mos.get(i).getSourceMinor() == minor)
				return mos.get(i);
		}
		return smo;
	}
	
	public int getSMOIndexBySource(int major, int minor)
	{
	
		// First matching index, or -1 when no operator matches.
		for (int i = 0; i < mos.size(); i++) 
		{
			if (mos.get(i).getSourceMajor() == major && mos.get(i).getSourceMinor() == minor)
				return i;
		}
		return -1;
	}
	
	//after the removal the following MOs shift their
	//source and target minor versions down by one
	@Override
	public MOImpl removeReassignVersions(int index)
	{
		// Shifts the source minor down by one for the operator at index and every later one, and
		// the target minor for all but the last, then removes the one at index, which has also
		// been shifted. E.g. minors 0→1, 1→2, 2→3 with index 1 leave 0→1 and 1→3.
		for (int i = index; i < mos.size(); i++) 
		{
			mos.get(i).setSourceMinor(mos.get(i).getSourceMinor() - 1);
			
			if (i != mos.size()-1) // last one in the sequence
				mos.get(i).setTargetMinor(mos.get(i).getTargetMinor()-1);

		}
		
		return mos.remove(index);
		 
	}
	
	public int getCommonHistoryIndex(ICMOSMOSequence newsmos, boolean isInverse)
	{
		// limit is the shorter length. In inverse mode it counts equal operators from the front,
		// stopping at the first mismatch; otherwise it compares both lists at the same positions
		// from limit-1 down, e.g. lengths 5 and 3 compare positions 2, 1, 0.
		int index= 0, limit =0;
		
		if (getMos().size() < newsmos.getMos().size())
			limit = getMos().size();
		else
			limit  = newsmos.getMos().size();
			
		if (isInverse)
		{		
			for (int i = 0; i < limit; i++) 
			{
				if (getMos().elementAt(i)
						.equals(newsmos.getMos().elementAt(i)))
					index++;
				else
					break;
			}
			return index;
		}

		for (int i = limit - 1; i >= 0; i--) {
			if (getMos().elementAt(i)
					.equals(newsmos.getMos().elementAt(i)))
				index++;
			else
				break;
		}
		return index;		
	}	
}
