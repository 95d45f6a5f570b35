package edu.ucla.cs.velocity.template;

import java.util.ArrayList;

import net.sf.jsqlparser.schema.Table;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;

/**
 * A utility class to generate Drop Table SMO
 *
 */
public class DropTableTemplate {
	
	/**
	 * @return the Drop Table SMO template configured with velocity
	 */
	private static Template getDropTableTemplate() {
		return VelocityTemplateDispatcher.getVelocityTemplate("DropTable.vm");
	}
	
	/**
	 * Generate the Drop Table SMO
	 * @param the table to drop
	 * @return the Drop Table SMO
	 */
	public static String getDropTableSMO(Table table) {
		// Only the table name is used; any schema part of the parsed table is dropped.
		return getDropTableSMO(table.getName());
	}
	
	/**
	 * Generate the Drop Table SMO
	 * @param the name of the table to drop
	 * @return the Drop Table SMO
	 */
	public static String getDropTableSMO(String tableName) {
		Template t = getDropTableTemplate();
		VelocityContext context = null;
		context = new VelocityContext();
		context.put("tableName", tableName);
		return VelocityTemplateDispatcher.mergeContextIntoString(context, t);
	}
	
	/**
	 * Generate a set of Drop Table SMO
	 * @param the tables to drop
	 * @return the  Drop Table SMO
	 */
	public static ArrayList<String> getDropTablesSMOs(ArrayList<Table> tables) {
		// One SMO per table, in list order; an empty list gives an empty result.
		ArrayList<String> smos = new ArrayList<String>();

		for(Table table : tables) {
			smos.add(getDropTableSMO(table.getName()));
			
		}

		return smos;
	}

}
