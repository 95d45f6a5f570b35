/*
 * Builds the table lifetime statistic, which counts how many schema revisions contain each table
 * name. The constructor sets the labels and the query. executeTablesLifetime runs that query for
 * the base database, takes the largest lifetime from the table DAO, and passes both to the
 * parent's lifetime routine.
 */
package edu.ucla.cs.statistics;

import edu.ucla.cs.dbevolution.ApplicationParameters;
import edu.ucla.cs.dbevolution.DbBackend.StatisticDbOperation;
import edu.ucla.cs.dbevolution.persistence.sqlDAO.DbTableDAO;

import java.sql.SQLException;
import java.util.Vector;

/**
 * Statistic for the lifetime of the tables
 *
 */
public class TablesLifetime extends StatisticLifetime {
	public TablesLifetime() {
		super();
		setStatName("statTablesLifetime");
		setStatDescription("The statistics show the lifetimes of each table: the life of a table is the number of revision where the table is present" +
				"it doesn't necessary mean the table was live for consecutive revisions, " +
				"this is just a qualitative chart to represent the number of revision where table was present");
		// Groups the evolution TABLES rows by table name, so a table found in five revisions gets
		// a count of 5. Rows come longest-lived first, and the single placeholder filters schemas.
		setSqlStmt("SELECT TABLE_NAME, COUNT(*) FROM "+ ApplicationParameters.getHeaderEvolutionTables()+
				"TABLES WHERE TABLE_SCHEMA LIKE ? GROUP BY TABLE_NAME ORDER BY count(*) DESC");
		setTitlePage("Statistic: Tables Lifetime");
		setRange("Lifetime");
		setDomain("Tables");
		setChartType("bar");
		setTitle("Tables Lifetime");
		setImageAlt("tables lifetime");
		setChartOrientation("h");
		setStatGroup("tables");
	};
	/**
	 * GetStatCount receives the base database name together with the statement that the
	 * constructor set.
	 */
	public void executeTablesLifetime() throws SQLException {
		Vector<StatisticValue> values = StatisticDbOperation.GetStatCount(
			ApplicationParameters.getDbbasename(),getSqlStmt());
		int lifetime = DbTableDAO.getMaxTablesLifetime();
		executeLifetimeStatistic(values, lifetime);
	}
}
