/*
 * Stores the message in its own field rather than passing it upward. getMessage and toString both
 * return that field, and toString leaves out the class name.
 */
package edu.ucla.cs.db.prism.backend.schema.exception;

public class IllegalSMOException extends SchemaEvolutionException {
	private static final long serialVersionUID = 1L;
	String message = "";
	
	public IllegalSMOException(String message) {
		this.message = message;
	}
	
	public String toString(){
		return message;
	}
	
	public String getMessage() {
		return message;
	}

}
