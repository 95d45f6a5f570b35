/*
 * Turns a DROP TABLE statement into SMO strings by passing the parsed statement's table list to
 * DropTableTemplate and copying every returned SMO into a new list.
 */
package edu.ucla.cs.SMOsTranslator.DropTranslator;

import edu.ucla.cs.SMOsTranslator.StatementTranslator;
import edu.ucla.cs.velocity.template.DropTableTemplate;

import java.util.ArrayList;
import java.util.List;

import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.drop.DropTable;

public class DropTableStatementTranslator implements StatementTranslator {

	@Override
	public List<String> translateStatement(Statement stmt) {
		
		ArrayList<String> smos = new ArrayList<String>();
		
		DropTable droptable = (DropTable)stmt;		
		smos.addAll(DropTableTemplate.getDropTablesSMOs((ArrayList)droptable.getTable()));
		
		return smos;
	}

}
