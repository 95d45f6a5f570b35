/*
 * Integration tests of the statistics package run on a small evolution history loaded into
 * MariaDB. The BeforeClass hook runs the evolution DDL and the sample data, then loads the static
 * ApplicationParameters that the statistics read. One test runs the whole statistics job through
 * the toolsuite's main and checks the files written under REPORT. The others build single
 * statistics, run them and read their datasets, group counts or per-table risks. One test points
 * the parameters at a second evolution database and reloads the original configuration in finally,
 * so later tests still see the first.
 */
package edu.ucla.cs.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.ucla.cs.dbevolution.ApplicationParameters;
import edu.ucla.cs.dbevolution.SchemaEvolutionToolsuite;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.time.Month;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.xy.XYSeriesCollection;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The statistics report of a small evolution database (src/test/resources/cs/evolution.sql): four
 * revisions of tables page, user and log, loaded into MariaDB on 127.0.0.1 (evolution DDL first).
 */
public class StatisticsReportTest {

	/**
	 * Report directory of base wikistat; pages are named with "Stat", images and CSV files with
	 * lower-case "stat".
	 */
	private static final String REPORT = "target/cs-report/wikistatStat/";

	@BeforeClass
	public static void loadEvolutionDatabase() throws Exception {
		// Both scripts run over one connection with allowMultiQueries, the DDL first so the sample
		// data finds its tables.
		try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/?allowMultiQueries=true",
				"evolution", "evolution"); Statement st = c.createStatement()) {
			for (String sql : new String[] { "003_cs/src/main/resources/evolution/dbevolution.sql",
					"src/test/resources/cs/evolution.sql" })
				st.execute(new String(Files.readAllBytes(Paths.get(sql)), StandardCharsets.UTF_8));
		}
		// as SchemaEvolutionToolsuite.main does; statistics = true in the configuration
		ApplicationParameters.loadApplicationParameters(new String[] { "--config", "src/test/resources/cs/evolution.conf" });
	}

	private static String read(String file) throws Exception {
		// Reads a report file, relative to REPORT, as UTF-8 text.
		return new String(Files.readAllBytes(Paths.get(REPORT + file)), StandardCharsets.UTF_8);
	}

	private static List<Integer> groupSizes(StatisticLifetime stat) {
		List<Integer> sizes = new ArrayList<Integer>();
		// One entry per lifetime group, in the order getGroups returns, each the group's member
		// count.
		for (StatisticLifetime.LifetimeGroup group : stat.getGroups())
			sizes.add(group.getValue());
		return sizes;
	}

	/** The job (switch statistics): charts, CSV and linked HTML pages of every listed statistic. */
	@Test
	public void reportOfSmallEvolutionDatabase() throws Exception {
		// Only --config is passed; the configuration file itself switches on the statistics job.
		SchemaEvolutionToolsuite.main(new String[] { "--config", "src/test/resources/cs/evolution.conf" });

		for (String page : new String[] { "Home", "Tables", "Columns", "Constraints", "Indexes", "Revisions" })
			assertTrue(page, new File(REPORT + "wikistatStat" + page + ".html").isFile());
		for (String png : new String[] { "tableslifetimereduced", "tableslifetime3expanded", "columnslifetimereduced",
				"revisionslifetimereduced", "revisionspermonth", "tablesaddeddeleted", "rolledbacktables",
				"primarykeyschanges", "foreignkeyschanges", "indexchanges" })
			assertTrue(png, new File(REPORT + "images/wikistatstat" + png + ".png").length() > 0);
		// Revisions counted by year and month: two in the first month, then one in each of the
		// next two.
		assertEquals("DomainValueYear;DomainValueMonth;RangeValue;\n2008;1;2;\n2008;2;1;\n2008;3;1;\n",
				read("csv/wikistatstatRevisionsPerMonth.csv"));
		assertEquals("TableName;Changes Col Name;Changes Col Size;\nlog;0;0;\npage;1;2;\nuser;1;2;\n",
				read("csv/wikistatstatIndexChanges.csv"));

		String home = read("wikistatStatHome.html");
		// 33% is the database evolution rate of the risk test, (0.55 + 0.45 + 0) / 3, and page's
		// 55% is its risk, 0.2 + 0.05 + 0.3.
		assertTrue(home.contains("<td class=\"evolution\">33%</td>"));
		assertTrue(home.contains("<td>page</td><td>55%</td>"));
		assertTrue(home.contains("<a href=\"wikistatStatConstraints.html\">"));
		String tables = read("wikistatStatTables.html");
		assertTrue(tables.contains("<img src=\"images/wikistatstattablesaddeddeleted.png\""));
		assertTrue(tables.contains("<a href=\"csv/wikistatstatRolledbackTables.csv\">"));
	}

	/** The evolution database, user and password of the configuration; a history without foreign keys. */
	@Test
	public void reportOfAnotherEvolutionDatabaseWithoutForeignKeys() throws Exception {
		// Reruns both scripts with names rewritten, creating evolution database evolutionnofk with
		// base wikinofk beside the first; the regex removes the log_user FOREIGN KEY clause with
		// its column list and REFERENCES target.
		try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/?allowMultiQueries=true",
				"evolution", "evolution"); Statement st = c.createStatement()) {
			for (String sql : new String[] { "003_cs/src/main/resources/evolution/dbevolution.sql",
					"src/test/resources/cs/evolution.sql" })
				st.execute(new String(Files.readAllBytes(Paths.get(sql)), StandardCharsets.UTF_8)
						.replace("dbevolution", "evolutionnofk").replace("wikistat", "wikinofk")
						.replaceAll(", CONSTRAINT log_user FOREIGN KEY \\([^)]*\\) REFERENCES [^)]*\\)", ""));
		}
		String csv = "target/cs-report/wikinofkStat/csv/wikinofkstat";
		// Old CSV files are deleted first, so the assertions pass only on files this run writes.
		for (String name : new String[] { "IndexChanges", "PrimaryKeysChanges", "ForeignKeysChanges" })
			Files.deleteIfExists(Paths.get(csv + name + ".csv"));
		try {
			// --dbevolution and --dbbasename point this run at the second database and base.
			SchemaEvolutionToolsuite.main(new String[] { "--config", "src/test/resources/cs/evolution.conf",
					"--dbevolution", "evolutionnofk", "--dbbasename", "wikinofk" });
		} finally {
			// Restores the configuration even if main throws, since the other tests share the
			// static parameters.
			ApplicationParameters.loadApplicationParameters(new String[] { "--config", "src/test/resources/cs/evolution.conf" });
		}
		// With no foreign key in the history, the foreign key CSV holds only its header.
		assertEquals("TableName;IndexChanges - Count;IndexChange - Name;\n",
				new String(Files.readAllBytes(Paths.get(csv + "ForeignKeysChanges.csv")), StandardCharsets.UTF_8));
		assertEquals("TableName;Changes Col Name;Changes Col Size;\nlog;0;0;\npage;1;2;\nuser;1;2;\n",
				new String(Files.readAllBytes(Paths.get(csv + "IndexChanges.csv")), StandardCharsets.UTF_8));
		assertEquals("TableName;Changes Columns;Changes Col Name;\npage;0;0;\nuser;1;2;\nlog;0;0;\n",
				new String(Files.readAllBytes(Paths.get(csv + "PrimaryKeysChanges.csv")), StandardCharsets.UTF_8));
	}

	/** A line statistic: each CSV row carries the X value of its point in the chart. */
	@Test
	public void lineStatisticCsvIndexIsTheChartsXValue() throws Exception {
		Statistic line = new Statistic();
		line.setStatName("stattestline");
		line.setSqlStmt("SELECT schema_unique_name, 7 FROM PRISM_VERSIONS WHERE schema_name LIKE ? ORDER BY tstart LIMIT 1");
		// createXYDataset both builds the series and writes the CSV read below, named after the
		// statistic.
		XYSeriesCollection ds = line.createXYDataset(line);
		// The single row gets X value 1, and the CSV's DomainIndex column carries the same 1, with
		// the revision name in RealDomain.
		assertEquals(1, ds.getSeries(0).getX(0).intValue());
		assertEquals("DomainIndex;RealDomain;RangeValue;\n1;wikistat1;7;\n", read("csv/wikistatstattestline.csv"));
	}

	/** A lifetime counts the revisions holding a table or column; groups are quarters of the longest. */
	@Test
	public void tableAndColumnLifetimes() throws Exception {
		TablesLifetime tables = new TablesLifetime();
		// The longest lifetime is 4 revisions, so log's 2 lands in the second group, and page and
		// user land in the fourth.
		tables.executeTablesLifetime();
		// page and user in 4 revisions, log in 2
		assertEquals(Arrays.asList(0, 1, 0, 2), groupSizes(tables));
		ColumnsLifetime columns = new ColumnsLifetime();
		columns.executeColumnsLifetime();
		// page_id, page_title, user_id, user_name in 4; page_len in 1; user_email, log_id, log_user in 2
		assertEquals(Arrays.asList(0, 4, 0, 4), groupSizes(columns));
	}

	@Test
	public void revisionsPerMonthAndRevisionLifetime() throws Exception {
		MonthlyRevisions monthly = new MonthlyRevisions();
		monthly.execute();
		// Only months that have revisions become items: three of them, the first holding two
		// revisions.
		TimeSeries months = ((TimeSeriesCollection) monthly.getIntervalDataset()).getSeries(0);
		assertEquals(3, months.getItemCount());
		assertEquals(2, months.getValue(new Month(1, 2008)).intValue());
		assertEquals(1, months.getValue(new Month(3, 2008)).intValue());

		RevisionsLifetime revisions = new RevisionsLifetime();
		// Quarters of the longest lifetime, 34 days, are 8.5 days wide, so 15, 21 and 34 fall in
		// the second, third and fourth groups.
		revisions.executeRevisionLifetime();
		// 15, 21 and 34 days; the last revision, still open, is left out
		assertEquals(Arrays.asList(0, 1, 1, 1), groupSizes(revisions));
	}

	@Test
	public void tablesAddedDeletedAndRolledBack() throws Exception {
		TablesAddedDeleted addedDeleted = new TablesAddedDeleted();
		addedDeleted.execute();
		DefaultCategoryDataset ds = addedDeleted.getDs();
		// log added by revision 2 and dropped by revision 4; revision 2 to 3 changes no table
		assertEquals(2, ds.getColumnCount());
		assertEquals(1, ds.getValue("added", "0").intValue());
		assertEquals(0, ds.getValue("deleted", "0").intValue());
		// Deletions are stored as negative values, so log's removal reads -1; the column keys "0"
		// and "1" number the transitions that change a table.
		assertEquals(-1, ds.getValue("deleted", "1").intValue());

		RolledBackTables rolledBack = new RolledBackTables();
		rolledBack.execute();
		// page_len added in revision 2 and removed in 3: page is back to its first structure
		assertEquals(1, rolledBack.getRiskMapping("page"));
		assertEquals(0, rolledBack.getRiskMapping("user"));
	}

	@Test
	public void keyAndIndexChanges() throws Exception {
		PrimaryKeyChanges primary = new PrimaryKeyChanges();
		primary.execute();
		// user's key: (user_id), (user_id), (user_id, user_name), (user_name)
		assertEquals(1, primary.getRiskMapping("user"));
		// colSize counts changes in the key's column count: user goes from one column to two and
		// back to one, which gives 2.
		assertEquals(2, primary.getDs().getValue("colSize", "user").intValue());
		assertEquals(0, primary.getRiskMapping("page"));

		IndexChanges indexes = new IndexChanges();
		indexes.execute();
		// page's name_title: (page_title), (page_title, page_len), (page_title), (page_title)
		assertEquals(1, indexes.getRiskMapping("page"));
		// page's index goes from one column to two and back to one, which likewise gives a colSize
		// of 2.
		assertEquals(2, indexes.getDs().getValue("colSize", "page").intValue());
		assertEquals(0, indexes.getRiskMapping("log"));

		ForeignKeyChanges foreign = new ForeignKeyChanges();
		foreign.execute();
		// Only one table appears in the foreign key dataset, and log's risk stays 0.
		assertEquals(1, foreign.getDs().getColumnCount());
		assertEquals(0, foreign.getRiskMapping("log"));
	}

	@Test
	public void riskWeighsTheChangesOfEachTable() throws Exception {
		ArrayList<Statistic> stats = new ArrayList<Statistic>();
		ColumnsAddedDeleted columns = new ColumnsAddedDeleted();
		columns.execute();
		stats.add(columns);
		RolledBackTables rolledBack = new RolledBackTables();
		rolledBack.execute();
		stats.add(rolledBack);
		PrimaryKeyChanges primary = new PrimaryKeyChanges();
		primary.execute();
		stats.add(primary);
		IndexChanges indexes = new IndexChanges();
		indexes.execute();
		stats.add(indexes);

		RiskAnalysis risk = new RiskAnalysis();
		risk.setStatsRisk(stats);
		risk.executeRiskAnalysis();
		double[] byTable = new double[3];
		for (RiskResult result : risk.getResults())
			byTable[Arrays.asList("page", "user", "log").indexOf(result.getTable())] = result.getTableRisk();
		// weights of statistics.conf: columns 0.1, type 0.2, rollback 0.3, primary key 0.1, index 0.05
		// page: 2 columns added or deleted, 1 index change, 1 rollback
		assertEquals(0.2 + 0.05 + 0.3, byTable[0], 1e-9);
		// user: 1 column added, user_name from varchar to varbinary, 1 key change, 1 index change
		assertEquals(0.1 + 0.2 + 0.1 + 0.05, byTable[1], 1e-9);
		assertEquals(0, byTable[2], 1e-9);
		// The database rate averages the three table risks, with log adding 0: (0.55 + 0.45 + 0) /
		// 3.
		assertEquals((0.55 + 0.45) / 3, risk.getDatabaseSpecs().getDatabaseEvolutionRate(), 1e-9);
		assertEquals("2008-01-05", risk.getDatabaseSpecs().getFirstRelease());
		// Initial size 2: page and user exist in the first revision, while log arrives in revision
		// 2.
		assertEquals(2, risk.getDatabaseSpecs().getInitialSize());
	}
}
