/*
 * Keeps one shared instance for each known hash and signature pair, built once in the static
 * block, plus a preference list of the pairs the running JDK can create a Signature for. Received
 * pairs enter through read and valueOf. getSupported filters a list against the local list and
 * optional constraints, and select picks the pair to sign with for a given private key. Since
 * equals isn't overridden, the "supported" tests are identity tests, and only the shared instances
 * in known can pass them.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.security.AlgorithmConstraints;
import java.security.CryptoPrimitive;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.interfaces.RSAKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One TLS 1.2 SignatureAndHashAlgorithm (RFC 5246 7.4.1.4.1): a hash and a
 * signature algorithm. The known pairs are single instances; a pair read from
 * the wire that is not known is a new instance that is never supported.
 */
final class SignatureAlgorithms {

    private static final Set<CryptoPrimitive> SIGNATURE =
            Collections.unmodifiableSet(EnumSet.of(CryptoPrimitive.SIGNATURE));

    private static final Map<Integer, SignatureAlgorithms> known =
            new HashMap<Integer, SignatureAlgorithms>();

    // the known pairs the JDK can run, preferred first
    private static final List<SignatureAlgorithms> supported =
            new ArrayList<SignatureAlgorithms>();

    static {
        // These are parallel arrays: hashIds[i] is the wire id of hashes[i], strongest first, so
        // supported lists the SHA-512 pairs before the SHA-1 ones.
        String[] hashes = {"SHA-512", "SHA-384", "SHA-256", "SHA-224", "SHA-1"};
        int[] hashIds = {6, 5, 4, 3, 2};
        for (int i = 0; i < hashes.length; i++) {
            // For example, "SHA-256" gives "SHA256", and from it "SHA256withRSA".
            String prefix = hashes[i].replace("-", "");
            add(hashIds[i], 3, hashes[i], prefix + "withECDSA", "EC");
            add(hashIds[i], 1, hashes[i], prefix + "withRSA", "RSA");
            // DSA pairs are added only for SHA-256, SHA-224 and SHA-1 (ids 4, 3 and 2).
            if (hashIds[i] <= 4) {
                add(hashIds[i], 2, hashes[i], prefix + "withDSA", "DSA");
            }
        }
    }

    final int hash;
    final int signature;
    private final String hashName;
    private final String name;
    private final String keyAlgorithm;

    private SignatureAlgorithms(int hash, int signature, String hashName,
            String name, String keyAlgorithm) {
        this.hash = hash;
        this.signature = signature;
        this.hashName = hashName;
        this.name = name;
        this.keyAlgorithm = keyAlgorithm;
    }

    private static void add(int hash, int signature, String hashName,
            String name, String keyAlgorithm) {
        SignatureAlgorithms algorithm = new SignatureAlgorithms(hash,
                signature, hashName, name, keyAlgorithm);
        // Both ids share one int key: SHA-256 (4) with RSA (1) is (4 << 8) | 1 = 1025.
        known.put((hash << 8) | signature, algorithm);
        // The pair goes into known whatever the probe says, so it still reads back as the same
        // instance when the JDK can't run it.
        try {
            Signature.getInstance(name);
            supported.add(algorithm);
        } catch (NoSuchAlgorithmException e) {
            // the JDK here lacks it: never offered nor accepted
        }
    }

    /*
     * The pair of these two ids.
     */
    static SignatureAlgorithms valueOf(int hash, int signature) {
        SignatureAlgorithms algorithm = known.get((hash << 8) | signature);
        if (algorithm == null) {
            // Each call makes a new instance with no hash name and no key algorithm, so
            // getHashName gives null for it and supported.contains is false.
            algorithm = new SignatureAlgorithms(hash, signature, null,
                    "Unknown (hash:" + hash + ", signature:" + signature + ")",
                    null);
        }
        return algorithm;
    }

    static SignatureAlgorithms read(HandshakeInStream in) throws IOException {
        // On the wire the hash byte comes before the signature byte.
        int hash = in.getInt8();
        return valueOf(hash, in.getInt8());
    }

    void send(HandshakeOutStream out) {
        out.putInt8(hash);
        out.putInt8(signature);
    }

