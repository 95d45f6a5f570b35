/*
 * Renders RenameTable.vm into a string with the old and new names as oldTableName and
 * newTableName.
 */
package edu.ucla.cs.velocity.template;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;

public class RenameTableTemplate {
	private static Template getRenameTableTemplate(){
		return VelocityTemplateDispatcher.getVelocityTemplate("RenameTable.vm");
	}
	
	/**
	 * Builds a new engine and reloads the template on each call, keeping no state between renames.
	 */
	public static String getRenameTableSMO(String oldName, String newName){
		Template t = getRenameTableTemplate();
		VelocityContext context = null;
		
		context = new VelocityContext();
		context.put( "oldTableName", oldName);
		context.put( "newTableName", newName);
		
		return VelocityTemplateDispatcher.mergeContextIntoString(context, t);
	}
}
