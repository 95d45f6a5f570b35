package edu.ucla.cs.velocity.template;

import java.util.ArrayList;

import net.sf.jsqlparser.schema.Table;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;

/**
 * A utility class to generate Copy Table SMO
 *
 */
public class CopyTableTemplate {
	/**
	 * The suffix is shared by the SMO builders and getCopiedTableName, so the copy name produced
	 * and the name looked up later always match.
	 */
	private static final String tableCopySuffix = "_copy";

	/**
	 * @return the Copy Table SMO template configured with velocity
	 */
	private static Template getCopyTableTemplate() {
		return VelocityTemplateDispatcher.getVelocityTemplate("CopyTable.vm");
	}

	/**
	 * Generate the Copy Table SMO
	 * @param table the table to copy
	 * @return the Copy Table SMO
	 */
	public static String getCopyTableSMO(Table table) {
		Template t = getCopyTableTemplate();
		VelocityContext context = null;
		context = new VelocityContext();
		context.put("sourceTable", table.getName());
		// Destination is the source name plus "_copy"; e.g. "orders" is copied to "orders_copy".
		context.put("destinationTable",table.getName() + tableCopySuffix );
		return VelocityTemplateDispatcher.mergeContextIntoString(context, t);
	}
	
	/**
	 * Generate the Copy Table SMO
	 * @param table the name of the table to copy
	 * @return the Copy Table SMO
	 */
	public static String getCopyTableSMO(String table) {
		Template t = getCopyTableTemplate();
		VelocityContext context = null;
		context = new VelocityContext();
		context.put("sourceTable", table);
		context.put("destinationTable",table + tableCopySuffix );
		return VelocityTemplateDispatcher.mergeContextIntoString(context, t);
	}
	
	/**
	 * Copied table's name
	 * @param table the table to copy
	 * @return the copied table's name
	 */
	public static String getCopiedTableName(Table table)
	{
		// Must stay in step with the destination name built by getCopyTableSMO.
		return table.getName() + tableCopySuffix;
	}

	/**
	 * Copied table's name
	 * @param table the name of the table to copy
	 * @return the copied table's name
	 */
	public static String getCopiedTableName(String table)
	{
		return table + tableCopySuffix;
	}
	
	/**
	 * Generate a set of Copy Table SMO
	 * @param tables the tables to copy
	 * @return the Copy Table SMO
	 */
	public static ArrayList<String> getCopyTableSMOs(ArrayList<Table> tables) {
		ArrayList<String> smos = new ArrayList<String>();

		for(Table table : tables) {
			smos.add(getCopyTableSMO(table));
		}
		return smos;
	}

}
