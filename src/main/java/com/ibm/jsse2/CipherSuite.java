/*
 * Holds the fixed table of TLS cipher suites the provider knows, each tying a key exchange, a bulk
 * cipher, a record MAC and a PRF to its two-byte wire id. The static initializer fills two lookup
 * maps and a priority list through add(), whose call order sets each suite's priority. The two
 * valueOf methods read the maps, one by name for configuration and one by wire bytes for a peer's
 * list. Availability is probed lazily and cached until clearAvailableCache(): a suite is available
 * when it is allowed, its key exchange passes ecAvailable() if elliptic-curve, and its bulk cipher
 * can be built.
 */
package com.ibm.jsse2;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A TLS cipher suite: key exchange, bulk cipher, MAC and PRF. The suites of
 * the table below are single instances, compared with ==; they sort by
 * priority, preferred first.
 */
final class CipherSuite implements Comparable<CipherSuite> {

    /**
     * Key exchange algorithms; name is the trust manager's auth type.
     */
    enum KeyExchange {
        K_RSA("RSA"),
        K_RSA_EXPORT("RSA_EXPORT"),
        K_RSA_FIPS("RSA_FIPS"),
        K_DH_RSA("DH_RSA"),
        K_DH_DSS("DH_DSS"),
        K_DHE_DSS("DHE_DSS"),
        K_DHE_RSA("DHE_RSA"),
        K_DH_ANON("DH_anon"),
        K_ECDH_ECDSA("ECDH_ECDSA"),
        K_ECDH_RSA("ECDH_RSA"),
        K_ECDHE_ECDSA("ECDHE_ECDSA"),
        K_ECDHE_RSA("ECDHE_RSA"),
        K_ECDH_ANON("ECDH_anon"),
        K_KRB5("KRB5"),
        K_KRB5_EXPORT("KRB5_EXPORT");

        final String name;

        KeyExchange(String name) {
            this.name = name;
        }

        /**
         * Only these five kinds use elliptic curves; their availability depends on the JDK's EC
         * support.
         */
        boolean isEC() {
            switch (this) {
                case K_ECDH_ECDSA:
                case K_ECDH_RSA:
                case K_ECDHE_ECDSA:
                case K_ECDHE_RSA:
                case K_ECDH_ANON:
                    return true;
                default:
                    return false;
            }
        }

        /**
         * EC kinds depend on the cached JDK probe, the two Kerberos kinds are never available, and
         * every other kind is reported available without any check here.
         */
        boolean isAvailable() {
            if (isEC()) {
                return ecAvailable();
            }
            return this != K_KRB5 && this != K_KRB5_EXPORT;
        }
    }

    /**
     * A bulk cipher as BulkCipher runs it. Sizes are in bytes.
     */
    static final class BulkCipherInfo {

        final String description;
        final String algorithm;
        final String transformation;
        /**
         * keySize is also the length of the probe key in isAvailable(); 0 means no key is built,
         * as for NULL.
         */
        final int keySize;
        /**
         * ivSize 0 means no IvParameterSpec is built, as for RC4 and NULL; the GCM entries use 4.
         */
        final int ivSize;
        /**
         * True for the CBC entries only.
         */
        final boolean padded;
        final boolean allowed;

        // null until isAvailable() has tried this cipher
        private volatile Boolean available;

        BulkCipherInfo(String description, String algorithm,
                String transformation, int keySize, int ivSize,
                boolean padded, boolean allowed) {
            this.description = description;
            this.algorithm = algorithm;
            this.transformation = transformation;
            this.keySize = keySize;
            this.ivSize = ivSize;
            this.padded = padded;
            this.allowed = allowed;
        }

        /**
         * Delegates entirely to BulkCipher.create, passing this info so the built cipher gets the
         * transformation, sizes and padding flag.
         */
        BulkCipher newCipher(ProtocolVersion version, SecretKey key,
                IvParameterSpec iv, SecureRandom random, boolean encrypt)
                throws NoSuchAlgorithmException {
            return BulkCipher.create(version, this, key, iv, random, encrypt);
        }

