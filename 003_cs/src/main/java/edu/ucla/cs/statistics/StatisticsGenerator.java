package edu.ucla.cs.statistics;

import edu.ucla.cs.dbevolution.Utils;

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
        Utils.checkCreateDir(StatisticsParameters.getStatPagePath());
        groups = new StatisticGroupParser().parse(StatisticsParameters.getGroups());
        html = new HtmlStatisticPage(groups);
        stats = new StatisticFileParser().parse(StatisticsParameters.getStatList());
        System.out.println("STATISTICS TO EXECUTE: " + StatisticsParameters.getStats());

        for (Statistic stat : stats) {
            if (stat instanceof TablesLifetime)
                ((TablesLifetime) stat).executeTablesLifetime();
            else if (stat instanceof ColumnsLifetime)
                ((ColumnsLifetime) stat).executeColumnsLifetime();
            else if (stat instanceof RevisionsLifetime)
                ((RevisionsLifetime) stat).executeRevisionLifetime();
            else if (stat instanceof MonthlyRevisions)
                ((MonthlyRevisions) stat).execute();
            else if (stat instanceof TablesAddedDeleted)
                ((TablesAddedDeleted) stat).execute();
            else if (stat instanceof PrimaryKeyChanges)
                ((PrimaryKeyChanges) stat).execute();
            else if (stat instanceof ForeignKeyChanges)
                ((ForeignKeyChanges) stat).execute();
            else if (stat instanceof IndexChanges)
                ((IndexChanges) stat).execute();
            else if (stat instanceof RolledBackTables)
                ((RolledBackTables) stat).execute();
            else if (stat instanceof ColumnsAddedDeleted)
                ((ColumnsAddedDeleted) stat).execute();
            // ColumnsAddedDeleted draws no chart: it only feeds the risk analysis
            if (!(stat instanceof ColumnsAddedDeleted))
                addStatToGroup(stat);
        }

        // the risk of each table is weighed from the statistics just executed
        RiskAnalysis riskAnalysis = new RiskAnalysis();
        riskAnalysis.setStatsRisk(stats);
        riskAnalysis.executeRiskAnalysis();

        html.createStatIntroPage(riskAnalysis);
        for (StatisticGroup group : groups)
            html.createStatHtmlPage(group);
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
