package edu.ucla.cs.statistics;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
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
        // One statistic per line, named by its class in this package (e.g. TablesLifetime); blank
        // lines and lines starting with # are skipped. A read failure or an unknown name exits.
        ArrayList<Statistic> stats = new ArrayList<Statistic>();
        String name = null;
        try {
            BufferedReader in = new BufferedReader(new FileReader(fileName));
            while ((name = in.readLine()) != null) {
                name = name.trim();
                if (name.length() == 0 || name.startsWith("#"))
                    continue;
                stats.add((Statistic) Class.forName(Statistic.class.getPackage().getName() + "." + name).newInstance());
                StatisticsParameters.addStat(name);
            }
            in.close();
        } catch (IOException ioe) {
            System.out.println("Unable to read the statistics list " + fileName + ": " + ioe.getMessage());
            System.exit(1);
        } catch (Exception e) {
            System.out.println("Statistics list bad formed: unknown statistic " + name);
            System.exit(1);
        }
        return stats;
    }

}
