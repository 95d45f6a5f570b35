/*
 * Counts, per table, how often the columns of each of its indexes differ between consecutive
 * schema versions, split into name changes and size changes. indexChangesDataset fetches the
 * tables with their indexes, compares each index's column lists version by version, and writes one
 * CSV row and two dataset values per table. execute stores that dataset before calling the shared
 * executeStatistic step. The name-change totals are also kept per table so RiskAnalysis can read
 * them through getRiskMapping once execute has run.
 */
package edu.ucla.cs.statistics;

import edu.ucla.cs.dbevolution.ApplicationParameters;
import edu.ucla.cs.dbevolution.DbBackend.DbColumn;
import edu.ucla.cs.dbevolution.DbBackend.DbStatistics;
import edu.ucla.cs.dbevolution.DbBackend.DbTableConstraints;
import edu.ucla.cs.dbevolution.DbBackend.DbTableExtended;
import edu.ucla.cs.dbevolution.DbBackend.DbVersion;
import edu.ucla.cs.dbevolution.persistence.sqlDAO.DbTableDAO;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.jfree.data.category.DefaultCategoryDataset;

/**
 * counts the number of columns removed or added to primary key in each revision
 */
public class IndexChanges extends Statistic implements StatisticRisk {
	
	/**
	 * Table name to summed index name changes; null until indexChangesDataset runs.
	 */
	private HashMap<String, Integer> tablesIndexChanges;

	/**
	 * Sets a horizontal bar chart over tables and files the statistic under the indexes menu
	 * group.
	 */
	public IndexChanges() {

		setTitle("Index Changes");
		setStatDescription("The statistic show the number of primary keys modified during "
				+ "the lifetime of a table\n The aggregation level is the table name."
				+ " This can be used as an index of database stability");
		setSqlStmt("The sql analyze the number of columns belonging "
				+ "to the key in each revision of the databas during the table lifetime");
		setRange("Operations");
		setDomain("Tables");
		setStatName("statIndexChanges");
		setChartOrientation("h");
		setChartType("bar");
		setTitlePage("Statistic: Index Changes");
		//TODO risolvere path dei file
		setStatPage(ApplicationParameters.getDbbasename()+getStatName()+".html");
		setStatGroup("indexes");
	}

	public void execute() throws SQLException {
		// The dataset is set before executeStatistic so this statistic already carries it when
		// handed over.
		this.setDs(indexChangesDataset());
		executeStatistic(this);
	}

	public void setDataset(DefaultCategoryDataset ds) {
		this.setDs(ds);
	}

	/* NEED REVISION */
	public DefaultCategoryDataset indexChangesDataset() throws SQLException {
		// Per-index counters (column...) are folded into per-table counters (table...), and both
		// are reset, so nothing carries over between indexes or tables.
		int columnNameChanges = 0, columnSizeChanges = 0, tableNameChanges = 0, tableSizeChanges = 0;
		// Base name plus a % wildcard, used as the schema pattern so every versioned schema
		// sharing the base name is matched.
		String dbName = ApplicationParameters.getDbbasename() + "%";
		// Local map shadows the field and replaces it only at the end, through
		// setTablesPrimaryChanges.
		HashMap<String, Integer> tablesIndexChanges = new HashMap<String, Integer>();
		DefaultCategoryDataset ds = new DefaultCategoryDataset();
		List<DbTableExtended> tables = DbTableDAO.getTablesWithIndexes(dbName);

		// CSV header row precedes the per-table rows written below.
		createCSVFile(this);
		addValueToCsv(this, new String[] { "TableName", "Changes Col Name", "Changes Col Size" });

		for (DbTableExtended table : tables) {
			String tableName = table.getTABLE_NAME();
			for (DbTableConstraints index : table.getIndexes()) {
				System.out.println("INDEX_CHANGES - PERFORMING TABLE: " + tableName + ", INDEX: " + index.getCONSTRAINT_NAME());
				// columns of the index in each version of the table, compared with the next version
				LinkedHashMap<DbVersion, List<DbColumn>> result = DbStatistics.getColumnsInIndex(dbName, tableName, index.getCONSTRAINT_NAME());
				// A LinkedHashMap keeps insertion order, so dbs[j] and dbs[j+1] are adjacent
				// versions as returned.
				Object[] dbs = result.keySet().toArray();
				// n versions give n-1 comparisons: 3 versions compare v1 with v2 and v2 with v3,
				// and a single version adds nothing. The casts need the lists to be ArrayList
				// instances.
				for (int j = 0; j < result.size() - 1; j++) {
					ArrayList<DbColumn> column1 = (ArrayList<DbColumn>) result.get(dbs[j]);
					ArrayList<DbColumn> column2 = (ArrayList<DbColumn>) result.get(dbs[j + 1]);
					columnNameChanges += DbColumn.compareColumnsName(column1, column2);
					columnSizeChanges += DbColumn.compareColumnsSize(column1, column2);
				}
				tableNameChanges += columnNameChanges;
				tableSizeChanges += columnSizeChanges;
				columnNameChanges = 0;
				columnSizeChanges = 0;
			}
			// Only name changes feed the risk map; size changes go only to CSV and chart. A
			// repeated table name overwrites its earlier entry.
			tablesIndexChanges.put(tableName, tableNameChanges);
			addValueToCsv(this, new String[] { tableName, String.valueOf(tableNameChanges), String.valueOf(tableSizeChanges) });
			// Two series per table, colname and colSize, with the table as column key.
			addValueToDataset(ds, tableNameChanges, "colname", tableName);
			addValueToDataset(ds, tableSizeChanges, "colSize", tableName);
			tableNameChanges = 0;
			tableSizeChanges = 0;
		}
		setTablesPrimaryChanges(tablesIndexChanges);
		return ds;
	}

	@Override
	public int getRiskMapping(String tableName) {
		int element;
		try{
		element = this.tablesIndexChanges.get(tableName);
		}catch(NullPointerException nEx){
			element=0;
		}
		return element;
	}
	
	/**
	 * @param tablesPrimaryChanges the tablesPrimaryChanges to set
	 */
	public void setTablesPrimaryChanges(HashMap<String, Integer> tablesPrimaryChanges) {
		this.tablesIndexChanges = tablesPrimaryChanges;
	}

}
