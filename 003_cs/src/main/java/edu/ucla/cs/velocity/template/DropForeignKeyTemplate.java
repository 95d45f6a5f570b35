package edu.ucla.cs.velocity.template;

import edu.ucla.cs.dbevolution.DbBackend.DbForeignKeyReference;

import java.util.ArrayList;
import java.util.List;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;

/**
 * A utility class to generate Drop Foreign Key SMO
 *
 */
public class DropForeignKeyTemplate {

	/**
	 * @return the Drop Foreign Key SMO template configured with velocity
	 */
	private static Template getDropForeignKeyTemplate() {
		return VelocityTemplateDispatcher.getVelocityTemplate("DropForeignKey.vm");
	}
	
	/**
	 * Generate the Drop Foreign Key SMO
	 * @param fkeyReference the Foreign Key to drop
	 * @return the Drop Foreign Key SMO
	 */
	public static String getDropForeignKeySMO(DbForeignKeyReference fkeyReference) {
		Template t = getDropForeignKeyTemplate();
		VelocityContext context = new VelocityContext();
		context.put("foreignKeyName", fkeyReference.getFkeyName());
		// The table comes from the reference itself, unlike the add builder, which takes the table
		// name as a parameter.
		context.put("tableName", fkeyReference.getTableName());
		return VelocityTemplateDispatcher.mergeContextIntoString(context, t);
	}
	
	/**
	 * Generate a set of Drop Foreign Key SMO
	 * @param refs the Foreign Keys to drop
	 * @return the Drop Foreign Key SMO
	 */
	public static ArrayList<String> getDropForeignKeySMOs(List<DbForeignKeyReference> refs) {
		// One SMO per reference, in list order; an empty list gives an empty result.
		ArrayList<String> smos = new ArrayList<String>();
		
		for(DbForeignKeyReference ref : refs) {
			smos.add(getDropForeignKeySMO(ref));
		}
		
		return smos;
	}
}
