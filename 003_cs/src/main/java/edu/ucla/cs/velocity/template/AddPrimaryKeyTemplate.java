package edu.ucla.cs.velocity.template;

import java.util.ArrayList;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;

/**
 * A utility class to generate Add Primary Key SMO
 *
 */
public class AddPrimaryKeyTemplate {
	
	/**
	 * @return the Add Primary Key SMO template configured with velocity
	 */
	private static Template getAddPrimaryKeyTemplate() {
		return VelocityTemplateDispatcher.getVelocityTemplate("AddPrimaryKey.vm");
	}
	
	/**
	 * Generate the Add Primary Key SMO
	 * @param tableName the name of the table where to add the Primary Key
	 * @param indexName the name of the index where to add the Plrimary Key
	 * @param columnNames the columns where to add the  Primary Key
	 * @param pkeyType the Primary key type
	 * @return the Add Primary Key SMO
	 */
	public static String getAddPrimaryKeySMO(String tableName, String indexName, ArrayList<String> columnNames, String pkeyType) {
		Template t = getAddPrimaryKeyTemplate();
		// Used when no index name is given; the quotes are part of the value placed into the
		// template.
		String primaryKeyDefaultName = "\"PRIMARY\"";
		VelocityContext context = new VelocityContext();
		context.put("tableName", tableName);
		// A null index name falls back to the quoted default name.
		context.put("primaryKeyName", (indexName != null)? indexName : primaryKeyDefaultName);
		context.put("primaryKeyColumns", columnNames);
		context.put("primaryKeyType", pkeyType);
		return VelocityTemplateDispatcher.mergeContextIntoString(context, t);
	}
}
