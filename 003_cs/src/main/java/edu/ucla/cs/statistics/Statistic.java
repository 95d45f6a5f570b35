package edu.ucla.cs.statistics;

import edu.ucla.cs.dbevolution.ApplicationParameters;
import edu.ucla.cs.dbevolution.DbBackend.DbOperations;
import edu.ucla.cs.dbevolution.DbBackend.StatisticDbOperation;
import edu.ucla.cs.dbevolution.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Vector;

import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.xy.IntervalXYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * The Class Statistic. Superclass whose methods create and manage the statistic.
 */
public class Statistic {

    /** The db. Istance of the DbOperation Class.
     * visibility - private
     * field-name - db
     * type - DbOperations
     */
    private DbOperations db=new DbOperations();

    /** The title.
     * visibility - private
     * field-name - title
     * type - String
     */
    private String title;

    /** The stat description.
     * visibility - private
     * field-name - statDescription
     * type - String
     */
    private String statDescription;

    /** The image path . Contains the name of the image.
     * visibility - private
     * field-name - imagePath
     * type - String
     */
    private String imagePath;

    /** The stat name.
     * visibility - private
     * field-name - statName
     * type - String
     */
    private String statName;

    /** The title page.
     * visibility - private
     * field-name - titlePage
     * type - String
     */
    private String titlePage;

    /** The sql stmt.
     * visibility - private
     * field-name - sqlStmt
     * type - String
     */
    private String sqlStmt;

    /** The link data.
     * visibility - private
     * field-name - linkData
     * type - String
     */
    private String linkData;

    /** The image alt.
     * visibility - private
     * field-name - imageAlt
     * type - String
     */
    private String imageAlt;

    /** The stat page.
     * visibility - private
     * field-name - statPage
     * type - String
     */
    private String statPage;

    /**
     * The stat group.
     * Represents a category in which the present statistic is placed.
     *
     * visibility - private
     * field-name - statGroup
     * type - String
     */
    private String statGroup;

    /**
     * The csv data.
     * Contains the path of the csv relative to the stat page folder
     *
     * visibility - private
     * field-name - csvData
     * type - String
     */
    private String csvData;

    /**
     * The csv file.
     *
     * visibility - private
     * field-name - csvFile
     * type - File
     */
    private File csvFile;

    /** The chart orientation. (Horizontal/Vertical)
     * visibility - private
     * field-name - chartOrientation
     * type - String
     */
    private String chartOrientation;

    /**
     * The category dataset.
     * visibility - private
     * field-name - categoryDataset
     * type - DefaultCategoryDataset
     */
    private DefaultCategoryDataset categoryDataset;

    /** The interval dataset. (Statistic)
     * visibility - private
     * field-name - intervalDataset
     * type - IntervalXYDataset
     */
    private IntervalXYDataset intervalDataset;

    /**
     * The Statistic has a XY Dataset.
     *
     * visibility - private
     * field-name - xyDataset
     * type - XYSeriesCollection
     */
    private XYSeriesCollection xyDataset;

    /** The axis. (Statistic)
     * visibility - private
     * field-name - axis
     * type - NumberAxis
     */
    private NumberAxis axis;

    /** The range. (Statistic)
     * visibility - private
     * field-name - range
     * type - String
     */
    private String range;

    /** The domain. (Statistic)
     * visibility - private
     * field-name - domain
     * type - String
     */
    private String domain;

    /** The chart type. (Statistic)(line/bar/barxy)
     * visibility - private
     * field-name - chartType
     * type - String
     */
    private String chartType;

