/*
 * NotImplementedException subtype that only forwards its message; the type alone marks the
 * unsupported case.
 */
package edu.ucla.cs.db.prism.backend.schema.integrityconstraints;

import edu.ucla.cs.db.prism.exception.NotImplementedException;

public class ComplexValueCosntraintNotImplementedException extends NotImplementedException {
	public ComplexValueCosntraintNotImplementedException(String message) {
		super(message);
	}
}
