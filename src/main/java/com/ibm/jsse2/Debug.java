/*
 * Reads the debug option list once, when the class loads, and answers whether an option is on. It
 * prints channel-prefixed lines to standard output. It also reads boolean system properties.
 */
package com.ibm.jsse2;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Debug output, switched on by the system property "com.ibm.jsse2.debug".
 * Its value lists the options to turn on, separated by commas or spaces;
 * "all" turns on every option. A blank option is never on.
 */
final class Debug {

    static final String logger = "jsse2";

    // null when the property is not set
    private static final Set<String> options;

    static {
        // Lower-cased with Locale.ROOT so matching does not depend on the default locale; isOn
        // lowers its argument the same way.
        String value = System.getProperty("com.ibm.jsse2.debug");
        if (value == null) {
            options = null;
        } else {
            // Splitting on runs of commas or whitespace turns "ssl, handshake" into two options; a
            // leading separator yields an empty entry, which isOn never matches because it refuses
            // empty options.
            options = new HashSet<String>(Arrays.asList(
                    value.toLowerCase(Locale.ROOT).split("[,\\s]+")));
        }
    }

    private Debug() {
    }

    /*
     * An instance when debugging is on for this option, else null.
     */
    static Debug getInstance(String option) {
        // Callers test the result for null to decide whether to log.
        return isOn(option) ? new Debug() : null;
    }

    static boolean isOn(String option) {
        if (options == null || option == null || option.isEmpty()) {
            return false;
        }
        // "all" in the property turns on every non-blank option.
        return options.contains("all")
                || options.contains(option.toLowerCase(Locale.ROOT));
    }

    static void println(String channel, String message) {
        System.out.println(channel + ": " + message);
    }

    static void print(String channel, String message) {
        System.out.print(channel + ": " + message);
    }

    /*
     * The boolean value of a system property; a blank name counts as unset.
     */
    static boolean getBooleanProperty(String name, boolean defaultValue) {
        if (name == null || name.isEmpty()) {
            return defaultValue;
        }
        String value = System.getProperty(name);
        if (value == null) {
            return defaultValue;
        }
        // Any set value other than "true" in any case gives false, even when defaultValue is true.
        return value.equalsIgnoreCase("true");
    }
}
