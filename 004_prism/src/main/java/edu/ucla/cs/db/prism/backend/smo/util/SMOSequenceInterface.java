package edu.ucla.cs.db.prism.backend.smo.util;

import edu.ucla.cs.db.prism.backend.ded.DEDSetHistory;
import edu.ucla.cs.db.prism.backend.icmo.MOImpl;
import edu.ucla.cs.db.prism.backend.schema.Schema;
import edu.ucla.cs.db.prism.backend.schema.SchemaHistory;
import edu.ucla.cs.db.prism.backend.smo.SMOImpl;
import edu.ucla.cs.db.prism.backend.smo.SMOInterface;

public interface SMOSequenceInterface {
	
	/**
	 * Returns the sequence that undoes this one.
	 */
	public SMOSequenceInterface getInverseSequence();
	
	public int size();
	
	public boolean add(SMOImpl smoToAdd);
	
	public void add(int index, SMOImpl smoToAdd);
	
	public MOImpl get(int index);
	
	public SMOInterface remove(int index);

	@Override
	public String toString();

	/**
	 * Returns true if this sequence contains an element with same source and target major versions. not concerned with minor versions.
	 * @param fromVersion
	 * @param toVersion
	 */
	public boolean hasVersions(int fromVersion, int toVersion);

	public boolean isInverseOf(SMOSequence theOtherSMOSequence);
	
	/**
	 * Returns an int count; the meaning of that count is set by the implementing class.
	 */
	public int compressSMOs();

	public MOImpl removeReassignVersions(int force);

	public SMOSequenceInterface getCandidateInverseSequence(Schema source);

	public DEDSetHistory getAllDED(Schema source, boolean beforeMainTransactions);

	/**
	 * Builds the schema history by applying this sequence starting from schema s.
	 */
	public SchemaHistory generateSchemaHistory(Schema s, boolean inverseCopy);

	/**
	 * Retrieves the SMO based on its source SMO version. If it can not find it, it will return the null object
	 * @param smoSource
	 */
	public MOImpl getSMOBySource(int smoSource,int minor);

	/**
	 * Index counterpart of getSMOBySource, looking up by source major and minor version.
	 */
	public int getSMOIndexBySource(int smoSource, int minor);

	/**
	 * Highest minor version recorded under the given major version.
	 */
	public int getHighestMinor(int major);

	public boolean isComplete();

	public int getCommonHistoryIndex(SMOSequence inverseSequence, boolean b);

}
