/*
 * Parses one operator statement into an MOImpl. Text whose upper-cased form starts with ALTER goes
 * through the Icmo grammar rule and IcmoRestructure; anything else goes through the Smo rule and
 * SmoRestructure. Lexer errors and parse errors both become SMOParsingErrorException with a fixed
 * message, without the parser's own detail.
 */
package edu.ucla.cs.db.prism.backend.icmo;

import edu.ucla.cs.db.prism.backend.parser.parser.ParseException;
import edu.ucla.cs.db.prism.backend.parser.parser.PrimaRParser;
import edu.ucla.cs.db.prism.backend.parser.parser.TokenMgrError;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.Icmo;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.Smo;
import edu.ucla.cs.db.prism.backend.restructure.IcmoRestructure;
import edu.ucla.cs.db.prism.backend.restructure.SmoRestructure;
import edu.ucla.cs.db.prism.backend.smo.exception.SMOParsingErrorException;

import java.io.StringReader;

public class MOFactory {

	//create either smo or icmo from a string
	public static MOImpl createMOFromString(String text) throws SMOParsingErrorException
	{
		StringReader input = null;		
		input = new StringReader(text);

		PrimaRParser parser = new PrimaRParser(input);
		
		Icmo icmo = null;
		Smo smo = null;
		MOImpl parsedmo=null;
		
		try
		{

			// The check is on the untrimmed text, so spaces before ALTER select the Smo rule.
			if (text.toUpperCase().startsWith("ALTER")) {

				icmo = parser.Icmo();
				parsedmo = IcmoRestructure.restructure(icmo);

			} else {
				smo = parser.Smo();
				parsedmo = SmoRestructure.restructure(smo);
			}
			
			return parsedmo;
		

		} catch (TokenMgrError t) {
			throw new SMOParsingErrorException("syntax error, unrecognized token");
		} catch (ParseException e) {
			throw new SMOParsingErrorException("syntax error, check your syntax");
		}		

		
	}
}