        /*
         * True when a BulkCipher can be made here with this cipher;
         * tried once with a zero key and IV.
         */
        boolean isAvailable() {
            // The volatile is read once so the check and the return use the same value; two
            // threads can both probe, each storing its result, and the last write stays.
            Boolean result = available;
            if (result == null) {
                // NULL has keySize 0 and gets a null key, while AES/128 gets a 16-byte
                // SecretKeySpec under "AES".
                SecretKey key = keySize == 0 ? null
                        : new SecretKeySpec(new byte[keySize], algorithm);
                IvParameterSpec iv = ivSize == 0 ? null
                        : new IvParameterSpec(new byte[ivSize]);
                try {
                    // The probe runs at ProtocolVersion.DEFAULT with a null SecureRandom, builds
                    // an encrypting cipher and discards it.
                    newCipher(ProtocolVersion.DEFAULT, key, iv, null, true);
                    result = Boolean.TRUE;
                } catch (NoSuchAlgorithmException e) {
                    result = Boolean.FALSE;
                }
                available = result;
            }
            return result.booleanValue();
        }

        @Override
        public String toString() {
            return description;
        }
    }

    /**
     * A record MAC: the JCE Mac name and its size in bytes.
     */
    static final class MacAlg {

        final String name;
        final int size;

        private MacAlg(String name, int size) {
            this.name = name;
            this.size = size;
        }
    }

    /**
     * The TLS 1.2 PRF hash of a suite.
     */
    enum PRF {
        /**
         * hashLength and blockSize are the digest output and input block sizes in bytes: 32 and 64
         * for SHA-256, 48 and 128 for SHA-384.
         */
        P_SHA256("SHA-256", 32, 64),
        P_SHA384("SHA-384", 48, 128);

        final String name;
        final int hashLength;
        final int blockSize;

        PRF(String name, int hashLength, int blockSize) {
            this.name = name;
            this.hashLength = hashLength;
            this.blockSize = blockSize;
        }

        /**
         * The JCA MessageDigest name of the PRF hash.
         */
        String getHashAlgorithm() {
            return name;
        }
    }

    /**
     * These cipher and MAC constants are compared by identity in add() and
     * CipherSuiteList.restrict(), so each must exist once; they are declared above the static
     * block so they are set before it runs.
     */
    static final BulkCipherInfo NULL_BULK_CIPHER =
            new BulkCipherInfo("NULL", "NULL", "NULL", 0, 0, false, true);
    static final BulkCipherInfo B_RC4_128 =
            new BulkCipherInfo("RC4/128", "RC4", "RC4", 16, 0, false, true);
    /**
     * keySize 24 holds three 8-byte DES keys, and ivSize 8 is the DES block size.
     */
    static final BulkCipherInfo B_3DES = new BulkCipherInfo("3DES/168",
            "DESede", "DESede/CBC/NoPadding", 24, 8, true, true);
    static final BulkCipherInfo B_AES_128 = new BulkCipherInfo("AES/128",
            "AES", "AES/CBC/NoPadding", 16, 16, true, true);
    static final BulkCipherInfo B_AES_256 = new BulkCipherInfo("AES/256",
            "AES", "AES/CBC/NoPadding", 32, 16, true, true);
    static final BulkCipherInfo B_AES_128_GCM = new BulkCipherInfo(
            "AES/128/GCM", "AES", "AES/GCM/NoPadding", 16, 4, false, true);
    static final BulkCipherInfo B_AES_256_GCM = new BulkCipherInfo(
            "AES/256/GCM", "AES", "AES/GCM/NoPadding", 32, 4, false, true);

