/*
 * Defines a separate IllegalSMOException subtype whose one constructor just forwards the given
 * message to the parent.
 */
package edu.ucla.cs.db.prism.backend.schema.integrityconstraints.exceptions;

import edu.ucla.cs.db.prism.backend.schema.exception.IllegalSMOException;

@SuppressWarnings("serial")
public class ColumnsAndTypesMismatch extends IllegalSMOException {
	public ColumnsAndTypesMismatch(String message) {
		super(message);
	}
}
