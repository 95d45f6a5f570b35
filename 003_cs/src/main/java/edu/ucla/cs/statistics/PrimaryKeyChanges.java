/*
 * Counts, per table, how often its primary key columns differ between consecutive schema versions,
 * split into name changes and size changes. primaryKeyChangesDataset lists the tables that hold a
 * key in some version and gets each table's key columns per version. It compares neighbouring
 * versions and writes one CSV row and two dataset values per table. The name-change totals are
 * kept per table for RiskAnalysis, which reads them through getRiskMapping.
 */
package edu.ucla.cs.statistics;

import edu.ucla.cs.dbevolution.ApplicationParameters;
import edu.ucla.cs.dbevolution.DbBackend.ColumnsInPrimaryBySchemaVersion;
import edu.ucla.cs.dbevolution.DbBackend.DbColumn;
import edu.ucla.cs.dbevolution.DbBackend.DbKeyColumnUsage;
import edu.ucla.cs.dbevolution.DbBackend.DbTableConstraints;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jfree.data.category.DefaultCategoryDataset;

/**
 * counts the number of columns removed or added to primary key in each revision
 */
public class PrimaryKeyChanges extends Statistic implements StatisticRisk {
	
	/**
	 * Table name to summed key name changes; null until primaryKeyChangesDataset runs.
	 */
	private HashMap<String, Integer> tablesPrimaryChanges;

	public PrimaryKeyChanges() {

		setTitle("Primary Keys Changes");
		setStatDescription("The statistic show the number of primary keys modified during "
				+ "the lifetime of a table\n The aggregation level is the table name."
				+ " This can be used as an index of database stability");
		setSqlStmt("The sql analyze the number of columns belonging "
				+ "to the key in each revision of the databas during the table lifetime");
		setRange("Primary key Changes");
		setDomain("Tables");
		setStatName("statPrimaryKeysChanges");
		setChartOrientation("h");
		setChartType("bar");
		setTitlePage("Statistic: Primary Keys Changes");
		//TODO risolvere path dei file
		setStatPage(ApplicationParameters.getDbbasename()+getStatName()+".html");
		// Files the statistic under the constraints menu group.
		setStatGroup("constraints");
	}

	public void execute() throws SQLException {
		this.setDs(primaryKeyChangesDataset());
		executeStatistic(this);
	}

	public void setDataset(DefaultCategoryDataset ds) {
		this.setDs(ds);
	}

	/* NEED REVISION */
	public DefaultCategoryDataset primaryKeyChangesDataset() throws SQLException {

		int columnNameChanges = 0; // number of changed columns names of the key
		int columnSizeChanges = 0; // number of changed columns size (?)
		int tableNameChanges = 0;
		int tableSizeChanges = 0;

		// Base name plus % wildcard, used as the schema pattern for every versioned schema.
		String dbName = ApplicationParameters.getDbbasename() + "%";
		// Local map shadows the field and replaces it only at the end.
		HashMap<String, Integer> tablesPrimaryChanges = new HashMap<String, Integer>();
		DefaultCategoryDataset ds = new DefaultCategoryDataset();

		/* get the set of table involved in a key during the database lifetime */
		ArrayList<DbTableConstraints> tables = DbTableConstraints.getTablesWithKeys(dbName);
		createCSVFile(this);
		addValueToCsv(this, new String[] { "TableName", "Changes Columns",
				"Changes Col Name" });

		for (int countTbl = 0; countTbl < tables.size(); countTbl++) {

			String tableName = tables.get(countTbl).getTABLE_NAME();
			System.out.println("PERFORMING TABLE: " + tableName);
			// Key columns per schema version; neighbouring entries are compared in list order.
			List<ColumnsInPrimaryBySchemaVersion> result = DbKeyColumnUsage.getColumnsInPrimary(tableName, dbName);

			// k versions give k-1 comparisons; 0 or 1 versions leave both counts at zero. The
			// casts need ArrayList instances.
			for (int j = 0; j < result.size() - 1; j++) {

				ArrayList<DbKeyColumnUsage> column1 = (ArrayList<DbKeyColumnUsage>) result.get(j)
						.getColumns();
				ArrayList<DbKeyColumnUsage> column2 = (ArrayList<DbKeyColumnUsage>) result
						.get(j + 1).getColumns();
				// count the number of columns added/deleted during the table
				// lifetime
				columnNameChanges += DbColumn.compareColumnsName(column1, column2);
				columnSizeChanges += DbColumn.compareColumnsSize(column1, column2);

			}

			tableNameChanges += columnNameChanges;
			tableSizeChanges += columnSizeChanges;

			// Only name changes feed the risk map; a repeated table name overwrites its earlier
			// entry.
			tablesPrimaryChanges.put(tableName, tableNameChanges);

			addValueToCsv(this, new String[] { tableName,
					String.valueOf(tableNameChanges),
					String.valueOf(tableSizeChanges) });

			addValueToDataset(ds, tableNameChanges, "colname", tableName);
			addValueToDataset(ds, tableSizeChanges, "colSize", tableName);

			// All four counters are reset so each table starts from zero.
			tableNameChanges = 0;
			tableSizeChanges = 0;
			columnNameChanges = 0;
			columnSizeChanges = 0;

		}
		setTablesPrimaryChanges(tablesPrimaryChanges);
		return ds;

	}

	@Override
	public int getRiskMapping(String tableName) {
		int element;
		try{
		element = this.tablesPrimaryChanges.get(tableName);
		}catch(NullPointerException nEx){
			element=0;
		}
		return element;
	}

	/**
	 * @param tablesPrimaryChanges the tablesPrimaryChanges to set
	 */
	public void setTablesPrimaryChanges(HashMap<String, Integer> tablesPrimaryChanges) {
		this.tablesPrimaryChanges = tablesPrimaryChanges;
	}
	
	
}
