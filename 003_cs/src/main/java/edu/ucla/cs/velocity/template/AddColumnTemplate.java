package edu.ucla.cs.velocity.template;

import java.util.ArrayList;

import net.sf.jsqlparser.statement.create.table.ColumnDefinition;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;

/**
 * A utility class to generate Add Column SMO
 *
 */
public class AddColumnTemplate {
	
	/**
	 * @return the Add Column SMO template configured with velocity
	 */
	private static Template getAddColumnTemplate() {
		return VelocityTemplateDispatcher.getVelocityTemplate("AddColumn.vm");
	}
	
	/**
	 * Generate the Add Column SMO
	 * @param colDef the parameters of the column to add
	 * @param tableName the name of the table where to add the column
	 * @param asFunction the select query to generate the value of the column to add
	 * @return the Add Column SMO
	 */
	public static String getAddColumnSMO(ColumnDefinition colDef, String tableName, String asFunction) {
		// Delegates using the column name and the data type text taken from the parsed definition.
		return getAddColumnSMO(colDef.getColumnName().getColumnName(), colDef.getColDataType().toString(), tableName, asFunction);
	}

	/**
	 * Generate the Add Column SMO
	 * @param columnName the name of the column to add
	 * @param dataType the data type of the column to add
	 * @param tableName the name of the table where to add the column
	 * @param asFunction the select query to generate the value of the column to add
	 * @return the Add Column SMO
	 */
	public static String getAddColumnSMO(String columnName, String dataType, String tableName, String asFunction) {
		Template t = getAddColumnTemplate();
		VelocityContext context = null;
		context = new VelocityContext();
		context.put("columnName", columnName);
		context.put("columnDataType", dataType);
		context.put("tableName",tableName);
		// A null select query is replaced with an empty string so the template always finds a
		// value for asFunction.
		if (asFunction != null)
			context.put("asFunction", asFunction);
		else
			context.put("asFunction", "");
		return VelocityTemplateDispatcher.mergeContextIntoString(context, t);
	}

	/**
	 * Generate a set of Add Column SMO
	 * @param columnsDefinition the columns attributes
	 * @param tableName the name of the table where to add the column
	 * @param asFunction the select query to generate the value of the column to add
	 * @return the Add Column SMO
	 */
	public static ArrayList<String> getAddColumnsSMOs(ArrayList<ColumnDefinition> columnsDefinition,
			String tableName, String asFunction) {
		// One SMO per column definition, all targeting the same table and using the same
		// asFunction; an empty list gives an empty result.
		ArrayList<String> smos = new ArrayList<String>();
	
		for(ColumnDefinition colDef : columnsDefinition) {
			smos.add(getAddColumnSMO(colDef, tableName, asFunction));
		}
	
		return smos;
	}
}
