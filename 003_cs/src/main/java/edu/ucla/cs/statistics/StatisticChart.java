/*
 * Builds one JFreeChart chart from the dataset the caller has set, styles it and writes it to disk
 * as a PNG under the statistics image directory. A caller configures the instance through the
 * setters (title, axis labels, orientation, image name, and the category, interval or XY dataset
 * that matches the chart kind), then calls one of the four create methods. Each create method
 * builds the chart and passes it to customizeChart, which picks its styling by plot and renderer
 * type. It then passes the chart to saveChartImage, which records the written file in pathToChart;
 * the bar chart is resized first. The width and height fields are shared state: they size the PNG
 * and also drive the range-axis tick spacing, and setDimension can change them from columnsCount.
 */
package edu.ucla.cs.statistics;

import edu.ucla.cs.dbevolution.ApplicationParameters;
import edu.ucla.cs.dbevolution.Utils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.DateTickUnit;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.Marker;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.xy.IntervalXYDataset;
import org.jfree.data.xy.XYSeriesCollection;

/**
 *
 * This class defines a chart in the statistics context
 * For now in SchemEvol is possible to make 4 different kind of chart:
 * - Bar chart of category data
 * - Line chart of category data
 * - Bar chart of xy data
 * - Line chart of xy data
 * The class is predisposed to made out other kind of chart
 *
 */
public class StatisticChart {

    /**
     * Base of the output file name; it must be non-null when a chart is saved, because
     * saveChartImage lower-cases it.
     */
    private String imageName;
    /**
     * Category data for createLineChart and createBarChart; the two fields below feed
     * createXyBarChart and createXYLineChart respectively.
     */
    private DefaultCategoryDataset dataset;
    private IntervalXYDataset intervalDataset;
    private XYSeriesCollection xyDataset;
    private String chartTitle;
    private String domain;
    private String range;
    /**
     * Defaults to vertical; it also chooses which loop in valueAxisProperty sizes the ticks and
     * whether setDimension resizes a bar chart.
     */
    private PlotOrientation orientation;
    private boolean tooltips;
    private boolean legend;
    private boolean urls;
    private String sqlStat;
    /**
     * Prefix of each image file name; the constructor takes it from the database base name in
     * ApplicationParameters.
     */
    private String schema;
    /**
     * Filled by saveChartImage with the path of the PNG it wrote.
     */
    private String pathToChart;
    /**
     * Pixel size of the saved PNG, 1024 by 800 by default; valueAxisProperty also reads these
     * values to space the range-axis ticks.
     */
    private int width;
    private int height;
    private final int factorWidth = 15;// pixels per tick of the range axis in the horizontal chart
    private final int factorHeight = 23;// pixels per tick of the range axis in the vertical chart
    /**
     * Pixels given to each category when setDimension derives the height of a horizontal bar
     * chart.
     */
    private final int minBarWidth = 13;
    /**
     * Fixed pixels added to the per-category height in setDimension.
     */
    private final int marginXBarChart = 40;
    private final int marginYBarChart = 50;

    /**
     * Number of categories; set it before createBarChart so that setDimension can size a
     * horizontal bar chart.
     */
    private int columnsCount;
    private final String imageExtension = ".png";

    /**
     * Legend, tooltips and URLs start disabled and are passed straight to ChartFactory by every
     * create method.
     */
    public StatisticChart() {
        schema = ApplicationParameters.getDbbasename();
        orientation = PlotOrientation.VERTICAL;
        legend = false;
        tooltips = false;
        urls = false;
        width = 1024;
        height = 800;
    }

    /**
     * Stores the range and domain axis labels; the chart title comes from setChartTitle.
     */
    public void setChartData(String title, String range, String domain) {
        this.domain = domain;
        this.range = range;
    }

    /**
     * Uses the category dataset, with domain as the category-axis label and range as the
     * value-axis label; the image keeps the current width and height.
     */
    public void createLineChart() throws IOException {
        JFreeChart chart = ChartFactory.createLineChart(chartTitle,
                domain,
                range,
                dataset,
                orientation,
                legend,
                tooltips,
                urls);
        customizeChart(chart);
        saveChartImage(chart);
    }

    /**
     * Uses xyDataset; the styling goes through the XYPlot branch of customizeChart.
     */
    public void createXYLineChart() throws IOException {
        JFreeChart chart = ChartFactory.createXYLineChart(chartTitle,
                domain,
                range,
                xyDataset,
                orientation,
                legend,
                tooltips,
                urls);
        customizeChart(chart);
        saveChartImage(chart);
    }

