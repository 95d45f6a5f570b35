/*
 * Renders RenameColumn.vm into a string, filling columnName, newColumnName and tableName from the
 * arguments.
 */
package edu.ucla.cs.velocity.template;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;

public class RenameColumnTemplate {
	private static Template getRenameColumnTemplate(){
		return VelocityTemplateDispatcher.getVelocityTemplate("RenameColumn.vm");
	}
	
	/**
	 * Loads the template from disk on every call; each argument maps to one context key, so the
	 * template decides how they are used.
	 */
	public static String getRenameColumnSMO(String columnName, String newColumnName, String tableName){
		Template t = getRenameColumnTemplate();
		VelocityContext context = null;
		
		context = new VelocityContext();
		context.put( "columnName", columnName);
		context.put( "tableName", tableName);
		context.put( "newColumnName", newColumnName);

		return VelocityTemplateDispatcher.mergeContextIntoString(context, t);
	}
}
