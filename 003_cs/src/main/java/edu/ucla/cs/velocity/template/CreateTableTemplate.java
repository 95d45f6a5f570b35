package edu.ucla.cs.velocity.template;

import edu.ucla.cs.SMOsTranslator.SchemaTranslator.DataTypeTranslator;

import net.sf.jsqlparser.statement.create.table.CreateTable;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;

/**
 * A utility class to generate Create Table SMO
 *
 */
public class CreateTableTemplate {

	/**
	 * @return the Create Table SMO template configured with velocity
	 */
	private static Template getCreateTableTemplate() {
		return VelocityTemplateDispatcher.getVelocityTemplate("CreateTable.vm");
	}

	/**
	 * Generate the Create Table SMO
	 * @param the Create Table statement
	 * @return the Create Table SMO
	 */
	public static String getCreateTableSMO(CreateTable stmt) {
		CreateTable create = stmt;
		Template t = getCreateTableTemplate();
		VelocityContext context = new VelocityContext();
		context.put("tableName", create.getTable().getName());
		// The translator class is placed in the context so the template can call its methods on
		// each column type.
		context.put("DataTypeTranslator", DataTypeTranslator.class);
		context.put("createTableColumns", create.getColumnDefinitions());
		// The same column list is also placed under a second key.
		context.put("customerList", create.getColumnDefinitions());
		return VelocityTemplateDispatcher.mergeContextIntoString(context, t);
	}
}
