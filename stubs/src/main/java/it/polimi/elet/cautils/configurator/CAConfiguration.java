// Stand-in for it.polimi.elet.cautils.configurator.CAConfiguration, written from the project's
// callers (003_cs ApplicationParameters, MenuApplication, StatisticsParameters; 004_prism mains).
package it.polimi.elet.cautils.configurator;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A set of named string parameters, read from the command line or from a configuration file.
 */
public class CAConfiguration {

	private Map<String, String> values = new LinkedHashMap<String, String>();

	void setParameterValue(String name, String value) {
		values.put(name, value);
	}

	void putAll(CAConfiguration other) {
		values.putAll(other.values);
	}

	/** The value of the parameter, or null when it was not given. */
	public Object getParameterValue(String name) {
		return values.get(name);
	}

	/** The names of the parameters given, in the order they were read. */
	public Iterator keys() {
		return values.keySet().iterator();
	}
}
