package edu.ucla.cs.statistics;

import edu.ucla.cs.dbevolution.ApplicationParameters;
import edu.ucla.cs.dbevolution.DbBackend.DbTable;
import edu.ucla.cs.dbevolution.DbBackend.DbVersion;
import edu.ucla.cs.dbevolution.persistence.sqlDAO.DbTableDAO;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Vector;

import org.jfree.data.category.DefaultCategoryDataset;

/**
 * This statistic show the number of tables added and deleted every change of revision;
 * The tables count statistic doesn't show the detail of the transition between one revision and the other,
 * while in this way it is possibile to better understand the change between the revisions looking into
 * the modifications occured to the database schema 
 *
 */
public class TablesAddedDeleted extends Statistic{
	
	/**
	 * Sets the chart and page metadata; the statistic page name is the database base name plus the
	 * statistic name and ".html".
	 */
	public TablesAddedDeleted() throws SQLException{
		super();
		this.setTitle("Table Added and Deleted");
		this.setStatDescription("The statistic show the number of tables added and deleted every change of revision;\n" +
				" The tables count statistic doesn't show the detail of the transition between one revision and the other," +
				" while in this way it is possibile to better understand the change between the revisions looking into" +
				" the modifications occured to the database schema");
		this.setSqlStmt("The sql compare the name of the tables of every revision with the table name of the previuos and following revision");
		this.setRange("Added/Deleted");
		this.setDomain("Revisions");
		this.setStatName("statTablesAddedDeleted");
		this.setChartOrientation("v");
		this.setChartType("bar");
		this.setTitlePage("Statistic: Tables Added/Deleted");
		this.setStatPage(ApplicationParameters.getDbbasename()+getStatName()+".html");
		this.setStatGroup("tables");
	}
	
	public void execute() throws SQLException{
		this.setDs(addedDeletedDataset());
		executeStatistic(this);
	}
	
	/**
	 * Retrieves the number of table added and deleted for each revision 
	 * @return the number of table added and deleted for each revision 	
	 * @throws SQLException
	 */
	private DefaultCategoryDataset addedDeletedDataset() throws SQLException {
		// Domain index on the chart; it only advances for revision pairs that actually changed, so
		// unchanged transitions leave no gap on the x axis.
		int addedDeleted = 0;
		DefaultCategoryDataset ds =new DefaultCategoryDataset();
		Vector<DbVersion> dbs = DbVersion.getDbInstalled();
		//Create the CSV's file used to save the measure
		createCSVFile(this);
		// Header row for the CSV; each data row carries the domain index, the earlier revision
		// name, the kind of change and the count.
		addValueToCsv(this,new String[]{"DomainValue","DomainValueRevisions","DomainValueAdded/Deleted","RangeValue"});
		// Compares each revision with the next, so n installed versions give n-1 transitions and
		// fewer than two give an empty dataset.
		for (int count=0;count<dbs.size()-1;count++){
			boolean toAdd=false;
			String dbPrev=dbs.get(count).getSchemaUniqueName();
			String dbNext=dbs.get(count+1).getSchemaUniqueName();
			ArrayList<DbTable> tablesPrev = DbTableDAO.getTables(dbPrev);
			ArrayList<DbTable> tablesNext = DbTableDAO.getTables(dbNext);
			//Calculate the number of table added and deleted betwwn two revisions
			int tablesAdded = DbTable.getDifference(tablesNext,tablesPrev);
			int tablesDeleted = DbTable.getDifference(tablesPrev,tablesNext);
			// CSV rows are written for every transition, even ones with no change, unlike the
			// chart dataset.
			addValueToCsv(this,new String[]{String.valueOf(addedDeleted),dbPrev,"added",String.valueOf(tablesAdded)});
			addValueToCsv(this,new String[]{String.valueOf(addedDeleted),dbPrev,"deleted",String.valueOf(tablesDeleted)});
			if (tablesAdded != 0 || tablesDeleted !=0){
				addValueToDataset(ds, tablesAdded, "added",String.valueOf(addedDeleted));
				// Deletions are negated so they plot below the axis; e.g. 3 added and 2 deleted
				// plot as +3 and -2 at the same index.
				addValueToDataset(ds, tablesDeleted*-1, "deleted",String.valueOf(addedDeleted));
				toAdd=true;
			}
			if (toAdd) addedDeleted++;
		}
		return ds;
	}
}
