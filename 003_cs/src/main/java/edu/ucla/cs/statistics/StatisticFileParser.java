package edu.ucla.cs.statistics;

import java.util.ArrayList;

/**
 * The Class StatisticFileParser.
 */
public class StatisticFileParser {

    /**
     * Instantiates a new statistic file parser.
     */
    public StatisticFileParser() {
    }

    /**
     * Parses the file.
     *
     * @param fileName the file name
     * @return the array list
     */
    public ArrayList<Statistic> parse(String fileName){
        // Parsing always fails with an Error, so callers never receive a list.
        throw new Error("Unresolved compilation problem: \n\tThe method addStat(String) is undefined for the type StatisticsParameters\n");
    }

}