    /**
     * Size 0: the GCM suites use M_NULL because GCM authenticates each record inside the cipher.
     */
    static final MacAlg M_NULL = new MacAlg("NULL", 0);
    static final MacAlg M_SHA = new MacAlg("HmacSHA1", 20);
    static final MacAlg M_SHA256 = new MacAlg("HmacSHA256", 32);
    static final MacAlg M_SHA384 = new MacAlg("HmacSHA384", 48);

    /**
     * Both maps are filled only during static initialization and only read afterwards; byId is
     * keyed by the 16-bit wire id.
     */
    private static final Map<String, CipherSuite> byName =
            new HashMap<String, CipherSuite>();
    private static final Map<Integer, CipherSuite> byId =
            new HashMap<Integer, CipherSuite>();
    /**
     * Holds the table suites in call order, so a suite's index equals its priority.
     */
    private static final List<CipherSuite> allowedSuites =
            new ArrayList<CipherSuite>();

    // null until an EC key exchange has been checked
    private static volatile Boolean ecAvailable;

    final String name;
    final int id;
    /**
     * Lower is preferred: the first table entry has 0, and a suite outside the table has 0x10000
     * plus its id, which sorts after the whole table.
     */
    final int priority;
    final KeyExchange keyExchange;
    final BulkCipherInfo cipher;
    final MacAlg macAlg;
    final PRF prf;
    final boolean exportable;
    /**
     * True for every table suite and false for the SCSV and unknown suites, so isAvailable()
     * rejects those before reading their null keyExchange and cipher.
     */
    final boolean allowed;
    /**
     * TLS12 for names ending in _SHA256 or _SHA384, else TLS10; NONE for a suite outside the
     * table.
     */
    final ProtocolVersion minVersion;
    final boolean enabledByDefault;

    private CipherSuite(String name, int id, int priority,
            KeyExchange keyExchange, BulkCipherInfo cipher, MacAlg macAlg,
            PRF prf, boolean allowed, ProtocolVersion minVersion,
            boolean enabledByDefault) {
        this.name = name;
        this.id = id;
        this.priority = priority;
        this.keyExchange = keyExchange;
        this.cipher = cipher;
        this.macAlg = macAlg;
        this.prf = prf;
        this.exportable = false;
        this.allowed = allowed;
        this.minVersion = minVersion;
        this.enabledByDefault = enabledByDefault;
    }

    /*
     * Not a suite of the table (an unknown id from the wire, or the
     * renegotiation SCSV): never allowed, so never negotiated.
     */
    private CipherSuite(String name, int id) {
        // For example, the SCSV id 0x00ff gets priority 0x100ff.
        this(name, id, 0x10000 + id, null, null, null, null, false,
                ProtocolVersion.NONE, false);
    }

    /*
     * Adds a suite of the table; the order of the calls is the priority.
     */
    private static void add(String name, int id, KeyExchange keyExchange,
            BulkCipherInfo cipher, MacAlg macAlg) {
        // The PRF and minimum version follow the name's suffix: "TLS_RSA_WITH_AES_256_GCM_SHA384"
        // gets P_SHA384 and TLS12, while "TLS_RSA_WITH_AES_128_CBC_SHA" gets P_SHA256 and TLS10.
        boolean sha384 = name.endsWith("_SHA384");
        boolean tls12 = sha384 || name.endsWith("_SHA256");
        // Anonymous key exchange, the NULL cipher and RC4 keep a suite out of the default list;
        // the suite stays in the table and can still be enabled by name.
        boolean enabled = keyExchange != KeyExchange.K_DH_ANON
                && keyExchange != KeyExchange.K_ECDH_ANON
                && cipher != NULL_BULK_CIPHER && cipher != B_RC4_128;
        // allowedSuites.size() is read before the suite is added, so the first call yields
        // priority 0, the second 1, and so on.
        CipherSuite suite = new CipherSuite(name, id, allowedSuites.size(),
                keyExchange, cipher, macAlg,
                sha384 ? PRF.P_SHA384 : PRF.P_SHA256, true,
                tls12 ? ProtocolVersion.TLS12 : ProtocolVersion.TLS10,
                enabled);
        // A repeated name or id would overwrite its map entry while both suites stayed in
        // allowedSuites, so every entry below needs a unique name and id.
        byName.put(name, suite);
        byId.put(id, suite);
        allowedSuites.add(suite);
    }

