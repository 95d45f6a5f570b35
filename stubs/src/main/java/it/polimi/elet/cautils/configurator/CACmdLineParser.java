// Stand-in for it.polimi.elet.cautils.configurator.CACmdLineParser, written from the project's
// callers (003_cs ApplicationParameters, MenuApplication; 004_prism mains).
package it.polimi.elet.cautils.configurator;

import java.util.HashMap;
import java.util.Map;

/**
 * Parses "-x value" and "--name value" arguments. Options that were not registered are returned
 * under the name given. When a "config" option names a configuration file, the file's parameters
 * are read first and the command line values replace them, so the result holds both.
 */
public class CACmdLineParser {

	private static CACmdLineParser instance;

	/** short name to long name */
	private Map<Character, String> shortNames = new HashMap<Character, String>();

	private CACmdLineParser() {
	}

	public static synchronized CACmdLineParser getInstance() throws InstantiationException {
		if (instance == null)
			instance = new CACmdLineParser();
		return instance;
	}

	public void addStringParameter(String longName) {
	}

	public void addStringParameter(char shortName, String longName) {
		shortNames.put(shortName, longName);
	}

	public CAConfiguration parse(String[] args) {
		CAConfiguration cmd = new CAConfiguration();
		for (int i = 0; i + 1 < args.length; i++) {
			String name;
			if (args[i].startsWith("--"))
				name = args[i].substring(2);
			else if (args[i].length() == 2 && args[i].charAt(0) == '-')
				name = shortNames.containsKey(args[i].charAt(1)) ? shortNames.get(args[i].charAt(1))
						: args[i].substring(1);
			else
				continue;
			cmd.setParameterValue(name, args[++i]);
		}
		String configPath = (String) cmd.getParameterValue("config");
		if (configPath == null)
			return cmd;
		CAConfiguration conf = CAConfigurator.getConfigFileParserInstance().parse(configPath);
		if (conf == null)
			return cmd;
		conf.putAll(cmd);
		return conf;
	}
}
