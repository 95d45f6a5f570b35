package edu.ucla.cs.statistics;

import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

import org.jfree.data.category.DefaultCategoryDataset;

/**
 * The Class StatisticLifetime. Where we create the lifetime dataset.
 */
public class StatisticLifetime extends Statistic
{

    /** The thresholds, as portions of the lifetime. */
    private  final double[] THRESHOLDS = {.25,.50,.75,1};

    /** The groups interval. */
    private int[] groupsInterval;

    /** The group values. */
    private Hashtable<Integer, Vector<StatisticValue>> groupValues=new Hashtable<Integer, Vector<StatisticValue>>(THRESHOLDS.length);
    //this vector will be used to construct a sort of small barchart where each group is represented by an histograme (size)

    /** The groups. */
    private Vector<LifetimeGroup> groups;

    /**
     * The img reduced path.
     *
     * visibility - private
     * field-name - imgReducedPath
     * type - String
     */
    private String imgReducedPath;

    /** The csv reduced path.
     * visibility - private
     * field-name - csvReducedPath
     * type - String
     */
    private String csvReducedPath;

    /**
     * Compute groups interval.
     *
     * @param lifetime the lifetime
     * @return the int[]
     */
    private int[] computeGroupsInterval(int lifetime){
        int[] groupsInterval= new int[THRESHOLDS.length];
        for (int count=0; count<THRESHOLDS.length;count++){
            // Bounds are truncated fractions of the lifetime, e.g. lifetime 10 gives {2, 5, 7,
            // 10}.
            groupsInterval[count]= (int)(lifetime * THRESHOLDS[count]);
            // Groups are recreated on every call, so values from a previous run are dropped.
            groupValues.put(count,new Vector());//we initialize the hashtable
        }
        return groupsInterval;
    }

    /**
     * Gets the group from value.
     * Returns the index of the first interval containing the value, or 0 if none does.
     *
     * @param value the value
     * @param groupsInterval the groups interval
     * @return the group from value
     */
    private int getGroupFromValue(int value, int[] groupsInterval){
        for (int count=0; count<groupsInterval.length-1;count++){
            // Bounds are inclusive on both sides, so a value on a shared bound goes to the lower
            // group. With lifetime 10, value 5 lands in group 1 and value 7 in group 2.
            if (value >= groupsInterval[count] && value <= groupsInterval[count+1]){
                return count+1;
            }
        }
        // Values below the first bound, or above the last, fall into group 0, which is also the
        // fallback group.
        return 0;
    }

    /**
     * Execute lifetime statistic.
     *
     * @param values the values
     * @param lifetime the lifetime
     * @throws SQLException the SQL exception
     */
    public void executeLifetimeStatistic(Vector<StatisticValue> values, int lifetime) throws SQLException{
        // create the lifetime groups
        int group;
        this.groupsInterval=this.computeGroupsInterval(lifetime);

        this.createCSVFile(this); // create the csv file with the full aggregated data
        this.addValueToCsv(this,new String[]{"X-Value","Y-Value"});

        // The full-data CSV path is saved now because each expanded chart below recreates the CSV
        // and changes csvData.
        String csvFullPath=this.getCsvData();

        for (StatisticValue value : values){
            group=this.getGroupFromValue(value.getY(),this.groupsInterval);
            Vector<StatisticValue> vect=groupValues.get(group);
            vect.add(value); //add the value to the correct group
            this.addValueToCsv(this,new String[]{value.getX(),String.valueOf(value.getY())});
        }
        //now we have group alll the values on the basis of the interval computed from the init moment;
        //now for each group we create a chart and we insert it into a vector of chart ...

        String groupName;
        String statName=this.getStatName();
        groups=new Vector<LifetimeGroup>();
        // Index 0 lies below the first bound and index 3 covers the 3/4 to full range, matching
        // the group names built by createGroupName.
        for (int count=0; count<groupValues.size(); count++){
            groupName=createGroupName(count);

            Vector<StatisticValue> val=groupValues.get(count);
            LifetimeGroup lifeGroup=new LifetimeGroup();
            lifeGroup.setGroupName(groupName);
            lifeGroup.setGroupHeader(groupName);
            lifeGroup.setValue(val.size());
            // The stat name is changed before the dataset is built, so each group writes its own
            // CSV and chart file instead of overwriting the others.
            this.setStatName(statName+count+"expanded");
            // ADD THE CHARTS
            DefaultCategoryDataset dsExpanded=this.createExpandedDataset(count,val);
            this.setDs(dsExpanded);
            // executeStatistic sets the image path and CSV data that are read right after, so this
            // order must be kept.
            this.executeStatistic(this);
            lifeGroup.setGroupImage(this.getImagePath());
            lifeGroup.setGroupCsvData(this.getCsvData());
            groups.add(lifeGroup);
        }

        //Now we construct the dataset for the reduced data
        DefaultCategoryDataset dsReduced=new DefaultCategoryDataset();
        for (LifetimeGroup group1 : groups){
            this.addValueToDataset(dsReduced, group1.getValue(), "", group1.getGroupName());
        }
        this.setDs(dsReduced);
        // The reduced chart is forced vertical, so its domain keys come from the category dataset.
        this.setChartOrientation("v");
        this.setStatName(statName+"reduced");
        this.executeStatistic(this);
        this.setImgReducedPath(this.getImagePath());
        // csvData is restored so the statistic points to the full aggregated CSV rather than the
        // last group's file.
        this.setCsvData(csvFullPath);
    }

