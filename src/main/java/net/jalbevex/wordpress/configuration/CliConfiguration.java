package net.jalbevex.wordpress.configuration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.configuration.AbstractConfiguration;

/**
 * The options given on the command line, as a read-only Configuration. An option is
 * found under its short or its long name; a flag given without a value reads "true".
 */
public class CliConfiguration extends AbstractConfiguration {
	private CommandLine commandLine;

	public CliConfiguration(String[] args, Options options) throws ParseException {
		commandLine = new GnuParser().parse(options, args);
	}

	public Object getProperty(String key) {
		if (!commandLine.hasOption(key))
			return null;
		String value = commandLine.getOptionValue(key);
		return value != null ? value : "true";
	}

	public boolean containsKey(String key) {
		return commandLine.hasOption(key);
	}

	public boolean isEmpty() {
		return commandLine.getOptions().length == 0;
	}

	public Iterator<String> getKeys() {
		List<String> keys = new ArrayList<String>();
		for (Option option : commandLine.getOptions())
			keys.add(option.getOpt() != null ? option.getOpt() : option.getLongOpt());
		return keys.iterator();
	}

	protected void addPropertyDirect(String key, Object value) {
		throw new UnsupportedOperationException("The command line can't be changed");
	}
}