    /*
     * The supported algorithms the constraints permit (all when null).
     */
    static Collection<SignatureAlgorithms> getSupported(
            AlgorithmConstraints constraints) {
        return getSupported(constraints, supported);
    }

    /*
     * The peer's algorithms, in its order, that are supported here and that
     * the constraints permit.
     */
    static Collection<SignatureAlgorithms> getSupported(
            AlgorithmConstraints constraints, Collection peerAlgorithms) {
        List<SignatureAlgorithms> list = new ArrayList<SignatureAlgorithms>();
        // Elements must be SignatureAlgorithms, or the cast throws ClassCastException.
        for (Object o : peerAlgorithms) {
            SignatureAlgorithms algorithm = (SignatureAlgorithms) o;
            // list.contains drops repeats, so a peer that names a pair twice yields it once; the
            // constraints are asked with the signature primitive only and no parameters.
            if (supported.contains(algorithm) && !list.contains(algorithm)
                    && (constraints == null || constraints.permits(SIGNATURE,
                            algorithm.name, null))) {
                list.add(algorithm);
            }
        }
        return list;
    }

    /*
     * The first of the peer's algorithms that signs with this key. A peer
     * that named none is taken to accept SHA-1 (RFC 5246 7.4.1.4.1).
     */
    static SignatureAlgorithms select(Collection peerAlgorithms,
            String keyAlgorithm, PrivateKey key) {
        if (peerAlgorithms == null || peerAlgorithms.isEmpty()) {
            List<SignatureAlgorithms> sha1 = new ArrayList<SignatureAlgorithms>();
            // The SHA-1 pairs keep the local order, ECDSA then RSA then DSA, among those the JDK
            // supports.
            for (SignatureAlgorithms algorithm : supported) {
                if (algorithm.hash == 2) {
                    sha1.add(algorithm);
                }
            }
            peerAlgorithms = sha1;
        }
        for (Object o : peerAlgorithms) {
            SignatureAlgorithms algorithm = (SignatureAlgorithms) o;
            // supported.contains is tested first, and && then keeps the null keyAlgorithm of an
            // unknown pair from being dereferenced.
            if (supported.contains(algorithm)
                    && algorithm.keyAlgorithm.equalsIgnoreCase(keyAlgorithm)
                    && fits(algorithm, key)) {
                return algorithm;
            }
        }
        // The result is null when no pair fits the key's algorithm and size.
        return null;
    }

    /*
     * PKCS #1 v1.5 needs a modulus of at least the DigestInfo plus 11 bytes.
     */
    private static boolean fits(SignatureAlgorithms algorithm, PrivateKey key) {
        if (!(key instanceof RSAKey)) {
            // Only RSA keys carry this size limit; all other keys pass.
            return true;
        }
        // SHA-1: 20 bytes, SHA-224: 28, then 32, 48 and 64
        int hashLength = (algorithm.hash == 2) ? 20
                : (algorithm.hash == 3) ? 28 : 16 * (algorithm.hash - 2);
        // The DigestInfo header adds 15 bytes for SHA-1 and 19 for the other hashes.
        int digestInfo = ((algorithm.hash == 2) ? 15 : 19) + hashLength;
        // For example, SHA-512 needs 19 + 64 + 11 = 94 modulus bytes, so a 512-bit (64-byte) key
        // fails, while SHA-1 needs 15 + 20 + 11 = 46 and fits.
        return (((RSAKey) key).getModulus().bitLength() + 7) / 8 >= digestInfo + 11;
    }

    /*
     * The JDK name of the hash, e.g. "SHA-256"; null for an unknown pair.
     */
    static String getHashName(SignatureAlgorithms algorithm) {
        return (algorithm == null) ? null : algorithm.hashName;
    }

    /*
     * The hash names of these algorithms.
     */
    static Set<String> toSet(Collection algorithms) {
        Set<String> set = new HashSet<String>();
        for (Object o : algorithms) {
            // Unknown pairs have no hash name and are skipped, and the set merges a hash shared by
            // several pairs, such as SHA-256 with RSA and with ECDSA.
            String hashName = ((SignatureAlgorithms) o).hashName;
            if (hashName != null) {
                set.add(hashName);
            }
        }
        return set;
    }

    /*
     * The JDK Signature name, e.g. "SHA256withRSA".
     */
    String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
