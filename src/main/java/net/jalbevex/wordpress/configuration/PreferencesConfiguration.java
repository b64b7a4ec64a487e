package net.jalbevex.wordpress.configuration;

import java.util.Arrays;
import java.util.Iterator;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.commons.configuration.ConfigurationRuntimeException;

/**
 * The settings stored in the user's java.util.prefs node of a class's package, as a
 * Configuration. Added properties are stored in that node.
 */
public class PreferencesConfiguration extends AbstractConfiguration {
	private Preferences preferences;

	public PreferencesConfiguration(Class<?> c) {
		preferences = Preferences.userNodeForPackage(c);
	}

	public Object getProperty(String key) {
		return preferences.get(key, null);
	}

	public boolean containsKey(String key) {
		return getProperty(key) != null;
	}

	public boolean isEmpty() {
		return !getKeys().hasNext();
	}

	public Iterator<String> getKeys() {
		try {
			return Arrays.asList(preferences.keys()).iterator();
		} catch (BackingStoreException e) {
			throw new ConfigurationRuntimeException(e);
		}
	}

	protected void addPropertyDirect(String key, Object value) {
		preferences.put(key, String.valueOf(value));
	}
}
