package edu.ucla.cs.statistics;

import edu.ucla.cs.dbevolution.ApplicationParameters;

import java.sql.SQLException;
import java.util.HashMap;

import org.jfree.data.category.DefaultCategoryDataset;

/**
 * counts the number of columns removed or added to primary key in each revision
 */
public class IndexChanges extends Statistic implements StatisticRisk {
	
	/**
	 * Table name to change count; no table is ever added here, only the whole map is replaced by
	 * the setter.
	 */
	private HashMap<String, Integer> tablesIndexChanges;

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
		// indexChangesDataset always throws, so executeStatistic is never reached.
		this.setDs(indexChangesDataset());
		executeStatistic(this);
	}

	public void setDataset(DefaultCategoryDataset ds) {
		this.setDs(ds);
	}

	/* NEED REVISION */
	public DefaultCategoryDataset indexChangesDataset() throws SQLException {
		throw new Error("Unresolved compilation problem: \n\tType mismatch: cannot convert from List<DbTableExtended> to List<IndexesInTable>\n");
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
