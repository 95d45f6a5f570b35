package edu.ucla.cs.velocity.template;

import edu.ucla.cs.dbevolution.DbBackend.DbForeignKeyReference;

import java.util.ArrayList;
import java.util.List;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;

/**
 * A utility class to generate Add Foreign Key SMO
 *
 */
public class AddForeignKeyTemplate {
	
	/**
	 * @return the Add Foreign Key SMO template configured with velocity
	 */
	private static Template getAddForeignKeyTemplate() {
		return VelocityTemplateDispatcher.getVelocityTemplate("AddForeignKey.vm");
	}
	
	/**
	 * Generate the Add Foreign key SMO
	 * @param fkeyReference the model of the Foreign key to add
	 * @param tableName the name of the table where to add the Foreign Key
	 * @return the Add Foreign key SMO
	 */
	public static String getAddForeignKeySMO(DbForeignKeyReference fkeyReference, String tableName) {
		// Column lists are passed as whole lists; the template is responsible for joining them.
		Template t =  getAddForeignKeyTemplate();
		VelocityContext context = new VelocityContext();
		context.put("tableName", tableName);
		context.put("foreignKeyName", fkeyReference.getFkeyName());
		context.put("foreignKeyColumns", fkeyReference.getColumnNames());
		context.put("referencedTableName", fkeyReference.getReferencedTableName());
		context.put("foreignKeyColumnsReferenced", fkeyReference.getReferencedColumnNames());
		return VelocityTemplateDispatcher.mergeContextIntoString(context, t);
	}
	
	/**
	 * Generate a set of Add Foreign key SMO
	 * @param refs the the models of the Foreign key to add
	 * @param tableName the name of the table where to add the Foreign Keys
	 * @return the Add Foreign key SMO
	 */
	public static ArrayList<String> getAddForeignKeySMOs(List<DbForeignKeyReference> refs, String tableName) {
		// Every reference is placed on the given table name, not on the table stored in the
		// reference.
		ArrayList<String> smos = new ArrayList<String>();
		
		for(DbForeignKeyReference ref : refs)
		{
				smos.add(getAddForeignKeySMO(ref, tableName));
		}
		
		return smos;
	}
}
