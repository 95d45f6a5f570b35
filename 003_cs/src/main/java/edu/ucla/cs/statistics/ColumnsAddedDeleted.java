/*
 * Measures column churn per table. For every table name in the base database's history, it walks
 * the table's versions in the order the column map returns them. Between each consecutive pair it
 * counts columns that disappear or appear, matching them by name only. The per-table totals go
 * into a map that getRiskMapping reads, so execute must run first for any table to score above
 * zero.
 */
package edu.ucla.cs.statistics;

import edu.ucla.cs.dbevolution.ApplicationParameters;
import edu.ucla.cs.dbevolution.DbBackend.DbColumn;
import edu.ucla.cs.dbevolution.DbBackend.DbTable;
import edu.ucla.cs.dbevolution.DbBackend.DbVersion;
import edu.ucla.cs.dbevolution.persistence.sqlDAO.DbTableDAO;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public class ColumnsAddedDeleted extends Statistic implements StatisticRisk {

	private HashMap<String, Integer> columnsEvolutionChanges;

	//constructor
	public ColumnsAddedDeleted() {
		this.setTitle("Table Added and Deleted");
		this.setStatDescription("The statistic show the number of columns added and deleted per table every change of revision ;"+
				"\n The statistic doesn't show the detail of the transition between one revision and the other, while in this way it is possibile to better understand the change between the revisions looking into the modifications occured to the database schema");
		this.setSqlStmt("The sql compare the name of the tables of every revision with the table name of the previuos and following revision");
		this.setRange("Added/Deleted");
		this.setDomain("Revisions");
		this.setStatName("statTablesAddedDeleted"); //without prefix/suffix
		this.setChartOrientation("v");
		this.setChartType("bar");
		this.setTitlePage("Statistic: Tables Added/Deleted");
		this.setStatPage(ApplicationParameters.getDbbasename() + this.getStatName() + ".html");
		this.setStatGroup("tables");
	}

	public void execute() throws SQLException {
		int tableChanges = 0;
		HashMap<String, Integer> columnsEvolutionChanges = new HashMap<String, Integer>();
		// The trailing % makes the base name a LIKE prefix pattern for getTables, so every schema
		// whose name begins with it is matched.
		String dbName = ApplicationParameters.getDbbasename() + "%";

		ArrayList<DbTable> tables = DbTableDAO.getTables(dbName);
		for (DbTable table : tables) {
			System.out.println("COLUMN EVOLUTION - PERFORMING TABLE: "+ table.getTABLE_NAME());
			LinkedHashMap<DbVersion, List<DbColumn>> columnsInTable = DbTable.getColumnsInTable(dbName, table.getTABLE_NAME());

			Set<DbVersion> set = columnsInTable.keySet();
			Object[] dbs = set.toArray();
			// Stops one short of the end so each index pairs a version with its successor; a table
			// with zero or one version adds nothing. The map values are cast to ArrayList, so they
			// must be ArrayList instances.
			for (int i = 0; i < columnsInTable.size() - 1; i++) {
				ArrayList<DbColumn> columns = (ArrayList<DbColumn>) columnsInTable.get(dbs[i]);
				ArrayList<DbColumn> columnsNext = (ArrayList<DbColumn>) columnsInTable.get(dbs[i + 1]);

				// Counting both directions gives removed plus added. {id, name, age} to {id, name,
				// email} adds 1 for age and 1 for email, 2 in all. A renamed column counts twice
				// and a type change not at all.
				tableChanges += countDifferentColumns(columns, columnsNext);
				tableChanges += countDifferentColumns(columnsNext, columns);
			}
			System.out.println(tableChanges);
			columnsEvolutionChanges.put(table.getTABLE_NAME(), tableChanges);
			tableChanges = 0;
		}
		setColumnsEvolutionChanges(columnsEvolutionChanges);

	}

	//counts the columns of the first list whose name is not in the second list
	public static int countDifferentColumns(ArrayList<DbColumn> first, ArrayList<DbColumn> second){

		boolean existInSecond = false;
		int countDiff=0;

		for (DbColumn column : first){
			for (DbColumn columnSecond : second){
				if (column.getCOLUMN_NAME().equals(columnSecond.getCOLUMN_NAME())){
					existInSecond = true;
				}
			}
			// For first {a, b, c} and second {a, c} only b is missing, so 1 is returned. An empty
			// first returns 0, and an empty second returns the size of first. A name repeated in
			// first is counted once per occurrence.
			if (!existInSecond)
				countDiff++;
			existInSecond = false;
		}

		return countDiff;
	}

	@Override
	public int getRiskMapping(String tableName) {
		try {
			// A table not in the map gives null, and unboxing it throws NullPointerException,
			// which is caught to return 0; the same happens before execute has set the map.
			return columnsEvolutionChanges.get(tableName);
		} catch (NullPointerException nEx) {
			return 0;
		}
	}

	public void setColumnsEvolutionChanges(HashMap<String, Integer> columnsEvolutionChanges) {
		this.columnsEvolutionChanges = columnsEvolutionChanges;
	}

}
