/*
 * Reports how many days each schema revision stayed current. The stored SQL selects each
 * revision's tstart-to-tend span in days, leaving out rows whose tend equals the latest tend,
 * ordered by start. executeRevisionLifetime takes the values and the longest lifetime from
 * DbVersion and hands both to executeLifetimeStatistic.
 */
package edu.ucla.cs.statistics;

import edu.ucla.cs.dbevolution.ApplicationParameters;
import edu.ucla.cs.dbevolution.DbBackend.DbVersion;

import java.sql.SQLException;
import java.util.Vector;

/**
 * obtain information about the lifetime of the database revisions
 */
public class RevisionsLifetime extends StatisticLifetime {

	public RevisionsLifetime() {

		setTitle("Revision Lifetime");
		setStatDescription("The statistics show the lifetime, in days, of each revision");
		// Both ? take the same schema name pattern.
		setSqlStmt("SELECT schema_unique_name, DATEDIFF(tend,tstart) FROM "
				+ ApplicationParameters.getEvolutionTable() + " WHERE schema_unique_name like ? AND "
				+ "tend < (SELECT MAX(tend) FROM " + ApplicationParameters.getEvolutionTable()
				+ " WHERE schema_unique_name like ?) ORDER BY tstart");
		setRange("Days");
		setDomain("Revisions");
		setStatName("statRevisionsLifetime");
		setChartOrientation("h");
		setChartType("bar");
		setTitlePage("Statistic: Revisions Lifetime");
		setStatGroup("revisions");
	}

	public void executeRevisionLifetime() throws SQLException {
		Vector<StatisticValue> values = DbVersion.getRevisionLifetime();
		// The longest lifetime is passed alongside the values, separately from the per-revision
		// list.
		int lifetime = DbVersion.getMaxRevisionLifetime();
		executeLifetimeStatistic(values, lifetime);
	}

}
