package edu.ucla.cs.velocity.template;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;

/**
 * A utility class to generate Join table SMO
 *
 */
public class JoinTableTemplate {

	/**
	 * @return the Join table SMO template configured with velocity
	 */
	private static Template getJoinTableTemplate() {
		return VelocityTemplateDispatcher.getVelocityTemplate("JoinTable.vm");
	}

	/**
	 * Generate the Join table SMO
	 * @param join the set of tables to join
	 * @return the Join table SMO
	 */
	public static String getJoinTableSMO(JoinTemplateSource join) {
		// A missing where condition becomes an empty string so the template always receives a
		// value.
		return getJoinTableSMO(join.getTable1(), join.getTable2(), join.getJoinedTable(),(join.getWhereCondition()!=null)?join.getWhereCondition().toString():"");
	}
	
	/**
	 * Generate the Join table SMO
	 * @param table1 first table to join
	 * @param table2 second table to join
	 * @param joinedTable the joined table
	 * @param whereCondition the where condition
	 * @return the Join table SMO
	 */
	public static String getJoinTableSMO(String table1, String table2, String joinedTable, String whereCondition) {
		Template t = getJoinTableTemplate();
		VelocityContext context = new VelocityContext();
		context.put("table1", table1);
		context.put("table2", table2);
		// The joined table is stored under the key "joinTable", which the template must use.
		context.put("joinTable", joinedTable);
		context.put("whereCondition", whereCondition);
		return VelocityTemplateDispatcher.mergeContextIntoString(context, t);
	}
}
