/*
 * Holds the verbose flag, read from com.ibm.jsse2.verbose and false when unset.
 */
package com.ibm.jsse2;

/**
 * Global protocol switches, read once from system properties.
 */
final class ProtocolFlags {

    static final boolean verbose =
            Debug.getBooleanProperty("com.ibm.jsse2.verbose", false);

    private ProtocolFlags() {
    }
}
