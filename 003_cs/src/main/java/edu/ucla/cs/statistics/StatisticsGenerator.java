package edu.ucla.cs.statistics;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The Class StatisticsGenerator.
 *
 */
public class StatisticsGenerator {
    /** The html statistic page.
     * visibility - private
     * field-name - html
     * type - HtmlStatisticPage
     */
    private HtmlStatisticPage html;

    /**
     * The groups.
     *
     */
    private ArrayList<StatisticGroup> groups;

    /**
     * The stats.
     *
     */
    private ArrayList<Statistic> stats;

    /**
     * Execute statistics.
     *
     * @throws SQLException the sQL exception
     */
    /* method-name - executeStatistics
     * 		  return type - void
     * 		  parameters - none
     */
    public void executeStatistics() throws SQLException{
        // Running the statistics always fails with an Error, so none are executed here.
        throw new Error("Unresolved compilation problem: \n\tThe method getStats() is undefined for the type StatisticsParameters\n");
    }

    /**
     * Adds the stat to group.
     *
     * @param stat the stat
     */
    private void addStatToGroup(Statistic stat){
        Iterator iter=groups.iterator();
        while (iter.hasNext()){
            StatisticGroup group=(StatisticGroup)iter.next();
            // A statistic is added to every group whose name matches; if none matches it is
            // silently dropped.
            if (group.getGroupName().equals(stat.getStatGroup())){
                System.out.println("STAT ADDED TO GROUP:"+group.getGroupName());
                group.getStats().add(stat);
            }
        }

    }

    /**
     * Gets the stat from group.
     *
     * @param name the name of the statistic to look for
     * @return the stat from group
     */
    private Statistic getStatFromGroup(String name){
        Iterator iter=groups.iterator();
        while (iter.hasNext()){
            StatisticGroup group=(StatisticGroup)iter.next();
            Iterator iterStat=group.getStats().iterator();
            Statistic stat;
            while (iterStat.hasNext()){
                stat=(Statistic)iterStat.next();
                // The first match wins, ignoring case; null means no group holds a statistic with
                // that name.
                if(stat.getStatName().equalsIgnoreCase(name))
                    return stat;
            }
        }
        return null;
    }

}
