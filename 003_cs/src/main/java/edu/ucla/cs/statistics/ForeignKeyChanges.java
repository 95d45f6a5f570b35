/*
 * For every table that has foreign-key constraints, this rebuilds each constraint's column list
 * per table version. It then sums how often consecutive versions differ in column names and in
 * column sizes, as counted by DbColumn's compare methods. foreignKeyChangesDataset writes one CSV
 * row and two chart values per table and stores the name-change totals for getRiskMapping. execute
 * renders the chart only when that dataset is not empty.
 */
package edu.ucla.cs.statistics;

import edu.ucla.cs.dbevolution.ApplicationParameters;
import edu.ucla.cs.dbevolution.DbBackend.DbColumn;
import edu.ucla.cs.dbevolution.DbBackend.DbStatistics;
import edu.ucla.cs.dbevolution.DbBackend.DbTable;
import edu.ucla.cs.dbevolution.DbBackend.DbTableConstraints;
import edu.ucla.cs.dbevolution.DbBackend.DbVersion;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.jfree.data.category.DefaultCategoryDataset;

public class ForeignKeyChanges extends Statistic implements StatisticRisk
{

	private HashMap<String, Integer> tablesPrimaryChanges;

	//constructor
	public ForeignKeyChanges() {
		this.setTitle("Foreign Keys Changes");
		this.setStatDescription("The statistic show the number of primary keys modified during the lifetime of a table\n"
				+ " The aggregation level is the table name. This can be used as an index of database stability");
		this.setSqlStmt("The sql analyze the number of columns belonging to the key in each revision of the databas during the table lifetime");
		this.setRange("Foreign key Changes");
		this.setDomain("Tables");
		this.setStatName("statForeignKeysChanges"); //without prefix/suffix
		this.setChartOrientation("h");
		this.setChartType("bar");
		this.setTitlePage("Statistic: Foreign Keys Changes");
		this.setStatPage(ApplicationParameters.getDbbasename() + this.getStatName() + ".html");
		this.setStatGroup("constraints");
	}

	public void execute() throws SQLException {
		DefaultCategoryDataset ds = foreignKeyChangesDataset();

		// executeStatistic runs only when the dataset has rows or columns; otherwise only the alt
		// text is set.
		if (!(ds.getColumnCount() == 0 && ds.getRowCount() == 0))
		{
			this.setDs(ds);
			this.executeStatistic(this);
		} 
		else 
		{
			this.setImageAlt("No data available for this statistics");
		}
	}
	
	public void setDataset(DefaultCategoryDataset dataset) {
		this.setDs(dataset);
	}

	public DefaultCategoryDataset foreignKeyChangesDataset() throws SQLException {
		// The name and size counters add up per constraint and then roll into per-table totals.
		// Both levels are reset after use, so nothing carries over between constraints or tables.
		int columnNameChanges = 0, columnSizeChanges = 0, tableNameChanges = 0, tableSizeChanges = 0;
		String dbName = ApplicationParameters.getDbbasename() + "%";
		HashMap<String, Integer> tablesIndexChanges = new HashMap<String, Integer>();
		DefaultCategoryDataset defaultCategoryDataset = new DefaultCategoryDataset();
		HashMap<DbTable, List<DbTableConstraints>> tables = DbTableConstraints.getTablesWithForeignKeys(dbName);

		// The CSV file is created before the loop so each table can append one row; its second and
		// third fields hold the name-change and the size-change totals.
		createCSVFile(this);
		addValueToCsv(this, new String[] { "TableName", "IndexChanges - Count", "IndexChange - Name" });

		Iterator itTableWithIndexes = tables.keySet().iterator();
		while (itTableWithIndexes.hasNext()) {
			DbTable table = (DbTable) itTableWithIndexes.next();
			String tableName = table.getTABLE_NAME();
			// The map values are cast to ArrayList, so DbTableConstraints.getTablesWithForeignKeys
			// must supply ArrayList instances.
			ArrayList<DbTableConstraints> indexes = (ArrayList<DbTableConstraints>) tables.get(table);

			for (int i = 0; i < indexes.size(); i++) {
				DbTableConstraints index = indexes.get(i);
				System.out.println("INDEX_CHANGES - PERFORMING TABLE: " + tableName + ", INDEX: " + index.getCONSTRAINT_NAME());

				// Reconstruct index. Key is the table version.
				LinkedHashMap<DbVersion, List<DbColumn>> result = DbStatistics.getColumnsInIndex(dbName, tableName, index.getCONSTRAINT_NAME());
				Set<DbVersion> set = result.keySet();
				Object[] dbs = set.toArray();
				// Pairs each version with the next in map order, so a constraint seen in one
				// version adds 0. With three versions the pairs are (v1, v2) and (v2, v3); if
				// compareColumnsName returns 1 and 0 for them, the constraint adds 1 to the
				// table's name total.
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

			// Only the name-change totals feed the risk map; size changes reach just the CSV and
			// the dataset.
			tablesIndexChanges.put(tableName, tableNameChanges);

			addValueToCsv(this, new String[] { 
					tableName, 
					String.valueOf(tableNameChanges),
					String.valueOf(tableSizeChanges) });

			// Each table contributes two dataset values, labeled colname and colSize, both keyed
			// by the table name.
			addValueToDataset(defaultCategoryDataset, tableNameChanges, "colname", tableName);
			addValueToDataset(defaultCategoryDataset, tableSizeChanges, "colSize", tableName);
			tableNameChanges = 0;
			tableSizeChanges= 0;
		}
		setTablesPrimaryChanges(tablesIndexChanges);
		
		return defaultCategoryDataset; 
	}

	@Override
	public int getRiskMapping(String tableName) {
		try {
			// A table with no foreign keys, or any call before foreignKeyChangesDataset has run,
			// unboxes null; the resulting NullPointerException is caught and 0 is returned.
			return tablesPrimaryChanges.get(tableName);
		} catch (NullPointerException nEx) {
			return 0;
		}
	}

	public void setTablesPrimaryChanges(HashMap<String, Integer> tablesPrimaryChanges) {
		this.tablesPrimaryChanges = tablesPrimaryChanges;
	}
}
