package edu.ucla.cs.SMOsTranslator;

import java.sql.SQLException;
import java.util.List;

import net.sf.jsqlparser.statement.Statement;

/**
 * Interface to be implemented by the classes that translate a particular Statement
 * into a set of String.
 * 
 *
 */
public interface StatementTranslator {
	/**
	 * Implementations return the SMO strings for a single statement. The caller casts the result
	 * to ArrayList.
	 */
	public List<String> translateStatement(Statement stmt) throws SQLException;
	
}
