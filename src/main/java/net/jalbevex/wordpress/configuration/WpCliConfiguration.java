package net.jalbevex.wordpress.configuration;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.configuration.CompositeConfiguration;
import org.apache.commons.configuration.Configuration;

/**
 * Class which reads variables from different configuration sources and stores them
 * in a CompositeConfiguration object.
 */
public class WpCliConfiguration {
	private CompositeConfiguration config = null;
	
	/**
	 * Command-line values are added before stored preferences, and CompositeConfiguration searches
	 * its sources in insertion order. A key set in both places therefore resolves to the
	 * command-line value.
	 */
	public WpCliConfiguration(String[] args, Options options, Class<?> cl) throws ParseException {
		Collection<Configuration> confs = new ArrayList<Configuration>();

		confs.add(new CliConfiguration(args, options));
		confs.add(new PreferencesConfiguration(cl));
		
		config = new CompositeConfiguration(confs);
	}
	
	/**
	 * Checks if the configuration options contain a setting with given name.
	 * 
	 * @param name name of the setting
	 * @return true if the setting exists
	 */
	public boolean hasOption(String name) {
		return config.containsKey(name);
	}

	/**
	 * Returns the value of a setting with given name.
	 * @param name name of the setting
	 * @return String value
	 */
	public String getOptionValue(String name) {
		// Returns null when neither source holds the key.
		return config.getString(name);
	}
}
