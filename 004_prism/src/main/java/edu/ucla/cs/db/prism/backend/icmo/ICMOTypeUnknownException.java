/*
 * Checked exception built from a String, with no other members.
 */
package edu.ucla.cs.db.prism.backend.icmo;

public class ICMOTypeUnknownException extends Exception {

	public ICMOTypeUnknownException(String string) {
	}
	
}
