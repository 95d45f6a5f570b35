/*
 * Holds a package-private vector of RelationDeclaration objects; the constructor does nothing.
 */
package edu.ucla.cs.db.prism.backend.temporalOptimize;

import edu.ucla.cs.db.prism.backend.SQL.RelationDeclaration;

import java.util.Vector;

public class RelationDeclarationSet {
	Vector<RelationDeclaration> rdSet;
	
	public RelationDeclarationSet() {
		
	}

}
