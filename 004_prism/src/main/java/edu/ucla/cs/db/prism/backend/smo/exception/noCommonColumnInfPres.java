/*
 * Also declared by SMOImpl.isInfPreserving(Schema); being an IllegalSMOException subtype,
 * IllegalSMOException handlers catch it.
 */
package edu.ucla.cs.db.prism.backend.smo.exception;
import edu.ucla.cs.db.prism.backend.schema.exception.IllegalSMOException;

public class noCommonColumnInfPres extends IllegalSMOException {
	private static final long serialVersionUID = 1L;

	public noCommonColumnInfPres() {
		super("");
	}

	public noCommonColumnInfPres(String message) {
		super(message);
	}
}