    /**
     * Built through the two-argument constructor, so it is never allowed and not in allowedSuites;
     * the static block puts it only in the two maps so valueOf finds it by name or by wire id.
     */
    static final CipherSuite EMPTY_RENEGOTIATION_INFO =
            new CipherSuite("TLS_EMPTY_RENEGOTIATION_INFO_SCSV", 0x00ff);

    static {
        // This block needs byName, byId, allowedSuites and the cipher constants, which are
        // declared above it and therefore initialized first; moving them below it would leave them
        // null here.
        byName.put(EMPTY_RENEGOTIATION_INFO.name, EMPTY_RENEGOTIATION_INFO);
        byId.put(EMPTY_RENEGOTIATION_INFO.id, EMPTY_RENEGOTIATION_INFO);

        KeyExchange ecdheEcdsa = KeyExchange.K_ECDHE_ECDSA;
        KeyExchange ecdheRsa = KeyExchange.K_ECDHE_RSA;
        KeyExchange dheRsa = KeyExchange.K_DHE_RSA;
        KeyExchange dheDss = KeyExchange.K_DHE_DSS;
        KeyExchange rsa = KeyExchange.K_RSA;
        KeyExchange ecdhEcdsa = KeyExchange.K_ECDH_ECDSA;
        KeyExchange ecdhRsa = KeyExchange.K_ECDH_RSA;
        KeyExchange dhAnon = KeyExchange.K_DH_ANON;
        KeyExchange ecdhAnon = KeyExchange.K_ECDH_ANON;

        // Each line's position is its priority, so inserting or moving a line shifts the priority
        // of every suite after it.
        add("TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256", 0xc02b, ecdheEcdsa, B_AES_128_GCM, M_NULL);
        add("TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", 0xc02f, ecdheRsa, B_AES_128_GCM, M_NULL);
        add("TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256", 0xc023, ecdheEcdsa, B_AES_128, M_SHA256);
        add("TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256", 0xc027, ecdheRsa, B_AES_128, M_SHA256);
        add("TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA", 0xc009, ecdheEcdsa, B_AES_128, M_SHA);
        add("TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA", 0xc013, ecdheRsa, B_AES_128, M_SHA);
        add("TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384", 0xc024, ecdheEcdsa, B_AES_256, M_SHA384);
        add("TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384", 0xc028, ecdheRsa, B_AES_256, M_SHA384);
        add("TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA", 0xc00a, ecdheEcdsa, B_AES_256, M_SHA);
        add("TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA", 0xc014, ecdheRsa, B_AES_256, M_SHA);
        add("TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA", 0xc008, ecdheEcdsa, B_3DES, M_SHA);
        add("TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA", 0xc012, ecdheRsa, B_3DES, M_SHA);
        add("TLS_ECDHE_ECDSA_WITH_RC4_128_SHA", 0xc007, ecdheEcdsa, B_RC4_128, M_SHA);
        add("TLS_ECDHE_RSA_WITH_RC4_128_SHA", 0xc011, ecdheRsa, B_RC4_128, M_SHA);
        add("TLS_ECDHE_ECDSA_WITH_NULL_SHA", 0xc006, ecdheEcdsa, NULL_BULK_CIPHER, M_SHA);
        add("TLS_ECDHE_RSA_WITH_NULL_SHA", 0xc010, ecdheRsa, NULL_BULK_CIPHER, M_SHA);

        add("TLS_DHE_RSA_WITH_AES_128_GCM_SHA256", 0x009e, dheRsa, B_AES_128_GCM, M_NULL);
        add("TLS_DHE_RSA_WITH_AES_128_CBC_SHA256", 0x0067, dheRsa, B_AES_128, M_SHA256);
        add("TLS_DHE_DSS_WITH_AES_128_CBC_SHA256", 0x0040, dheDss, B_AES_128, M_SHA256);
        add("TLS_DHE_RSA_WITH_AES_128_CBC_SHA", 0x0033, dheRsa, B_AES_128, M_SHA);
        add("TLS_DHE_DSS_WITH_AES_128_CBC_SHA", 0x0032, dheDss, B_AES_128, M_SHA);
        add("TLS_DHE_RSA_WITH_AES_256_CBC_SHA256", 0x006b, dheRsa, B_AES_256, M_SHA256);
        add("TLS_DHE_DSS_WITH_AES_256_CBC_SHA256", 0x006a, dheDss, B_AES_256, M_SHA256);
        add("TLS_DHE_RSA_WITH_AES_256_CBC_SHA", 0x0039, dheRsa, B_AES_256, M_SHA);
        add("TLS_DHE_DSS_WITH_AES_256_CBC_SHA", 0x0038, dheDss, B_AES_256, M_SHA);
        add("TLS_DHE_RSA_WITH_3DES_EDE_CBC_SHA", 0x0016, dheRsa, B_3DES, M_SHA);
        add("TLS_DHE_DSS_WITH_3DES_EDE_CBC_SHA", 0x0013, dheDss, B_3DES, M_SHA);

        add("TLS_RSA_WITH_AES_128_GCM_SHA256", 0x009c, rsa, B_AES_128_GCM, M_NULL);
        add("TLS_RSA_WITH_AES_256_GCM_SHA384", 0x009d, rsa, B_AES_256_GCM, M_NULL);
        add("TLS_RSA_WITH_AES_128_CBC_SHA256", 0x003c, rsa, B_AES_128, M_SHA256);
        add("TLS_RSA_WITH_AES_128_CBC_SHA", 0x002f, rsa, B_AES_128, M_SHA);
        add("TLS_RSA_WITH_AES_256_CBC_SHA256", 0x003d, rsa, B_AES_256, M_SHA256);
        add("TLS_RSA_WITH_AES_256_CBC_SHA", 0x0035, rsa, B_AES_256, M_SHA);
        add("TLS_RSA_WITH_3DES_EDE_CBC_SHA", 0x000a, rsa, B_3DES, M_SHA);
        add("TLS_RSA_WITH_RC4_128_SHA", 0x0005, rsa, B_RC4_128, M_SHA);
        add("TLS_RSA_WITH_NULL_SHA256", 0x003b, rsa, NULL_BULK_CIPHER, M_SHA256);
        add("TLS_RSA_WITH_NULL_SHA", 0x0002, rsa, NULL_BULK_CIPHER, M_SHA);

        add("TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA256", 0xc025, ecdhEcdsa, B_AES_128, M_SHA256);
        add("TLS_ECDH_RSA_WITH_AES_128_CBC_SHA256", 0xc029, ecdhRsa, B_AES_128, M_SHA256);
        add("TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA", 0xc004, ecdhEcdsa, B_AES_128, M_SHA);
        add("TLS_ECDH_RSA_WITH_AES_128_CBC_SHA", 0xc00e, ecdhRsa, B_AES_128, M_SHA);
        add("TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA", 0xc005, ecdhEcdsa, B_AES_256, M_SHA);
        add("TLS_ECDH_RSA_WITH_AES_256_CBC_SHA", 0xc00f, ecdhRsa, B_AES_256, M_SHA);

        add("TLS_DH_anon_WITH_AES_128_CBC_SHA256", 0x006c, dhAnon, B_AES_128, M_SHA256);
        add("TLS_ECDH_anon_WITH_AES_128_CBC_SHA", 0xc018, ecdhAnon, B_AES_128, M_SHA);
        add("TLS_DH_anon_WITH_AES_128_CBC_SHA", 0x0034, dhAnon, B_AES_128, M_SHA);
        add("TLS_DH_anon_WITH_AES_256_CBC_SHA256", 0x006d, dhAnon, B_AES_256, M_SHA256);
        add("TLS_ECDH_anon_WITH_AES_256_CBC_SHA", 0xc019, ecdhAnon, B_AES_256, M_SHA);
        add("TLS_DH_anon_WITH_AES_256_CBC_SHA", 0x003a, dhAnon, B_AES_256, M_SHA);
        add("TLS_ECDH_anon_WITH_3DES_EDE_CBC_SHA", 0xc017, ecdhAnon, B_3DES, M_SHA);
        add("TLS_DH_anon_WITH_3DES_EDE_CBC_SHA", 0x001b, dhAnon, B_3DES, M_SHA);
        add("TLS_ECDH_anon_WITH_RC4_128_SHA", 0xc016, ecdhAnon, B_RC4_128, M_SHA);
        add("TLS_ECDH_anon_WITH_NULL_SHA", 0xc015, ecdhAnon, NULL_BULK_CIPHER, M_SHA);
    }

