/*
 * Keeps an ordered list of ICSchema versions, with lookups by position, by major and minor
 * version, and for the oldest entries. The main constructor builds the list forward from one
 * schema. It fetches the operator sequence to each next version, applies its operators one by one,
 * and appends every intermediate schema. The copying constructors and schemaSet fill the list with
 * ICSchema copies of existing entries.
 */
package edu.ucla.cs.db.prism.backend.schema.integrityconstraints;

import edu.ucla.cs.db.prism.backend.exception.SchemaErrorException;
import edu.ucla.cs.db.prism.backend.schema.SchemaHistory;
import edu.ucla.cs.db.prism.backend.schema.exception.IllegalSMOException;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.exceptions.ExpressionParsignErrorException;
import edu.ucla.cs.db.prism.backend.smo.util.SMOSequenceHistory;
import edu.ucla.cs.db.prism.backend.smo.util.SMOSequenceInterface;

import java.util.Collections;
import java.util.List;
import java.util.Vector;

public class ICSchemaHistory extends SchemaHistory {
	public Vector<ICSchema> schemas = new Vector<ICSchema> ();
	
	public ICSchemaHistory() {
		super();
	}
		
	public ICSchemaHistory(ICSchema schema, SMOSequenceHistory smoSequenceHistory) {
		this(schema, smoSequenceHistory, null);
	}
		
	public ICSchemaHistory(ICSchema schema, 
			SMOSequenceHistory smoSequenceHistory, ICSchemaHistory majorVersionSchemaHistory) {
		super();
		schemas.add(new ICSchema(schema));
		ICSchema maxVersionSchema = schema;
		int prevVersionID = -1;
		// Each pass looks up the sequence from the current versionID to versionID+1 and stops when
		// none exists. The loop therefore ends only if the applied operators advance versionID.
		while (true) {
			SMOSequenceInterface smoSequenceFW = smoSequenceHistory.get(maxVersionSchema.versionID, maxVersionSchema.versionID+1);
			if (smoSequenceFW == null) 
				break;
			for (int i = 0; i < smoSequenceFW.size(); i ++) {
				// Each operator is applied to the result of clone(), and that result is appended,
				// so every step leaves its own entry in the list.
				maxVersionSchema = maxVersionSchema.clone();
				// On any of the three failures, the stack trace is printed and construction stops.
				// The history keeps the schemas built up to that point.
				try {
					maxVersionSchema.applyOperator(smoSequenceFW.get(i));
				} catch (IllegalSMOException e) {
					e.printStackTrace();
					return;
				} catch (ExpressionParsignErrorException e) {
					e.printStackTrace();
					return;
				} catch (SchemaErrorException e) {
					e.printStackTrace();
					return;
				}
				schemas.add(maxVersionSchema);
			}
			// When a reference history is given, the schema reached after each full sequence is
			// checked against it.
			if (majorVersionSchemaHistory != null) {
				this.checkComputedSchemaUsingReferenceSchema(maxVersionSchema,
						majorVersionSchemaHistory);
			}
		}
	}

	public ICSchema getSchema(int i) {
		return schemas.get(i);
	}

	public ICSchemaHistory(ICSchemaHistory srcSchemaHistory) {
		for (int i = 0; i < srcSchemaHistory.size(); i ++) {
			this.addSchema(new ICSchema(srcSchemaHistory.getSchema(i)));
		}
	}
	
	public ICSchemaHistory(List<ICSchema> subList) {
		for (int i = 0; i < subList.size(); i ++) {
			this.addSchema(new ICSchema(subList.get(i)));
		}
	}

	public int size() {
		return schemas.size();
	}

	public void reOrder() {
		Collections.sort( schemas.subList(0, schemas.size()) );
	}
	
	public String toStringWithMetadata() {
		String result = "";
		for (int i = 0; i < schemas.size(); i ++) {
			result += schemas.get(i).toStringWithMetadata() + "\n";
		}
		return result;
	}
	
	public String toString() {
		String result = "";
		for (int i = 0; i < schemas.size(); i ++) {
			result += schemas.get(i).toString() + "\n";
		}
		return result;
	}

	public void addSchema(ICSchema schema) {
		schemas.add(schema);
	}

	public ICSchema getMostRecent() {
		// Returns the last entry in list order, which is the newest only if entries were added or
		// sorted that way. Throws NoSuchElementException when the list is empty.
		return schemas.lastElement();
	}

	public ICSchema getSchemaByVersion(int version, int minorVersion) {
		for (int i = 0; i < this.size(); i ++) {
			if (schemas.get(i).versionID == version && schemas.get(i).minorVersionID == minorVersion)
				return schemas.get(i);
		}
		return null;
	}
	
	public ICSchema getSchemaByVersion(int version[]) {
		for (int i = 0; i < this.size(); i ++) {
			if (schemas.get(i).versionID == version[0] && schemas.get(i).minorVersionID == version[1])
				return schemas.get(i);
		}
		return null;
	}
	
	public ICSchema getOldestMajorVersion() {
		ICSchema oldestMajorVersion = null;
		for (int i = 0; i < this.size(); i ++) {
			ICSchema schema = schemas.get(i);
			// Only minor version 0 counts. Ties on versionID keep the earlier entry, and null
			// means no such entry exists.
			if (schema.minorVersionID == 0) {
				if (oldestMajorVersion == null)
					oldestMajorVersion = schema;
				else if (oldestMajorVersion.versionID > schema.versionID) {
					oldestMajorVersion = schema;
				}
			}
		}
		return oldestMajorVersion;
	}

	/**
	 * end is exclusive: schemaSet(1, 3) copies entries 1 and 2 into a new history.
	 */
	public ICSchemaHistory schemaSet(int start, int end) {
		Vector<ICSchema> selected = new Vector<ICSchema> ();	
		for (int i = start; i < end; i ++) {
			selected.add(schemas.get(i));
		}
		return new ICSchemaHistory(selected);
	}

	public ICSchema getOldest() {
		ICSchema oldest = null;
		for (int i = 0; i < this.size(); i ++) {
			ICSchema schema = schemas.get(i);
			if (oldest == null)
				oldest = schema;
			else if (oldest.versionID > schema.versionID || 
					(oldest.versionID == schema.versionID) && oldest.minorVersionID > schema.minorVersionID ) {
				oldest = schema;
			}
		}
		return oldest;
	}
}