    /**
     * The true argument asks ChartFactory for a date domain axis, so xyAxisProperties adds the
     * yearly ticks and monthly markers to this chart.
     */
    public void createXyBarChart() throws IOException {
        JFreeChart chart = ChartFactory.createXYBarChart(chartTitle,
                domain,
                true,
                range,
                intervalDataset,
                orientation,
                legend,
                tooltips,
                urls);
        customizeChart(chart);
        saveChartImage(chart);
    }

    /**
     * Only this chart runs setDimension, and it runs after customizeChart, so the tick spacing is
     * computed from the size that was in effect before setDimension changes it.
     */
    public void createBarChart() throws IOException {
        JFreeChart chart = ChartFactory.createBarChart(chartTitle,
                domain,
                range,
                dataset,
                orientation,
                legend,
                tooltips,
                urls);
        customizeChart(chart);
        this.setDimension(chart);
        saveChartImage(chart);
    }

    /**
     * Take out the image of the chart created to the statistics parameter path
     *
     * @param chart is a JFreeChart object
     * @throws java.io.IOException
     */
    private void saveChartImage(JFreeChart chart) throws IOException {
        File fImage = null;
        try {
            // Both statistics directories are checked or created, page path first, and the image
            // is written only when both checks pass.
            if (Utils.checkCreateDir(StatisticsParameters.getStatPagePath())) {
                if (Utils.checkCreateDir(StatisticsParameters.getStatImagePath())) {
                    // The file name is the image path, then the schema, then the lower-cased image
                    // name, then .png; with schema "db" and image name "Tables" it ends in
                    // dbtables.png, with no separator between schema and name.
                    fImage = new File(StatisticsParameters.getStatImagePath() + schema + imageName.toLowerCase() + imageExtension);
                    ChartUtilities.saveChartAsPNG(fImage, chart, width, height);
                }
            }
        } catch (IOException iEx) {
            // The failure is reported on standard output and rethrown, so the calling create
            // method fails too and pathToChart keeps its previous value.
            System.out.println("An error occured during the creation of the image of the chart:" + iEx.getMessage());
            throw iEx;
        }
        pathToChart = fImage.getPath();
    }

    /**
     * Check the type of chart and then call the graphics customization method
     *
     * @param chart is a JFreeChart object
     */
    private void customizeChart(JFreeChart chart) {
        // The background is set for every chart kind; the rest depends on the plot type that
        // ChartFactory returned.
        chartProperties(chart);
        if (chart.getPlot() instanceof CategoryPlot) {
            CategoryPlot plot = (CategoryPlot) chart.getPlot();
            categoryAxisProperties(plot);
            // The bar renderer is checked first; the line branch is reached only when the renderer
            // is not a BarRenderer.
            if (plot.getRenderer() instanceof BarRenderer) {
                BarRenderer barRdr = (BarRenderer) plot.getRenderer();
                renderBarProperties(barRdr);
            } else {
                if (plot.getRenderer() instanceof LineAndShapeRenderer) {
                    LineAndShapeRenderer lineRdr = (LineAndShapeRenderer) plot.getRenderer();
                    renderLineProperties(lineRdr);
                }
            }
        }

        // This check is not in an else branch: the XY checks run on their own, and a category plot
        // simply fails them.
        if (chart.getPlot() instanceof XYPlot) {
            XYPlot plot = (XYPlot) chart.getPlot();
            xyAxisProperties(plot);
            if (plot.getRenderer() instanceof XYBarRenderer) {
                XYBarRenderer barRdr = (XYBarRenderer) plot.getRenderer();
                renderXYBarProperties(barRdr);
            }
            if (plot.getRenderer() instanceof XYLineAndShapeRenderer) {
                XYLineAndShapeRenderer lineRdr = (XYLineAndShapeRenderer) plot.getRenderer();
                renderXYLineProperties(lineRdr);
            }
        }
    }

    /**
     * For some kind of chart is possible to set a dynamic height and/or width
     * of the chart; the chart could be become difficult to read with a fixed
     * width or height
     *
     * @param chart is a JFreeChart object
     */
    public void setDimension(JFreeChart chart) {
        // Only a horizontal bar chart on a category plot is resized. Width goes back to 1024 and
        // height grows with the category count: 20 columns give 13*20+40 = 300 pixels, while 5
        // columns give 105, which is raised to the 150-pixel floor. Vertical bar charts keep their
        // size.
        if (chart.getPlot() instanceof CategoryPlot) {
            CategoryPlot plot = (CategoryPlot) chart.getPlot();
            if (plot.getRenderer() instanceof BarRenderer) {
                if (orientation == PlotOrientation.HORIZONTAL) {
                    this.width = 1024;
                    this.height = minBarWidth * columnsCount + marginXBarChart;
                    if (height < 150) {
                        height = 150;
                    }
                }
            }
        }
    }

