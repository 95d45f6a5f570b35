package edu.ucla.cs.Exceptions;

/**
 * This exception is thrown when a required parameter is not set in the configuration file.
 * 
 *
 */

public class UndefinedApplicationParameterException extends Exception {
	private static final long serialVersionUID = 9181944562033429436L;

	/**
	 * The message is the name of the parameter that is missing.
	 */
	public UndefinedApplicationParameterException(String param){
		super(param);
	}
}
