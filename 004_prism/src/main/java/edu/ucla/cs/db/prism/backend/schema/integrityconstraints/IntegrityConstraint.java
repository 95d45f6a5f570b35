package edu.ucla.cs.db.prism.backend.schema.integrityconstraints;

import java.io.Serializable;

/**
 * A named integrity constraint of a table: primary key, foreign key or value constraint.
 */
public abstract class IntegrityConstraint implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public abstract IntegrityConstraint clone();

	/**
	 * This overloads Object.equals rather than overriding it. Hash-based collections and
	 * equals(Object) callers never reach it.
	 */
	public abstract boolean equals(IntegrityConstraint ic);
}
