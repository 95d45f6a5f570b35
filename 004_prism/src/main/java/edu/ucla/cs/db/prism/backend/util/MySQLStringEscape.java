/*
 * Escapes a string for comma-separated, newline-terminated text by putting a backslash before each
 * backslash, comma and newline. Three passes run in turn, and each scans for one character.
 */
package edu.ucla.cs.db.prism.backend.util;

public class MySQLStringEscape {

	final static String fieldTerminator = ",";
	final static String lineTerminator = "\n";
	final static String escapeCharacter = "\\";
	static String escape(String input) {
		
		String result = "";
		while(true) {

			// Backslashes are escaped first so the backslashes added by the later passes are not
			// doubled; for example a,b\c becomes a,b\\c and then a\,b\\c. Input must not be null.
			int index = input.indexOf(escapeCharacter);
			if ( index == -1) {
				result = result + input;
				input = result;
				break;
			}
			else if ( index == 0 ) {
				result = result + escapeCharacter + input.substring(index, index+1);
				input = input.substring(index+1);
			}
			else {
				result = result + input.substring(0, index);
				result = result + escapeCharacter + input.substring(index, index+1);
				input = input.substring(index+1);
			}
		}
		
		// Restarts the accumulator; input now holds the first pass's output.
		result = "";
		while(true) {
			
			int index = input.indexOf(fieldTerminator);
			if ( index == -1) {
				result = result + input;
				input = result;
				break;
			}
			else if ( index == 0 ) {
				result = result + escapeCharacter + input.substring(index, index+1);
				input = input.substring(index+1);
			}
			else {
				result = result + input.substring(0, index);
				result = result + escapeCharacter + input.substring(index, index+1);
				input = input.substring(index+1);
			}
		}
		
		result = "";
		while(true) {
			
			int index = input.indexOf(lineTerminator);
			if ( index == -1) {
				result = result + input;
				break;
			}
			else if ( index == 0 ) {
				result = result + escapeCharacter + input.substring(index, index+1);
				input = input.substring(index+1);
			}
			else {
				result = result + input.substring(0, index);
				result = result + escapeCharacter + input.substring(index, index+1);
				input = input.substring(index+1);
			}
		}
		
		return result;
		
	}
	
}