    private void renderBarProperties(BarRenderer barRdr) {
        barRdr.setDrawBarOutline(false);

        //if want to set manually the width of the bar change this
        barRdr.setItemMargin(0.0);
        // Caps each bar at 5% of the available axis length, so that a few categories do not
        // produce very wide bars.
        barRdr.setMaximumBarWidth(.05);
        //Change the color of the bar - we use a rgb color
        barRdr.setSeriesPaint(0, new Color(104, 173, 254));
    }

    private void renderXYBarProperties(XYBarRenderer barRdr) {
        barRdr.setDrawBarOutline(false);
        
        // Trims 1% from each bar's width, which leaves a thin gap between adjacent intervals.
        barRdr.setMargin(0.01);
        //Change the color of the bar
        barRdr.setSeriesPaint(0, new Color(104, 173, 254));

        // Bars are drawn up from a base value of zero.
        barRdr.setBase(0.0);
    }

    /**
     * Change the value passed to setPaint to have a other color of the line
     *
     * @param lineRdr
     */
    private void renderLineProperties(LineAndShapeRenderer lineRdr) {
        // Point shapes are hidden, so only a 2-pixel line is drawn; the custom colour applies to
        // series 0 alone.
        lineRdr.setShapesVisible(false);
        lineRdr.setDrawOutlines(false);
        lineRdr.setUseFillPaint(false);
        //Change here the color of the line
        lineRdr.setSeriesPaint(0, new Color(104, 173, 254));
        lineRdr.setStroke(new BasicStroke(2.0f));
    }

    /**
     * Same styling as renderLineProperties, applied to the XY renderer type.
     */
    private void renderXYLineProperties(XYLineAndShapeRenderer lineRdr) {
        lineRdr.setShapesVisible(false);
        lineRdr.setDrawOutlines(false);
        lineRdr.setUseFillPaint(false);
        //Change here the color of the line
        lineRdr.setSeriesPaint(0, new Color(104, 173, 254));
        lineRdr.setStroke(new BasicStroke(2.0f));
    }

    private void categoryAxisProperties(CategoryPlot plot) {
        // The value axis gets the shared fonts and tick rules first; the category axis then gets
        // the same fonts and a 1% margin at each end.
        valueAxisProperty(plot.getRangeAxis());
        CategoryAxis domainAxis = plot.getDomainAxis();

        domainAxis.setLabelFont(new Font("Arial", Font.BOLD, 14));
        domainAxis.setTickLabelFont(new Font("Arial", Font.PLAIN, 12));
        domainAxis.setLowerMargin(0.01);
        domainAxis.setUpperMargin(0.01);

    }

    private void xyAxisProperties(XYPlot plot) {
        valueAxisProperty(plot.getRangeAxis());
        ValueAxis domainAxis = plot.getDomainAxis();
        domainAxis.setLabelFont(new Font("Arial", Font.BOLD, 14));
        domainAxis.setTickLabelFont(new Font("Arial", Font.PLAIN, 12));
        // Only a date domain axis gets yearly ticks and monthly markers; any other domain axis
        // keeps just the fonts.
        if (domainAxis instanceof DateAxis) {
            DateAxis dateAxis = (DateAxis) domainAxis;
            Date dmin = dateAxis.getMinimumDate();
            Date dmax = dateAxis.getMaximumDate();
            // The Date getters return years since 1900, hence the +1900. Building the calendars
            // from year, month and day drops the time of day, so the markers sit at midnight in
            // the default time zone.
            Calendar cmin = new GregorianCalendar(dmin.getYear() + 1900, dmin.getMonth(), dmin.getDate());
            Calendar cmax = new GregorianCalendar(dmax.getYear() + 1900, dmax.getMonth(), dmax.getDate());
            // One tick label per year; the markers below give monthly resolution.
            DateTickUnit unit = new DateTickUnit(DateTickUnit.YEAR, 1);
            dateAxis.setTickUnit(unit);
            plot.setDomainGridlineStroke(new BasicStroke(1.0f));
            double millis = cmin.getTimeInMillis();
            // A thin solid marker at the minimum date.
            Marker start = new ValueMarker(millis);
            start.setPaint(Color.GRAY);
            start.setStroke(new BasicStroke(.1f));
            plot.addDomainMarker(start);
            // a dashed marker for every month up to the maximum date
            while (cmin.before(cmax)) {
                // The month is advanced before each marker is added, so the last dashed marker
                // falls on the first monthly step that is not before the maximum date. A minimum
                // of 15 Jan and a maximum of 10 Mar give markers on 15 Jan, 15 Feb and 15 Mar.
                cmin.add(Calendar.MONTH, 1);
                millis = cmin.getTimeInMillis();
                start = new ValueMarker(millis);
                start.setPaint(Color.GRAY);
                // The dash array {2} draws 2 units on and 2 units off.
                start.setStroke(new BasicStroke(.1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, new float[]{2.0f}, 0.0f));

                plot.addDomainMarker(start);
            }
        }
    }

