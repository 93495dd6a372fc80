/*
 * Keeps an ordered list of cipher suites for handshakes: the process-wide supported and default
 * lists, an engine's enabled list built from names, and a peer's ClientHello list. The static
 * lists are built once under the class lock from CipherSuite's available table suites and dropped
 * by clearAvailableCache(). forInitialHandshake, forRenegotiation and restrict shape a list before
 * send() writes it, two bytes per suite.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * An ordered list of cipher suites: the supported, default and enabled
 * suites of an engine, and the suites of a ClientHello.
 */
final class CipherSuiteList {

    /**
     * Both caches are read and written only inside the static synchronized methods, under the
     * class lock.
     */
    private static CipherSuiteList supportedSuites;
    private static CipherSuiteList defaultSuites;

    private final List<CipherSuite> suites;

    CipherSuiteList(Collection<CipherSuite> suites) {
        // Copies the collection, so later changes to the source do not reach this list.
        this.suites = new ArrayList<CipherSuite>(suites);
    }

    /*
     * The suites of these names, in this order; an unknown name is refused.
     */
    CipherSuiteList(String[] names) {
        if (names == null) {
            throw new IllegalArgumentException("Cipher suites may not be null");
        }
        suites = new ArrayList<CipherSuite>(names.length);
        for (String name : names) {
            CipherSuite suite = CipherSuite.valueOf(name);
            // Duplicates keep their first position, so names X, Y, X give [X, Y]; an unknown or
            // null name throws IllegalArgumentException from CipherSuite.valueOf.
            if (!suites.contains(suite)) {
                suites.add(suite);
            }
        }
    }

    /*
     * Reads the suites of a ClientHello.
     */
    CipherSuiteList(HandshakeInStream in) throws IOException {
        byte[] ids = in.getBytes16();
        // Each suite takes two bytes, so an odd count cannot be a list; bytes c0 2b 00 ff read as
        // the ECDHE_ECDSA AES-128-GCM suite, then the SCSV, with duplicates and unknown ids kept
        // as sent.
        if ((ids.length & 1) != 0) {
            throw new javax.net.ssl.SSLProtocolException("Invalid ClientHello cipher suites");
        }
        suites = new ArrayList<CipherSuite>(ids.length / 2);
        for (int i = 0; i < ids.length; i += 2) {
            suites.add(CipherSuite.valueOf(ids[i] & 0xff, ids[i + 1] & 0xff));
        }
    }

    static synchronized CipherSuiteList getSupported() {
        if (supportedSuites == null) {
            List<CipherSuite> list = new ArrayList<CipherSuite>();
            for (CipherSuite suite : CipherSuite.allowedCipherSuites()) {
                if (suite.isAvailable()) {
                    list.add(suite);
                }
            }
            // The SCSV goes last in the supported list even though it is not a table suite.
            list.add(CipherSuite.EMPTY_RENEGOTIATION_INFO);
            // This cached instance is returned as is, so callers must not call forRenegotiation()
            // or restrict() on it, since both change the list in place.
            supportedSuites = new CipherSuiteList(list);
        }
        return supportedSuites;
    }

    static synchronized CipherSuiteList getDefault() {
        if (defaultSuites == null) {
            List<CipherSuite> list = new ArrayList<CipherSuite>();
            for (CipherSuite suite : CipherSuite.allowedCipherSuites()) {
                // Only suites that are enabled by default and available go in; the SCSV is not
                // added here.
                if (suite.enabledByDefault && suite.isAvailable()) {
                    list.add(suite);
                }
            }
            defaultSuites = new CipherSuiteList(list);
        }
        // Each caller gets its own copy, so changing it leaves the cached list as built.
        return new CipherSuiteList(defaultSuites.suites);
    }

    static synchronized void clearAvailableCache() {
        // The cipher flags are reset first, so the lists rebuilt by the next getSupported() or
        // getDefault() come from fresh probes.
        CipherSuite.clearAvailableCache();
        supportedSuites = null;
        defaultSuites = null;
    }

    /*
     * The suites for an initial handshake: these, with the renegotiation
     * SCSV of RFC 5746 at the end.
     */
    CipherSuiteList forInitialHandshake() {
        // Works on a copy, so this list is unchanged; the SCSV is appended only if it is absent
        // from the whole list.
        CipherSuiteList list = new CipherSuiteList(suites);
        if (!list.contains(CipherSuite.EMPTY_RENEGOTIATION_INFO)) {
            list.suites.add(CipherSuite.EMPTY_RENEGOTIATION_INFO);
        }
        return list;
    }

    /*
     * Drops the renegotiation SCSV, which a renegotiation must not send.
     */
    CipherSuiteList forRenegotiation() {
        // Changes this list in place and returns it; a list without the SCSV is left as is.
        suites.remove(CipherSuite.EMPTY_RENEGOTIATION_INFO);
        return this;
    }

    /*
     * Keeps only the suites with FIPS-approved ciphers and MACs.
     */
    void restrict() {
        Iterator<CipherSuite> it = suites.iterator();
        while (it.hasNext()) {
            CipherSuite suite = it.next();
            // The SCSV is kept, while every suite whose MAC is M_NULL, including the GCM suites,
            // is removed along with those using the NULL or RC4 ciphers.
            if (suite != CipherSuite.EMPTY_RENEGOTIATION_INFO
                    && (suite.macAlg == CipherSuite.M_NULL
                    || suite.cipher == CipherSuite.NULL_BULK_CIPHER
                    || suite.cipher == CipherSuite.B_RC4_128)) {
                it.remove();
            }
        }
    }

    boolean contains(CipherSuite suite) {
        return suites.contains(suite);
    }

    int size() {
        return suites.size();
    }

    Collection<CipherSuite> getSuites() {
        // A read-only view of the live list, so later changes by forRenegotiation() or restrict()
        // show through it.
        return Collections.unmodifiableList(suites);
    }

    Iterator<CipherSuite> iterator() {
        return getSuites().iterator();
    }

    String[] toStringArray() {
        String[] names = new String[suites.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = suites.get(i).name;
        }
        return names;
    }

    void send(HandshakeOutStream out) {
        // The length prefix counts bytes, two per suite, so three suites give 6; each id follows
        // high byte first, so 0xc02b is sent as 0xc0, 0x2b.
        out.putInt16(suites.size() * 2);
        for (CipherSuite suite : suites) {
            out.putInt8(suite.id >> 8);
            out.putInt8(suite.id & 0xff);
        }
    }

    @Override
    public String toString() {
        return suites.toString();
    }
}
