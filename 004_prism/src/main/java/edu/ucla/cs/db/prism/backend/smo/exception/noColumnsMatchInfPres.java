/*
 * Declared by SMOImpl.isInfPreserving(Schema); an IllegalSMOException subtype, so
 * IllegalSMOException handlers catch it as well.
 */
package edu.ucla.cs.db.prism.backend.smo.exception;
import edu.ucla.cs.db.prism.backend.schema.exception.IllegalSMOException;

public class noColumnsMatchInfPres extends IllegalSMOException {
	private static final long serialVersionUID = 1L;

	public noColumnsMatchInfPres() {
		super("");
	}

	public noColumnsMatchInfPres(String message) {
		super(message);
	}
}
