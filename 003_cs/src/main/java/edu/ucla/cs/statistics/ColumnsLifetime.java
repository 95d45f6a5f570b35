/*
 * Charts how many schema versions each column appears in, grouping column rows by table and column
 * name and ordering from the longest-lived down. The SQL and chart metadata are handed to
 * StatisticLifetime, and executeColumnsLifetime passes the query results, with the largest column
 * lifetime, to executeLifetimeStatistic.
 */
package edu.ucla.cs.statistics;

import edu.ucla.cs.dbevolution.ApplicationParameters;
import edu.ucla.cs.dbevolution.DbBackend.DbColumn;
import edu.ucla.cs.dbevolution.DbBackend.StatisticDbOperation;

import java.sql.SQLException;
import java.util.Vector;

public class ColumnsLifetime extends StatisticLifetime {
 
	public ColumnsLifetime() {
		super();
		
		this.setStatName("statColumnsLifetime");
		this.setStatDescription(
				"The statistics show the lifetimes of each column: the life of the columns is the number of revision where it is present;" +
				" it doesn't necessary mean the column was live for consecutive revisions, this is just a qualitative chart to represent the number of revision where column was present");
		// GetStatCount binds the single ? to the base name plus %. The first two result columns
		// become each value's X (column name) and Y (count), so a column name used in two tables
		// gives two bars with the same label.
		this.setSqlStmt("SELECT COLUMN_NAME, COUNT(*) FROM " +
				ApplicationParameters.getHeaderEvolutionTables() +
				"COLUMNS WHERE TABLE_SCHEMA LIKE ? GROUP BY TABLE_NAME,COLUMN_NAME ORDER BY count(*) DESC");
		this.setTitlePage("Statistic: Columns Lifetime");
		this.setRange("Lifetime");
		this.setDomain("Columns");
		this.setChartType("bar");
		this.setTitle("Columns Lifetime");
		this.setImageAlt("columns lifetime");
		this.setChartOrientation("h");
		this.setStatGroup("columns");
	}
	
	public void executeColumnsLifetime() throws SQLException {
		Vector<StatisticValue> values = StatisticDbOperation.GetStatCount(ApplicationParameters.getDbbasename(),getSqlStmt());
		int lifetime = DbColumn.getMaxColumnLifetime();
		this.executeLifetimeStatistic(values, lifetime);
	}	

}
