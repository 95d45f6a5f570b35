// Stand-in for it.polimi.elet.cautils.configurator.CAConfigurator, written from the project's
// callers (003_cs ApplicationParameters, MenuApplication).
package it.polimi.elet.cautils.configurator;

/**
 * Entry point of the configurator: hands out the configuration file parser.
 */
public class CAConfigurator {

	private static CAConfigFileParser fileParser = new CAConfigFileParser();

	public static CAConfigFileParser getConfigFileParserInstance() {
		return fileParser;
	}
}
