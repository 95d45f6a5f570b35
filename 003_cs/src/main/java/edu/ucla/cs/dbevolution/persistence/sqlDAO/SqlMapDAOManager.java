package edu.ucla.cs.dbevolution.persistence.sqlDAO;

import com.ibatis.common.resources.Resources;
import com.ibatis.sqlmap.client.SqlMapClient;
import com.ibatis.sqlmap.client.SqlMapClientBuilder;

import java.io.IOException;
import java.io.Reader;

/**
 * Db connection
 *
 */
public class SqlMapDAOManager {

	/**
	 * Parses the XML config again on each call, with no caching. It returns null when the resource
	 * cannot be read.
	 */
	public static SqlMapClient getSqlClient() {

		String resource = "edu/ucla/cs/dbevolution/persistence/sql/SqlMapConfig.xml";
		try {
			Reader reader = Resources.getResourceAsReader(resource);
			SqlMapClient sqlMap = SqlMapClientBuilder.buildSqlMapClient(reader);
			return sqlMap;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
