/*
 * One of the exceptions SMOImpl.isInfPreserving(Schema) declares; as an IllegalSMOException
 * subtype it reaches those handlers too.
 */
package edu.ucla.cs.db.prism.backend.smo.exception;
import edu.ucla.cs.db.prism.backend.schema.exception.IllegalSMOException;

public class NoTableInSchemaException extends IllegalSMOException {
	private static final long serialVersionUID = 1L;

	public NoTableInSchemaException() {
		super("");
	}

	public NoTableInSchemaException(String message) {
		super(message);
	}
}
