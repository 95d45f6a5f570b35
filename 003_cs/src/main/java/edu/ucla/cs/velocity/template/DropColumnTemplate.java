package edu.ucla.cs.velocity.template;

import edu.ucla.cs.dbevolution.DbBackend.DbColumn;

import java.util.ArrayList;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;

/**
 * A utility class to generate Drop Column SMO
 *
 */
public class DropColumnTemplate {

	/**
	 * @return the Drop Column SMO template configured with velocity
	 */
	private static Template getCopyTableTemplate() {
		// Loads the Drop Column template despite the method name.
		return VelocityTemplateDispatcher.getVelocityTemplate("DropColumn.vm");
	}

	/**
	 * Generate the Drop Column SMO
	 * @param the DbColumn to drop
	 * @return the Drop Column SMO
	 */
	public static String getDropColumnSMO(DbColumn column) {
		Template t = getCopyTableTemplate();
		VelocityContext context = new VelocityContext();
		// Column and table names are taken from the DbColumn itself, so columns from different
		// tables can be mixed in one batch.
		context.put("columnName", column.getCOLUMN_NAME());
		context.put("tableName", column.getTABLE_NAME());
		return VelocityTemplateDispatcher.mergeContextIntoString(context, t);
	}
	
	/**
	 * Generate the Drop Column SMO
	 * @param columnsName the name of the column to drop
	 * @param tableName  the name of the table to drop
	 * @return the Drop Column SMO
	 */
	public static String getDropColumnSMO(String columnsName, String tableName)
	{
		Template t = getCopyTableTemplate();
		VelocityContext context = new VelocityContext();
		context.put("columnName", columnsName);
		context.put("tableName", tableName);
		return VelocityTemplateDispatcher.mergeContextIntoString(context, t);
	}

	/**
	 * Generate a set of Drop Column SMO
	 * @param the columns to drop
	 * @return the Drop Column SMO
	 */
	public static ArrayList<String> getDropColumnSMOs(ArrayList<DbColumn> columns) {
		// One SMO per column, in list order; an empty list gives an empty result.
		ArrayList<String> smos = new ArrayList<String>();
	
		for(DbColumn column : columns) {
			smos.add(getDropColumnSMO(column));
		}
	
		return smos;
	}
}
