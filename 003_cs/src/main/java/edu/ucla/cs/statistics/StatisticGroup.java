/*
 * Holds one statistics group: its name, page, title, subtitle and the list of Statistic objects
 * that belong to it.
 */
package edu.ucla.cs.statistics;

import java.util.ArrayList;

public class StatisticGroup {

    private String groupName;
    private ArrayList<Statistic> stats;
    private String groupPage;
    private String groupTitle;
    private String groupSubTitle;

    /**
     * Both constructors start with an empty list, so a new group always has a list to add to; the
     * subtitle is left null.
     */
    public StatisticGroup(){
        stats = new ArrayList<>();
    }

    public StatisticGroup(String name, String page, String title) {
        stats = new ArrayList<>();
        this.groupName = name;
        this.groupPage = page;
        this.groupTitle = title;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    /**
     * Returns the stored list itself, so a caller that adds to it changes this group.
     */
    public ArrayList<Statistic> getStats() {
        return stats;
    }

    public void setStats(ArrayList<Statistic> stats) {
        this.stats = stats;
    }

    public String getGroupPage() {
        return groupPage;
    }

    public void setGroupPage(String groupPage) {
        this.groupPage = groupPage;
    }

    public String getGroupTitle() {
        return groupTitle;
    }

    public void setGroupTitle(String groupTitle) {
        this.groupTitle = groupTitle;
    }

    public String getGroupSubTitle() {
        return groupSubTitle;
    }

    public void setGroupSubTitle(String groupSubTitle) {
        this.groupSubTitle = groupSubTitle;
    }
}
