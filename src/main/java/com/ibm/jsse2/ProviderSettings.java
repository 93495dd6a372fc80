/*
 * Reads the mode once when the class loads; a missing or non-numeric property gives 0.
 */
package com.ibm.jsse2;

/**
 * The provider's mode: 0 normal; 1 and 2 restrict the client's cipher suites
 * to FIPS-approved ones. Set by the system property "com.ibm.jsse2.mode".
 */
final class ProviderSettings {

    static final int mode = Integer.getInteger("com.ibm.jsse2.mode", 0);

    private ProviderSettings() {
    }
}
