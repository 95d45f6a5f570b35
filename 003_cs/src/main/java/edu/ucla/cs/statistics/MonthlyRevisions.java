/*
 * Charts how many schema revisions were released in each calendar month. The SQL stored in the
 * constructor groups the evolution table by year and month of tstart. monthRevisionsDataset passes
 * it with the base name to DbVersion.getMonthRevisions and turns each row into a point of a
 * monthly TimeSeries and a CSV row. execute stores the resulting interval dataset before the
 * shared executeStatistic step.
 */
package edu.ucla.cs.statistics;

import edu.ucla.cs.dbevolution.ApplicationParameters;
import edu.ucla.cs.dbevolution.DbBackend.DbVersion;

import java.sql.SQLException;
import java.util.Vector;

import org.jfree.data.time.Month;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.xy.IntervalXYDataset;

/**
 * show the number of revisions for each month of the year
 */
public class MonthlyRevisions extends Statistic {

	public MonthlyRevisions() {

		setTitle("Revision released per month");
		setStatDescription("The statistics show the number of revisions commited every month");
		// The single ? takes the schema name pattern; months without a revision produce no row and
		// so no bar.
		setSqlStmt("SELECT YEAR(tstart), MONTH(tstart), COUNT(*) FROM "
				+ "" + ApplicationParameters.getEvolutionTable() + " WHERE schema_name LIKE ? GROUP BY "
				+ "YEAR(tstart), MONTH(tstart)");
		setRange("Revisions");
		setDomain("Month");
		setStatName("statRevisionsPerMonth");
		setChartOrientation("v");
		// barxy pairs with the interval dataset set in execute rather than a category dataset.
		setChartType("barxy");
		setTitlePage("Statistic: Monthly Revisions");
		setStatGroup("revisions");
	}

	public void execute() throws SQLException {
		this.setIntervalDataset(monthRevisionsDataset(this));
		executeStatistic(this);
	}

	private IntervalXYDataset monthRevisionsDataset(Statistic stat)
			throws SQLException {

		Vector<MonthRevision> revMonth = DbVersion.getMonthRevisions(
				ApplicationParameters.getDbbasename(), stat.getSqlStmt());
		// create an array that will hold a month and the associated number of
		// revisions
		TimeSeries timeSeries = new TimeSeries("Executions", "Year", "Count",
				Month.class);

		try {
			createCSVFile(stat);
			addValueToCsv(stat, new String[] { "DomainValueYear",
					"DomainValueMonth", "RangeValue" });
			// save the number of revisions on each month for a specific DB
			for (MonthRevision month : revMonth) {
				// Month takes month then year, e.g. the row 2008, 3, 12 becomes March 2008 with
				// value 12.
				timeSeries.add(new Month(Integer.parseInt(month.getMonth()),
						Integer.parseInt(month.getYear())), month
						.getRevisions());
				addValueToCsv(stat, new String[] { month.getYear(),
						month.getMonth(), String.valueOf(month.getRevisions()) });
			}

		} catch (NumberFormatException nEx) {
			// A non-numeric year or month stops the loop; points added so far are kept and the
			// partial series is still returned.
			System.err.println("Number format ex:" + nEx.getMessage());
		}

		TimeSeriesCollection collection = new TimeSeriesCollection(timeSeries);

		return collection;
	}

}
