/*
 * For each table whose name matches the database base-name prefix, counts rollbacks. It reads the
 * table's columns per version and keeps a checkpoint whenever the column count differs from the
 * last kept one. It then counts the pairs of checkpoints that have equal column counts and names.
 * Each count goes to a CSV row, to the bar dataset when nonzero, and to tableRollbacks.
 * getRiskMapping reads tableRollbacks, so before execute has run it returns 0 for every table.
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
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.jfree.data.category.DefaultCategoryDataset;

/**
 * The Class RolledBackTables. extends Statistic implements StatisticRisk
 *
 */
public class RolledBackTables extends Statistic implements StatisticRisk
{

    /** The table rollbacks. */
    private HashMap<String, Integer> tableRollbacks;

    /**
     * Instantiates a new rolled back tables.
     */
    public RolledBackTables(){
        // set configuration parameters
        this.setTitle("Rolledback tables");
        this.setStatDescription("The statistic analyze the evolution's story of the table, " +
                "looking into possible situations of rollbacks; a \"rollback\" occurs when a situation like the one described here occurs: at the time n-1 " +
                "the table has a structure x; then at the " +
                "time n, the table is modified by the database administrator"+
                "changing his structure; the new structure is called y; the database " +
                "evolvs and the db admin decide, at" +
                " the time n+1, to change again the structure of the" +
                " table into x;the table has undergone a rollback changing its structure" +
                " from x to y and then back to x again" );
        this.setSqlStmt("The sql analyze the structure, in terms of columns, of the table during each revision comparing" +
                " it with the structure of the revision + 1; creates a checkpoint every change of structure and then analyze each checkpoint"+
                "looking for possible rollback situations");
        this.setRange("rollbacks");
        this.setDomain("Tables");
        this.setStatName("statRolledbackTables");
        this.setChartOrientation("h");
        this.setChartType("bar");
        this.setTitlePage("Statistic: Rolledback Tables");
        // executeStatistic later replaces this with the page extension from StatisticsParameters.
        this.setStatPage(ApplicationParameters.getDbbasename()+this.getStatName() + ".html");
        this.setStatGroup("tables");
    }

    /**
     * Computes the rollbacks of every table and creates the chart.
     *
     * @throws SQLException the sQL exception
     */
    public void execute() throws SQLException{
        // A non-null category dataset makes the bar branch of executeStatistic chart it directly
        // instead of running the SQL query.
        this.setDs(getTablesRolledBack());
        executeStatistic(this);
    }

    /**
     * Gets the tables rolled back.
     *
     * @return the tables rolled back
     * @throws SQLException the sQL exception
     */
    private DefaultCategoryDataset getTablesRolledBack() throws SQLException{
        DbVersion dbVersion = null;
        DefaultCategoryDataset ds=new DefaultCategoryDataset();
        HashMap<String, Integer> tableRollbacks =new HashMap<String, Integer>();
        ArrayList<DbTable> tables=DbTableDAO.getTables(ApplicationParameters.getDbbasename()+"%");
        ArrayList<Savepoint> points=null;
        Savepoint sPrev=null;

        if (tables != null){
            // addValueToCsv appends to the file that createCSVFile records, so the file has to be
            // created (or emptied) first.
            this.createCSVFile(this);
            this.addValueToCsv(this,new String[]{"TableName","Rollbacks"});
            for (DbTable table : tables){
                int rollbackCount=0;
                System.out.println("ROLLBACK - PERFORMING TABLE: "+table.getTABLE_NAME());
                // Checkpoints and the previous checkpoint are reset so that no table's history
                // leaks into the next table's comparison.
                points= new ArrayList<Savepoint>();  // INIT ARRAY
                sPrev=null;
                LinkedHashMap<DbVersion, List<DbColumn>> result=DbTable.getColumnsInTable(ApplicationParameters.getDbbasename()+"%", table.getTABLE_NAME() );
                if (result != null){
                    for(Iterator<DbVersion> itResult=result.keySet().iterator();itResult.hasNext();){
                        dbVersion=itResult.next();
                        Savepoint s=new Savepoint();
                        s.setColumnsCount(result.get(dbVersion).size());
                        s.setColumnsName((ArrayList<DbColumn>)result.get(dbVersion));
                        if (sPrev != null){
                            // Only the count is compared here, so a change that renames columns
                            // but keeps their number creates no checkpoint.
                            if (sPrev.getColumnsCount() != s.getColumnsCount()){  // IF THESE DIFFER THE TABLE HAS BEEN CHANGED!
                                sPrev=s;
                                points.add(s);
                            }
                        }else{
                            // the initial structure is a checkpoint too
                            sPrev=s;
                            // The first version always becomes the first checkpoint, so a table
                            // with one or more versions has at least one point.
                            points.add(s);
                        }
                    }
                }
                // Kept checkpoints always differ in count from their neighbour, so only
                // non-adjacent ones can match.
                rollbackCount+=this.checkTableRolledBack(points);
                tableRollbacks.put(table.getTABLE_NAME(), new Integer(rollbackCount));
                // Tables with zero rollbacks stay out of the chart but still get a CSV row and a
                // map entry.
                if (rollbackCount != 0)
                    this.addValueToDataset(ds, rollbackCount, "rollbacks", table.getTABLE_NAME() );
                this.addValueToCsv(this,new String[]{table.getTABLE_NAME(), String.valueOf(rollbackCount)});
            }
            setTableRollbacks(tableRollbacks);
            return ds;
        }
        // With no table list, no CSV is written and tableRollbacks is left unset.
        return ds;
    }

    /**
     * Check table rolled back.
     *
     * @param points the points
     * @return the number of rollbacks found among the checkpoints
     */
    private int checkTableRolledBack(ArrayList<Savepoint> points){
        int rollbackCount=0;
        // Each checkpoint is compared with every earlier one, and each matching pair adds one. For
        // example, x,y,x gives 1 (positions 2 and 0), while x,y,x,y,x gives 4 ((4,2), (4,0),
        // (3,1), (2,0)).
        for(int countPoints=points.size()-1;countPoints >= 0;countPoints--){
            Savepoint s = points.get(countPoints);
            int countPointsPrev=0+countPoints-1;
            while(countPointsPrev >=0){
                if (s.compareSavepoints(s, points.get(countPointsPrev))){
                    rollbackCount++;
                }
                countPointsPrev--;
            }
        }
        return rollbackCount ;
    }

    /* (non-Javadoc)
     * @see edu.ucla.cs.statistics.StatisticRisk#getRiskMapping(java.lang.String)
     */
    @Override
    public int getRiskMapping(String tableName)
    {
        try{
            // A null map or a missing table name both raise NullPointerException, from the call on
            // null or from unboxing a null Integer, so either case maps to 0.
            return tableRollbacks.get(tableName);
        }catch(NullPointerException nEx){
            return 0;
        }
    }

    /**
     * @param tableRollbacks the tableRollbacks to set
     */
    public void setTableRollbacks(HashMap<String, Integer> tableRollbacks) {
        this.tableRollbacks = tableRollbacks;
    }
}
