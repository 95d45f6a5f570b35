package edu.ucla.cs.dbevolution;

import edu.ucla.cs.Exceptions.RepositoryTypeUnknownException;

/**
 * 
 * Factory for the schema repository. This class retrieve the repository type,
 * any possible connection details from the config file and fetch
 * the corresponding {@link Repository} implementation.
 * 
 */
public class RepositoryFactory {
	/**
	 * Create a Repository object based on the configuration file parameters.
	 * 
	 * @return The repository instance.
	 * @throws RepositoryTypeUnknownException 
	 */
	public static Repository createRepository() throws RepositoryTypeUnknownException
	{
		//Check the type of repository
		if (ApplicationParameters.getRepoType().equals("cvs"))
			return new CvsRepository();
		else if (ApplicationParameters.getRepoType().equals("svn"))
			return new SvnRepository();
		else
			//TODO throw the right exception
			throw new RepositoryTypeUnknownException();
	}
}
