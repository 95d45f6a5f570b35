// Stand-in for it.polimi.elet.cautils.configurator.CAConfigFileParser, written from the project's
// callers (003_cs ApplicationParameters, MenuApplication; 004_prism mains).
package it.polimi.elet.cautils.configurator;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Reads a configuration file of "key = value" lines; blank lines and lines starting with '#' are
 * skipped.
 */
public class CAConfigFileParser {

	CAConfigFileParser() {
	}

	/**
	 * Returns the file's parameters, or null when the file cannot be read.
	 */
	public CAConfiguration parse(String path) {
		CAConfiguration conf = new CAConfiguration();
		BufferedReader in = null;
		try {
			in = new BufferedReader(new FileReader(path));
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				int eq = line.indexOf('=');
				if (line.length() == 0 || line.startsWith("#") || eq < 1)
					continue;
				conf.setParameterValue(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
			}
		} catch (IOException e) {
			System.err.println("Unable to read the configuration file " + path + ": " + e.getMessage());
			return null;
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
			}
		}
		return conf;
	}
}
