/*
 * Checks that WpCliConfiguration answers each option from the command-line arguments first and,
 * when an option is absent there, from the Preferences node of the class it is given.
 */
package net.jalbevex.wordpress.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.prefs.Preferences;

import org.apache.commons.cli.Options;
import org.junit.After;
import org.junit.Test;

public class WpCliConfigurationTest {

    @After
    public void forgetStoredSettings() throws Exception {
        // Removes the whole per-package node, so values stored by one run cannot answer a lookup
        // in a later run.
        Preferences.userNodeForPackage(WpCliConfigurationTest.class).removeNode();
    }

    @Test
    public void answersFromTheCommandLineFirstThenFromTheStoredSettings() throws Exception {
        Options options = new Options();
        options.addOption("u", "user", true, "user name");
        options.addOption("b", "blog", true, "blog URL");
        options.addOption("d", "draft", false, "publish as a draft");
        Preferences stored = Preferences.userNodeForPackage(WpCliConfigurationTest.class);
        stored.put("u", "bob");
        stored.put("b", "http://blog.example.org");

        // u is both on the command line and stored, so the command-line value must win; b is only
        // stored, so it must come from the node; d is a flag with no value.
        WpCliConfiguration config = new WpCliConfiguration(new String[] {"-u", "alice", "-d"}, options,
                WpCliConfigurationTest.class);

        assertEquals("alice", config.getOptionValue("u"));
        assertEquals("http://blog.example.org", config.getOptionValue("b"));
        assertTrue(config.hasOption("d"));
        // p is not on the command line, not stored and not even a declared option: hasOption gives
        // false and getOptionValue gives null rather than throwing.
        assertFalse(config.hasOption("p"));
        assertNull(config.getOptionValue("p"));
    }
}