    static CipherSuite valueOf(String name) {
        // A null name fails the same way as an unknown one, with the message "Unsupported cipher
        // suite: null".
        CipherSuite suite = name == null ? null : byName.get(name);
        if (suite == null) {
            throw new IllegalArgumentException("Unsupported cipher suite: "
                    + name);
        }
        return suite;
    }

    /*
     * The suite of the two bytes read from the wire; an unknown id gives
     * a new suite that is not allowed.
     */
    static CipherSuite valueOf(int id1, int id2) {
        // The masks undo sign extension: id1 0xc0 and id2 0x2b give 0xc02b, the
        // TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256 entry.
        id1 &= 0xff;
        id2 &= 0xff;
        int id = (id1 << 8) | id2;
        CipherSuite suite = byId.get(id);
        if (suite == null) {
            // The unknown suite is made anew on each call and not stored, so two lookups of one
            // unknown id give distinct objects; bytes 0x12 and 0x34 are named "Unknown 0x12:0x34".
            suite = new CipherSuite(String.format("Unknown 0x%02x:0x%02x",
                    id1, id2), id);
        }
        return suite;
    }

    /*
     * The allowed suites of the table, preferred first.
     */
    static Collection<CipherSuite> allowedCipherSuites() {
        // A read-only view of the live list, which nothing changes after static initialization.
        return Collections.unmodifiableList(allowedSuites);
    }

