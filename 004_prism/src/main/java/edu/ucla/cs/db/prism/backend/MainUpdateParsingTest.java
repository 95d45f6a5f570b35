/*
 * Experiment that parses a fixed UPDATE statement with JSqlParser and prints its table, WHERE
 * clause, columns and values. It then builds a SELECT over the same table from the assigned
 * values. When the WHERE clause is a binary expression, it is negated first.
 */
package edu.ucla.cs.db.prism.backend;

import java.io.StringReader;
import java.util.List;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.parser.CCJSqlParserManager;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.update.Update;

public class MainUpdateParsingTest {

	public static void main(String [] args) {
		CCJSqlParserManager pm = new CCJSqlParserManager();		
		try {
			String query = "UPDATE qwer SET a=\"3\" WHERE b = \"7\"";
			Statement statement = pm.parse(new StringReader(query));
			if(statement instanceof Update) {
				System.out.println("QUERY:" + query);
				System.out.println("TABLE:" + ((Update)statement).getTable());
				System.out.println("WHERE:" + ((Update)statement).getWhere());
				System.out.println("col:" + ((Update)statement).getColumns());
				System.out.println("exp:" + ((Update)statement).getExpressions());
				String output = "SELECT b,c, ";
				List<String> t = ((Update)statement).getColumns();
				// Appends each SET expression with no separator between them; here only the single
				// value assigned to a is added.
				for(int i = 0; i < t.size(); i++) {
					output += ((Update)statement).getExpressions().get(i);
				}
				if(((Update)statement).getWhere() instanceof BinaryExpression) {
					Expression p = ((Update)statement).getWhere();
					((BinaryExpression) p).setNot();
					System.out.println("negated:" + p);			
				}
				output += " FROM " + ((Update)statement).getTable() + " WHERE " + ((Update)statement).getWhere();
				System.out.println(output);
			}
			
		} catch (JSQLParserException e) {
			e.printStackTrace();
		}
	}
}
