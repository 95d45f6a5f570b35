/*
 * Keeps an ordered list of schema versions, either replayed from a start schema by applying each
 * operator of a sequence history or filled directly through addSchema or setSchemas. Versions are
 * found by linear scan on the (versionID, minorVersionID) pair, and two histories are compared
 * only on the pairs they share. When the object is an ICSchemaHistory, getMostRecent, getSchemas
 * and setSchemas work on that subclass's own schemas field of ICSchema elements instead of the one
 * declared here.
 */
package edu.ucla.cs.db.prism.backend.schema;

import edu.ucla.cs.db.prism.backend.exception.SchemaErrorException;
import edu.ucla.cs.db.prism.backend.schema.exception.IllegalSMOException;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.ICSchema;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.ICSchemaHistory;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.exceptions.ExpressionParsignErrorException;
import edu.ucla.cs.db.prism.backend.smo.util.SMOSequenceHistory;
import edu.ucla.cs.db.prism.backend.smo.util.SMOSequenceInterface;

import java.util.Collections;
import java.util.Vector;

public class SchemaHistory
{

	static final long serialVersionUID = 0;
	/**
	 * Kept in insertion order unless reOrder sorts it; getMostRecent relies on that order.
	 */
	public Vector<Schema> schemas = new Vector<Schema>();

	public SchemaHistory()
	{};

	public SchemaHistory(Schema schema, SMOSequenceHistory smoSequeneceHistory)
	{
		this(schema, smoSequeneceHistory, null);
	}

	/**
	 * Appends one schema per operator while walking the history from versionID to versionID + 1.
	 * It exits on a null lookup or on a failed operator, so every applied sequence must move
	 * versionID forward or this loops forever.
	 */
	public SchemaHistory(Schema schema, SMOSequenceHistory smoSequeneceHistory,
			SchemaHistory majorVersionSchemaHistory)
	{
		// The first entry is a copy, and the loop below clones before each operator, so the
		// caller's schema object itself is never passed to applyOperator.
		schemas.add(new Schema(schema));
		SMOSequenceInterface smoSequenceFW;
		Schema maxVersionSchema = schema;
		int prevVersionID = -1;

		while (true)
		{
			// Lookup is by major versionID only; each pass consumes the sequence from the current
			// major to the next, and the last schema of that pass supplies the versionID for the
			// following lookup.
			smoSequenceFW = smoSequeneceHistory.get(
					maxVersionSchema.versionID, maxVersionSchema.versionID + 1);
			if (smoSequenceFW == null) return;
			for (int i = 0; i < smoSequenceFW.size(); i++)
			{
				// Cloning before each operator keeps every appended entry a separate object, so
				// later operators don't act on entries already in the list.
				maxVersionSchema = maxVersionSchema.clone();
				try
				{
					// Failures are printed and end the history before the schema is appended.
					maxVersionSchema.applyOperator(smoSequenceFW.get(i));
				}
				catch (IllegalSMOException e)
				{
					e.printStackTrace();
					return;
				}
				catch (ExpressionParsignErrorException e)
				{
					e.printStackTrace();
					return;
				}
				catch (SchemaErrorException e)
				{
					e.printStackTrace();
					return;
				}
				schemas.add(maxVersionSchema);
			}
			// compare the computed schema with the reference schema of the
			// same version, if a reference history is given
			if (majorVersionSchemaHistory != null) checkComputedSchemaUsingReferenceSchema(
					maxVersionSchema, majorVersionSchemaHistory);
		}
	}

	public SchemaHistory(SchemaHistory srcSchemaHistory)
	{
		for (int i = 0; i < srcSchemaHistory.size(); i++)
		{
			addSchema(new Schema(srcSchemaHistory.getSchema(i)));
		}
	}

	public void addSchema(Schema schema)
	{
		schemas.add(schema);
	}

	public Schema getSchema(int i)
	{
		return schemas.get(i);
	}

	/**
	 * Returns the first match, or null when no entry has both ids.
	 */
	public Schema getSchemaByVersion(int version, int minorVersion)
	{
		for (int i = 0; i < this.size(); i++)
		{
			if (schemas.get(i).versionID == version
					&& schemas.get(i).minorVersionID == minorVersion) return schemas
					.get(i);
		}
		return null;
	}

	/**
	 * version[0] is the major id and version[1] the minor id.
	 */
	public Schema getSchemaByVersion(int[] version)
	{
		for (int i = 0; i < this.size(); i++)
		{
			if (schemas.get(i).versionID == version[0]
					&& schemas.get(i).minorVersionID == version[1]) return schemas
					.get(i);
		}
		return null;
	}

	public int size()
	{
		return schemas.size();
	}

	public String toString()
	{
		String str = "";
		for (int i = 0; i < schemas.size(); i++)
		{
			str += schemas.get(i).toString() + "\n";
		}
		return str;
	}

	public String toStringWithMetadata()
	{
		String str = "";

		for (int i = 0; i < schemas.size(); i++)
		{
			str += schemas.get(i).toStringWithMetadata() + "\n";
		}
		return str;
	}

	public String metadata()
	{
		String str = "";

		for (int i = 0; i < schemas.size(); i++)
		{
			str += schemas.get(i).versionID + "."
					+ schemas.get(i).minorVersionID + "\n";
		}
		return str;
	}

	/**
	 * True when schemaHistory2 is null or every version present in both holds equal schemas;
	 * versions missing from schemaHistory2 are skipped, so histories with no version in common
	 * compare as equal.
	 */
	public boolean equalsForCommonSchemaVersions(SchemaHistory schemaHistory2)
	{
		if (schemaHistory2 == null) return true;
		for (int i = 0; i < schemas.size(); i++)
		{
			Schema schema = this.schemas.get(i);
			Schema schema2 = schemaHistory2.getSchemaByVersion(schema.versionID,
					schema.minorVersionID);
			if (schema2 == null)
			{
				continue;
			}
			else
			{
				if (!schema.equals(schema2)) return false;
			}
		}
		return true;
	}