    /**
     * Creates the category dataset. Used for statistic that not represent lifetime of elements, but only a count of instance
     * (i.e. tolerant statistic)
     *
     * @param st the statistic object
     * @param values the values
     * @return the default category dataset
     */
    /* method-name - createCategoryDataset
     * 		  return type - DefaultCategoryDataset
     * 		  parameters - st,values
     */
    protected DefaultCategoryDataset createCategoryDataset(Statistic st, Vector<StatisticValue> values)	{
        int countDomain=0;
        DefaultCategoryDataset ds=new DefaultCategoryDataset();
        // The CSV is truncated first, so each call starts a fresh file for this statistic.
        this.createCSVFile(st); // create a csv file on the server
        this.addValueToCsv(st,new String[]{"DomainIndex","RealDomain","RangeValue"});
        for (StatisticValue stat : values){
            // Vertical charts use the index as column key, since the dataset would otherwise merge
            // entries with equal X labels into one column.
            if (st.getChartOrientation().equals("v"))  // vertical charts use the domain index as column key
                this.addValueToDataset(ds, stat.getY(), "", String.valueOf(countDomain)); //DO NOT FORGET THE  rowKey ""!!
            else
                this.addValueToDataset(ds, stat.getY(), "", stat.getX());
            countDomain++;
            // The index is incremented before writing, so CSV domain indices start at 1 while
            // vertical chart keys start at 0.
            this.addValueToCsv(st,new String[]{String.valueOf(countDomain),stat.getX(), String.valueOf(stat.getY())});
        }

        return ds;
    }
    /**
     * Creates XY dataset. To visualize a dataset (X represent domain values;Y represent range values).
     *
     * @param st the st
     * @return the XY series collection
     * @throws SQLException the SQL exception
     */
    public XYSeriesCollection createXYDataset(Statistic st) throws SQLException{
        int countDomain=1;
        XYSeries series1 = new XYSeries("First");
        // create a csv file on the server
        this.createCSVFile(st);
        this.addValueToCsv(st,new String[]{"DomainIndex","RealDomain","RangeValue"});
        // get data related to a statistic
        Vector<StatisticValue> values=StatisticDbOperation.GetStatCount(ApplicationParameters.getDbbasename(),st.getSqlStmt());
        for (StatisticValue stat : values){
            // Chart X values start at 1, and each CSV row shows the X value of its point.
            series1.add(countDomain,stat.getY()); // populate the domain index
            this.addValueToCsv(st,new String[]{String.valueOf(countDomain),stat.getX(), String.valueOf(stat.getY())});
            countDomain++;
        }
        XYSeriesCollection dataset = new XYSeriesCollection();
        dataset.addSeries(series1);
        return dataset;
    }

    /**
     * Adds the value to dataset.
     *
     * @param ds the ds
     * @param value the value
     * @param rowKey the row key
     * @param columnKey the column key
     */
    /* method-name - addValueToDataset
     * 		  return type - void
     * 		  parameters - ds,value,rowKey,columnKey
     */
    protected void addValueToDataset(DefaultCategoryDataset ds, Number value, String rowKey, String columnKey) {
        ds.addValue(value, rowKey, columnKey);

    }