    private void valueAxisProperty(ValueAxis rangeAxis) {
        rangeAxis.setTickLabelFont(new Font("Arial", Font.PLAIN, 12));
        rangeAxis.setLabelFont(new Font("Arial", Font.BOLD, 14));
        rangeAxis.setVerticalTickLabels(false);
        // Auto-ranging is switched off before the bounds are read, so the tick computation uses
        // the axis's current range.
        rangeAxis.setAutoRange(false);
        // Integer tick units are installed as the standard set, but a NumberAxis then gets an
        // explicit tick unit below.
        rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
        if (rangeAxis instanceof NumberAxis) {
            NumberAxis axis = (NumberAxis) rangeAxis;
            axis.setAutoRangeIncludesZero(true);
            double increment = 1;
            double tick = 1;
            double rangeDiff = rangeAxis.getUpperBound() - rangeAxis.getLowerBound();
            // grow the tick until the tick labels fit in the available space
            if (orientation == PlotOrientation.VERTICAL) {
                // Vertical case: ticks grow by 1 until the tick count times 23 pixels fits in half
                // the height (integer division). With height 800 and a range of 50, tick 1 needs
                // 1150 and tick 2 needs 575, both above 400, while tick 3 needs about 383, so tick
                // is 3. A zero range keeps tick 1.
                while (((rangeDiff / tick) * factorHeight > height / 2)) {
                    tick = tick + increment;

                }
            }
            if (orientation == PlotOrientation.HORIZONTAL) {
                // Horizontal case: the same search, at 15 pixels per tick, against a third of the
                // width. Width 1024 gives 341, so a range of 50 needs 375 at tick 2 and stops at
                // tick 3 with 250.
                while (((rangeDiff / tick) * factorWidth > width / 3)) {
                    tick = tick + increment;

                }
            }

            // Setting a fixed NumberTickUnit turns off the axis's automatic tick-unit selection.
            NumberTickUnit unit = new NumberTickUnit(tick);
            axis.setTickUnit(unit);
        }
    }

    private void chartProperties(JFreeChart chart) {
        chart.setBackgroundPaint(Color.WHITE);
    }

    /**
     * These two setters restore the default size of 1024 by 800 pixels.
     */
    public void setWidthDimension(int columnCount) {
        this.width = 1024;
    }

    public void setHeightDimension(int columnCount) {
        this.height = 800;
    }

    //getters and setters
    public String getChartName() {
        return imageName;
    }

    public void setChartName(String chartName) {
        this.imageName = chartName;
    }

    public String getChartTitle() {
        return chartTitle;
    }

    public void setChartTitle(String chartTitle) {
        this.chartTitle = chartTitle;
    }

    public DefaultCategoryDataset getDataset() {
        return dataset;
    }

    public void setDataset(DefaultCategoryDataset dataset) {
        this.dataset = dataset;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public boolean isLegend() {
        return legend;
    }

    public void setLegend(boolean legend) {
        this.legend = legend;
    }

    public PlotOrientation getOrientation() {
        return orientation;
    }

    public void setOrientation(PlotOrientation orientation) {
        this.orientation = orientation;
    }

    public String getRange() {
        return range;
    }

    public void setRange(String range) {
        this.range = range;
    }

    /**
     * Reads and writes the tooltips flag that is passed to ChartFactory.
     */
    public boolean isTolltips() {
        return tooltips;
    }

    public void setTolltips(boolean tolltips) {
        this.tooltips = tolltips;
    }

    public boolean isUrls() {
        return urls;
    }

    public void setUrls(boolean urls) {
        this.urls = urls;
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public String getSqlStat() {
        return sqlStat;
    }

    public void setSqlStat(String sqlStat) {
        this.sqlStat = sqlStat;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public String getPathToChart() {
        return pathToChart;
    }

    public void setPathToChart(String pathToChart) {
        this.pathToChart = pathToChart;
    }

    public IntervalXYDataset getIntervalDataset() {
        return intervalDataset;
    }

    public void setIntervalDataset(IntervalXYDataset dataset) {
        this.intervalDataset = dataset;
    }

    public XYSeriesCollection getXyDataset() {
        return xyDataset;
    }

    public void setXyDataset(XYSeriesCollection xyDataset) {
        this.xyDataset = xyDataset;
    }

    /**
     * Feeds setDimension; only horizontal bar charts use it.
     */
    public void setColumnsCount(int columnCount) {
        columnsCount = columnCount;
    }

    public int getColumnsCount() {
        return columnsCount;
    }
}