	public boolean outputOldestNonEqualCommonSchemaVersions(
			SchemaHistory schemaHistory2)
	{
		if (schemaHistory2 == null) return false;
		Schema oldestMajorVersion = getOldestMajorVersion();
		int majorVersion = oldestMajorVersion.versionID;
		int minorVersion = 0;
		Schema schema = null;
		// Walks upward from the oldest major, allowing a gap of one minor id before moving to the
		// next major's .0: with 1.0, 1.1, 1.3 and 2.0 it visits 1.0 and 1.1, finds 1.2 missing and
		// takes 1.3, finds 1.4 and 1.5 missing and takes 2.0, then stops when 2.1, 2.2 and 3.0 are
		// all missing.
		while (true)
		{
			schema = getSchemaByVersion(majorVersion, minorVersion);
			if (schema == null)
			{
				schema = getSchemaByVersion(majorVersion, ++minorVersion);
				if (schema == null)
				{
					minorVersion = 0;
					schema = getSchemaByVersion(++majorVersion, minorVersion);
				}
			}
			if (schema == null) break;

			Schema schema2 = schemaHistory2.getSchemaByVersion(majorVersion,
					minorVersion);
			// Versions absent from schemaHistory2 are skipped; the first mismatch prints both
			// schemas and ends the walk.
			if (schema2 != null && !schema.equals(schema2))
			{
				System.out.println(schema);
				System.out.println(schema2);
				return true;
			}
			// move on to the next version
			minorVersion++;
		}
		return false;
	}

	/**
	 * Only minor-0 entries count; the smallest versionID wins, the earlier entry wins a tie, and
	 * null comes back when no entry has minor id 0.
	 */
	public Schema getOldestMajorVersion()
	{
		Schema oldestMajorVersion = null;
		for (int i = 0; i < this.size(); i++)
		{
			Schema schema = this.schemas.get(i);
			if (schema.minorVersionID != 0) continue;

			if (oldestMajorVersion == null)
				oldestMajorVersion = schema;
			else
			{
				if (oldestMajorVersion.versionID > schema.versionID)
				{
					oldestMajorVersion = schema;
				}
			}
		}
		return oldestMajorVersion;
	}

	protected void checkComputedSchemaUsingReferenceSchema(
			Schema computedSchema, SchemaHistory majorVersionSchemaHistory)
	{

		Schema referenceSchema = majorVersionSchemaHistory.getSchemaByVersion(
				computedSchema.versionID, computedSchema.minorVersionID);
		if (referenceSchema == null) return;// return early if the reference
											// schema version that we are trying
											// to check against doesnt exist
		if (!referenceSchema.equals(computedSchema))
		{
			System.err
					.println("Error in SMO: can't match the computed schema version with reference schema version");
			// diffs[0] is printed under the reference label and diffs[1] under the computed one; a
			// mismatch is only reported, never thrown.
			Schema[] diffs = referenceSchema.getDiffs(computedSchema);
			System.err.println("Reference Schema: v"
					+ referenceSchema.versionID + "."
					+ referenceSchema.minorVersionID + "\n" + diffs[0]);
			System.err.println("Computed Schema: v" + computedSchema.versionID
					+ "." + computedSchema.minorVersionID + "\n" + diffs[1]);

		}
	}

	public boolean hasVersion(int versionID, int minorVersionID)
	{
		if (this.schemas.size() == 0) return false;
		for (int i = 0; i < this.schemas.size(); i++)
		{
			Schema schema = schemas.get(i);
			if (schema.versionID == versionID
					&& schema.minorVersionID == minorVersionID) return true;
		}
		
		return false;
	}
	
	/**
	 * Returns the last entry added, which is the newest version only when entries were appended in
	 * version order or reOrder ran; an empty list throws NoSuchElementException.
	 */
	public Schema getMostRecent(){
		if (this instanceof ICSchemaHistory){
			return ((ICSchemaHistory)this).schemas.lastElement();
		}
		return schemas.lastElement();
	}
	
	/**
	 * sorts {@link SchemaHistory#schemas} with comparator
	 * of class {@link Schema}.
	 */
	public void reOrder(){
		// Sorting the subList view reorders the vector in place using Schema's natural ordering.
		Collections.sort(schemas.subList(0, schemas.size()));
	}
 
	/**
	 * For an ICSchemaHistory the result is a new vector of the subclass's entries, so adding to it
	 * changes nothing; otherwise it is the live list itself.
	 */
	public Vector<Schema> getSchemas(){
		Vector<Schema> ret = new Vector<Schema> ();
		if (this instanceof ICSchemaHistory){
			for (ICSchema s : ((ICSchemaHistory)this).schemas)
				ret.add(s);
			return ret;
				
		}
		return this.schemas;
	}
	
	/**
	 * In the ICSchemaHistory case one non-ICSchema element rejects the whole input and leaves the
	 * list as it was; otherwise the given vector itself becomes the list, with no copy.
	 */
	public boolean setSchemas(Vector<Schema> in){
		Vector<ICSchema> vet = new Vector<ICSchema> ();
		if (this instanceof ICSchemaHistory){
			for (Schema s : in){
				if (!(s instanceof ICSchema)){
					return false;
				}
				vet.add((ICSchema)s);
			}
			((ICSchemaHistory)this).schemas = vet;
			return true;
		}
		this.schemas = in;
		return true;
	}
}