    /**
     * Creates the CSV file.
     * Makes sure the needed directories exist, then creates the csv file of the statistic,
     * emptying it if it already exists.
     *
     * @param stat the Statistic object whose data will be written into the csv file
     */
    protected void createCSVFile(Statistic stat) {
        File f = null;
        FileWriter fw = null;
        try {
            // The stat page directory is checked twice and the CSV directory last; the CSV file is
            // only defined if all three succeed.
            if (Utils.checkCreateDir(StatisticsParameters.getStatPagePath()) &&
                    Utils.checkCreateDir(StatisticsParameters.getStatPagePath()) &&
                    Utils.checkCreateDir(StatisticsParameters.getStatCsvPath())) {
                f = new File(StatisticsParameters.getStatCsvPath()+ ApplicationParameters.getDbbasename()+stat.getStatName()+".csv");
                // csvData is the path relative to the stat page folder
                stat.setCsvData(f.getPath().replaceFirst(StatisticsParameters.getStatPagePath(), ""));
                stat.setCsvFile(f);
            }
            // Opening a FileWriter without append truncates an existing file. If the directory
            // checks failed, f is still null here.
            fw = new FileWriter(f);
            fw.close();
        } catch (FileNotFoundException fEx){
            System.out.println("File not found");
        } catch (IOException e) {
            System.out.println("Unable to create the csv file: "+ e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * Adds the value to csv.
     * Used to add value to CSV
     *
     * @param stat the stat
     * @param data the data i.e. the value from database represented by rows and columns
     */
    protected void addValueToCsv(Statistic stat, String[] data) {
        File f = null;
        f = stat.getCsvFile();
        FileWriter fw = null;
        BufferedWriter bwr=null;
        try{
            // Every row opens and closes the file in append mode, so rows survive across calls but
            // each write costs a file open.
            fw = new FileWriter(f,true); // whithout true we would override an existent csv!
            bwr = new BufferedWriter(fw);
            for (int count=0;count<data.length;count++){
                // Every field, including the last, is followed by ";", so each row ends with a
                // trailing separator.
                bwr.write(data[count].toString());
                bwr.write(";");
            }
            bwr.write("\n");
            bwr.close();
            fw.close();
        } catch (IOException e) {
            System.out.println("ADD VALUE: Unable to create the csv file: "+e.getMessage());
        }

    }


    /**
     * Execute stat.
     * Actual execution of  a statistic without otherwise mentioned.
     * -> Sets the chart data and name, after which on the basis of the type it creates the statistic
     *
     * @param stat the stat
     * @throws SQLException the SQL exception
     */
    public void executeStatistic(Statistic stat) throws SQLException {
        Vector<StatisticValue> values = null;
        boolean executed=true;
        StatisticChart chart = new StatisticChart();
        System.out.println("Executing statistic "+stat.getStatName()+" .....");

        chart.setChartData(stat.getTitle(),stat.getRange(),stat.getDomain());
        chart.setChartName(stat.getStatName());
        // Only the first letter counts; any other orientation leaves the chart's default in place.
        if (stat.getChartOrientation().startsWith("v"))
            chart.setOrientation(PlotOrientation.VERTICAL);
        else if (stat.getChartOrientation().startsWith("h"))
            chart.setOrientation(PlotOrientation.HORIZONTAL);
        try {
            if (stat.getChartType().equalsIgnoreCase("line")){
                // The XY dataset is only built when no category dataset is set; a leftover
                // category dataset skips this branch and reuses any earlier XY data.
                if (stat.getDs() == null){  //if there isn't a category dataset yet build the XY one!
                    XYSeriesCollection ds=createXYDataset(stat);
                    // An empty result marks the statistic as not executed, so no chart is drawn
                    // and the image path keeps its old value.
                    if (ds.getSeries(0).getItemCount() !=0)
                        stat.setXyDataset(ds);
                    else{
                        executed=false;
                        this.setImageAlt("No data available for this statistics");
                    }
                }
                chart.setXyDataset(stat.getXyDataset());
                if (executed)
                    chart.createXYLineChart();
            } else if (stat.getChartType().equalsIgnoreCase("bar")){
                // A dataset prepared by the caller is used as is; otherwise the SQL statement
                // supplies the values.
                if (stat.getDs() == null){
                    //get data related to a statistic
                    values = StatisticDbOperation.GetStatCount(ApplicationParameters.getDbbasename(),stat.getSqlStmt());
                    stat.setDs(createCategoryDataset(stat, values));
                }
                chart.setDataset(stat.getDs()); // then set the chart with the just "create" category dataset
                chart.setColumnsCount(stat.getDs().getColumnCount());
                //creates bar chart
                chart.createBarChart();
            } else if (stat.getChartType().equalsIgnoreCase("barxy")){
                chart.setIntervalDataset(stat.getIntervalDataset());
                chart.createXyBarChart();
            }
        } catch (IOException ie){
            System.out.println("An error occured during the creation of the chart: "+ie.getMessage());
            // A chart I/O failure ends the whole process, not just this statistic.
            System.exit(1);
        }

        // This overwrites the stat page set by subclasses with one using the configured page
        // extension.
        stat.setStatPage(ApplicationParameters.getDbbasename() + stat.getStatName()+StatisticsParameters.getPageExt()); // it is the page that will contain the image
        if (executed)
            stat.setImagePath(chart.getPathToChart().replaceFirst(StatisticsParameters.getStatPagePath(), "")); //this is the path image

    }

    /**
     * USED to determine the type of the given statistic: tolerant or intolerant.
     *
     * @return the boolean
     */
    public boolean isLifetimeCategory() {
        return false;
    }

    /**
     * Gets the stat name.
     *
     * @return the stat name
     */
    public String getStatName() {
        return statName;
    }

    /**
     * Sets the stat name.
     *
     * @param statName the string parameter representing the statistic name
     */
    public void setStatName(String statName) {
        this.statName = statName;
    }

    /**
     * Gets the stat description.
     *
     * @return the stat description
     */
    public String getStatDescription() {
        return statDescription;
    }

    /**
     * Sets the stat description.
     *
     * @param description the description
     */
    public void setStatDescription(String description) {
        this.statDescription = description;
    }

    /**
     * Gets the image path.
     * Image path representing the route to the disk space where it is stored.
     *
     * @return the image path
     */
    public String getImagePath() {
        return imagePath;
    }

    /**
     * Sets the image path.
     *
     * @param image the image
     */
    public void setImagePath(String image) {
        this.imagePath = image;
    }

    /**
     * Gets the title.
     *
     * @return the title
     */
    public String getTitle() {
        return this.title;
    }

    /**
     * Sets the title.
     *
     * @param title the title
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Gets the title page.
     *
     * @return the title page
     */
    public String getTitlePage() {
        return titlePage;
    }

    /**
     * Sets the title page.
     *
     * @param titlePage the title page
     */
    public void setTitlePage(String titlePage) {
        this.titlePage = titlePage;
    }

    /**
     * Gets the sql stmt.
     *
     * @return the sql stmt
     */
    public String getSqlStmt() {
        return sqlStmt;
    }

    /**
     * Sets the sql stmt.
     *
     * @param sqlStmt the sql stmt
     */
    public void setSqlStmt(String sqlStmt) {
        this.sqlStmt = sqlStmt;
    }

    /**
     * Gets the link data.
     *
     * @return the link data
     */
    public String getLinkData() {
        return linkData;
    }

    /**
     * Sets the link data.
     *
     * @param linkData the link data
     */
    public void setLinkData(String linkData) {
        this.linkData = linkData;
    }

    /**
     * Gets the image alt.
     *
     * @return the image alt
     */
    public String getImageAlt() {
        return imageAlt;
    }

    /**
     * Sets the image alt.
     *
     * @param imageAlt the image alt
     */
    public void setImageAlt(String imageAlt) {
        this.imageAlt = imageAlt;
    }

    /**
     * Gets the stat page.
     *
     * @return the stat page
     */
    public String getStatPage() {
        return statPage;
    }

    /**
     * Sets the stat page.
     *
     * @param statPage the stat page
     */
    public void setStatPage(String statPage) {
        this.statPage = statPage;
    }

    /**
     * Gets the range.
     *
     * @return the range
     */
    public String getRange() {
        return range;
    }

    /**
     * Sets the range.
     *
     * @param range the range
     */
    public void setRange(String range) {
        this.range = range;
    }

    /**
     * Gets the domain.
     *
     * @return the domain
     */
    public String getDomain() {
        return domain;
    }

    /**
     * Sets the domain.
     *
     * @param domain the domain
     */
    public void setDomain(String domain) {
        this.domain = domain;
    }

    /**
     * Gets the chart type.
     *
     * @return the chart type
     */
    public String getChartType() {
        return chartType;
    }

    /**
     * Sets the chart type.
     *
     * @param chartType the chart type
     */
    public void setChartType(String chartType) {
        this.chartType = chartType;
    }

    /**
     * Gets the chart orientation.
     *
     * @return the chart orientation
     */
    public String getChartOrientation() {
        return chartOrientation;
    }

    /**
     * Sets the chart orientation.
     *
     * @param chartOrientation the new chart orientation
     */
    public void setChartOrientation(String chartOrientation) {
        this.chartOrientation = chartOrientation;
    }

    /**
     * Gets the ds.
     *
     * @return the ds
     */
    public DefaultCategoryDataset getDs() {
        return categoryDataset;
    }

    /**
     * Sets the ds.
     *
     * @param ds the ds to set
     */
    public void setDs(DefaultCategoryDataset ds) {
        this.categoryDataset = ds;
    }

    /**
     * Gets the axis.
     *
     * @return the axis
     */
    public NumberAxis getAxis() {
        return axis;
    }

    /**
     * Sets the axis.
     *
     * @param axis the axis to set
     */
    public void setAxis(NumberAxis axis) {
        this.axis = axis;
    }

    /**
     * @return the csvData
     */
    public String getCsvData() {
        return csvData;
    }

    /**
     * Sets the csv data.
     *
     * @param csvData the new csv data
     */
    public void setCsvData(String csvData) {
        this.csvData = csvData;
    }

    /**
     * @return the statGroup
     */
    public String getStatGroup() {
        return statGroup;
    }

    /**
     * @param statGroup the statGroup to set
     */
    public void setStatGroup(String statGroup) {
        this.statGroup = statGroup;
    }

    /**
     * @return the intervalDataset
     */
    public IntervalXYDataset getIntervalDataset() {
        return intervalDataset;
    }

    /**
     * Sets the interval dataset.
     *
     * @param intervalDatasetDs the new interval dataset
     */
    public void setIntervalDataset(IntervalXYDataset intervalDatasetDs) {
        this.intervalDataset = intervalDatasetDs;
    }

    /**
     * @return the xyDataset
     */
    public XYSeriesCollection getXyDataset() {
        return xyDataset;
    }

    /**
     * Sets the xy dataset.
     *
     * @param xyDataset the new xy dataset
     */
    public void setXyDataset(XYSeriesCollection xyDataset) {
        this.xyDataset = xyDataset;
    }

    /**
     * @return the csvFile
     */
    public File getCsvFile() {
        return csvFile;
    }

    /**
     * @param csvFile the csvFile to set
     */
    public void setCsvFile(File csvFile) {
        this.csvFile = csvFile;
    }

    /**
     * @param db the db to set
     */
    public void setDb(DbOperations db) {
        this.db = db;
    }

    /**
     * @return the db
     */
    public DbOperations getDb() {
        return db;
    }

}