    /**
     * Creates the expanded dataset.
     *
     * @param group the group
     * @param groupValues the group values
     * @return the default category dataset
     */
    private DefaultCategoryDataset createExpandedDataset(int group, Vector<StatisticValue> groupValues){
        DefaultCategoryDataset ds;
        this.createCSVFile(this); // create a csv file on the server
        this.addValueToCsv(this,new String[]{"X-Value","Y-Value"});
        ds=new DefaultCategoryDataset();
        for (StatisticValue value : groupValues){
            this.addValueToDataset(ds, value.getY(), "", value.getX());
            this.addValueToCsv(this,new String[]{value.getX(), String.valueOf(value.getY())});
        }
        return ds;
    }

    /**
     * Creates the group name.
     *
     * @param group the group
     * @return the string
     */
    private String createGroupName(int group){
        String groupName="";
        if (group == 0)
            groupName="From 0 to "+groupsInterval[group];
            else
                groupName="From "+groupsInterval[group-1]+" to "+groupsInterval[group];
        return groupName;
    }

    /**
     * @return the groupValues
     */
    public Hashtable<Integer, Vector<StatisticValue>> getGroupValues()
    {
        return groupValues;
    }

    /**
     * @param groupValues the groupValues to set
     */
    public void setGroupValues(Hashtable<Integer, Vector<StatisticValue>> groupValues)
    {
        this.groupValues = groupValues;
    }

    /**
     * USED to determine the type of the given statistic: tolerant or intolerant.
     * @return true, if is lifetime category.
     */
    @Override
    public boolean isLifetimeCategory(){
        return true;
    }

    /**
     * @return the groups
     */
    public Vector<LifetimeGroup> getGroups(){
        return groups;
    }

    /**
     * @param groups the groups to set
     */
    public void setGroups(Vector<LifetimeGroup> groups){
        this.groups = groups;
    }

    /**
     * Sets the img reduced path.
     *
     * @param imgReducedPath the imgReducedPath to set
     */
    public void setImgReducedPath(String imgReducedPath){
        this.imgReducedPath = imgReducedPath;
    }

    /**
     * Gets the img reduced path.
     *
     * @return the imgReducedPath
     */
    public String getImgReducedPath(){
        return imgReducedPath;
    }

    /**
     * Sets the csv reduced path.
     *
     * @param csvReducedPath the csvReducedPath to set
     */
    public void setCsvReducedPath(String csvReducedPath){
        this.csvReducedPath = csvReducedPath;
    }

    /**
     * Gets the csv reduced path.
     *
     * @return the csvReducedPath
     */
    public String getCsvReducedPath(){
        return csvReducedPath;
    }

    /**
     * The Class LifetimeGroup.
     */
    public class LifetimeGroup
    {

        /** The group image. */
        private String groupImage;

        /** The group name. */
        private String groupName;

        /** The group header. */
        private String groupHeader;

        private String groupImageAlt;


        private String groupCsvData;

        /** The value. */
        private int value;

        /**
         * Gets the group name.
         *
         * @return the group name
         */
        public String getGroupName()
        {
            return groupName;
        }

        /**
         * Sets the group name.
         *
         * @param groupName the new group name
         */
        public void setGroupName(String groupName)
        {
            this.groupName = groupName;
        }

        /**
         * Gets the group header.
         *
         * @return the group header
         */
        public String getGroupHeader()
        {
            return groupHeader;
        }

        /**
         * Sets the group header.
         *
         * @param groupHeader the new group header
         */
        public void setGroupHeader(String groupHeader)
        {
            this.groupHeader = groupHeader;
        }



        /**
         * Sets the value.
         *
         * @param value the value to set
         */
        public void setValue(int value){
            this.value = value;
        }

        /**
         * Gets the value.
         *
         * @return the value
         */
        public int getValue(){
            return value;
        }

        /**
         * Gets the group image.
         *
         * @return the group image
         */
        public String getGroupImage()
        {
            return groupImage;
        }

        /**
         * Sets the group image.
         *
         * @param groupImage the new group image
         */
        public void setGroupImage(String groupImage)
        {
            this.groupImage = groupImage;
        }

        /**
         * @param groupCsvData the groupCsvData to set
         */
        public void setGroupCsvData(String groupCsvData) {
            this.groupCsvData = groupCsvData;
        }

        /**
         * @return the groupCsvData
         */
        public String getGroupCsvData() {
            return groupCsvData;
        }

        /**
         * Gets the group image alt.
         *
         * @return the groupImageAlt
         */
        public String getGroupImageAlt(){
            return groupImageAlt;
        }

        /**
         * Sets the group image alt.
         *
         * @param groupImageAlt the groupImageAlt to set
         */
        public void setGroupImageAlt(String groupImageAlt){
            this.groupImageAlt = groupImageAlt;
        }


    }
}
