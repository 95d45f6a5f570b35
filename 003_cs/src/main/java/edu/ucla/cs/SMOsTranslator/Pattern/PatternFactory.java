/*
 * Maps each PatternType value to a new Pattern built from the given schema, so every call returns
 * a fresh instance. A null type makes the switch throw NullPointerException before the default
 * branch is reached, and no listed constant reaches that default.
 */
package edu.ucla.cs.SMOsTranslator.Pattern;

import edu.ucla.cs.db.prism.backend.schema.Schema;

public class PatternFactory {
	public enum PatternType {
		JOIN1, JOIN2, MERGE, DECOMPOSE, PARTITION1
	}
	
	public static Pattern createPattern(PatternType patternType, Schema schema) {
		switch (patternType) {
		case JOIN1: 
			return new JoinPattern(schema); 
		case JOIN2: 
			return new JoinPattern2(schema); 
		case MERGE: 
			return new MergePattern(schema); 
		case DECOMPOSE: 
			return new DecomposePattern(schema); 
		case PARTITION1: 
			return new PartitionPattern1(schema); 
		default: 
			throw new IllegalArgumentException("The Pattern you are trying to create doesn not exist"); 
		}
	}
}
