package edu.ucla.cs.Exceptions;

import edu.ucla.cs.dbevolution.ApplicationParameters;

/**
 * 
 * This exception is thrown when the Repository type is unknown; its message is the configured type.
 * @see edu.ucla.cs.dbevolution.ApplicationParameters
 * 
 * 
 */

public class RepositoryTypeUnknownException extends Exception {
	private static final long serialVersionUID = -6172481646514622279L;
	public RepositoryTypeUnknownException(){
		// The message is whatever repository type is configured at the time of construction, so no
		// argument is taken.
		super(ApplicationParameters.getRepoType());	
	}
}
