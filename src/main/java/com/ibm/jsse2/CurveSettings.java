/*
 * Holds the ECDHE curve preference, read once from a system property.
 */
package com.ibm.jsse2;

/**
 * Which named curve the server prefers for ECDHE when the client names none
 * it must use: 0 the default order, 1 secp256r1, 2 secp384r1. Set by the
 * system property "com.ibm.jsse2.curvePreference".
 */
final class CurveSettings {

    /**
     * Integer.getInteger gives 0 when the property is unset or not an integer, and it is read only
     * when the class loads.
     */
    static final int preference = Integer.getInteger("com.ibm.jsse2.curvePreference", 0);

    private CurveSettings() {
    }
}
