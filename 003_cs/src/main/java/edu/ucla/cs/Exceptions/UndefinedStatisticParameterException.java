package edu.ucla.cs.Exceptions;

/**
 * This exception is thrown when a key in the Statistics configuration file is wrong.
 * 
 *
 */

public class UndefinedStatisticParameterException extends Exception {
	private static final long serialVersionUID = 9181944562033429436L;

	/**
	 * The message is the offending key from the statistics configuration.
	 */
	public UndefinedStatisticParameterException(String param){
		super(param);
	}
}
