/*
 * Checked exception raised when no translator exists for a statement's type.
 */
package edu.ucla.cs.SMOsTranslator;

public class UnknowStatementTranslatorException extends Exception
{	
	private static final long serialVersionUID = -207100599367521966L;
	
	public UnknowStatementTranslatorException(String message)
	{
		super(message);
	}

}