    boolean isAvailable() {
        // The order of the tests matters: the SCSV and unknown suites stop at allowed, before
        // their null keyExchange and cipher are read.
        return allowed && keyExchange.isAvailable() && cipher.isAvailable();
    }

    /**
     * Drops both cached probe results so the next isAvailable() asks the JDK again; cipher info
     * shared by several suites is simply reset several times.
     */
    static void clearAvailableCache() {
        ecAvailable = null;
        for (CipherSuite suite : allowedSuites) {
            suite.cipher.available = null;
        }
    }

    /*
     * True when the JDK has an EC key pair generator and ECDH.
     */
    private static boolean ecAvailable() {
        Boolean result = ecAvailable;
        if (result == null) {
            try {
                // Both an EC key pair generator and ECDH key agreement are needed; either lookup
                // failing with NoSuchAlgorithmException makes every EC key exchange unavailable.
                CryptoUtil.getKeyPairGenerator("EC");
                KeyAgreement.getInstance("ECDH");
                result = Boolean.TRUE;
            } catch (NoSuchAlgorithmException e) {
                result = Boolean.FALSE;
            }
            ecAvailable = result;
        }
        return result.booleanValue();
    }

    @Override
    public int compareTo(CipherSuite other) {
        // Only priority counts, so sorting gives table order, with unknown suites after all table
        // suites.
        return Integer.compare(priority, other.priority);
    }

    @Override
    public String toString() {
        return name;
    }
}
