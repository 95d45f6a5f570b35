/*
 * Builds an iBATIS SqlMapClient from the SqlMapConfig.xml classpath resource, pointed at the
 * evolution database with the configured user and password.
 */
package edu.ucla.cs.dbevolution.persistence.sqlDAO;

import com.ibatis.common.resources.Resources;
import com.ibatis.sqlmap.client.SqlMapClient;
import com.ibatis.sqlmap.client.SqlMapClientBuilder;

import edu.ucla.cs.dbevolution.ApplicationParameters;

import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

/**
 * Db connection
 *
 */
public class SqlMapDAOManager {

	/**
	 * Every call reads the resource and builds a new client; nothing is cached. The URL is the
	 * base URI with the evolution database name appended. If the resource can't be read, the stack
	 * trace is printed and null is returned.
	 */
	public static SqlMapClient getSqlClient() {

		String resource = "edu/ucla/cs/dbevolution/persistence/sql/SqlMapConfig.xml";
		try {
			Reader reader = Resources.getResourceAsReader(resource);
			// The evolution database, user and password of the configuration replace those of
			// SqlMapConfig.properties.
			Properties properties = new Properties();
			properties.setProperty("url", ApplicationParameters.getDbbaseuri() + ApplicationParameters.getDbevolution());
			properties.setProperty("username", ApplicationParameters.getUser());
			properties.setProperty("password", ApplicationParameters.getPass());
			SqlMapClient sqlMap = SqlMapClientBuilder.buildSqlMapClient(reader, properties);
			return sqlMap;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
