/*
 * Parses and writes the elliptic_curves hello extension, whose list of curve ids keeps the
 * client's order. Static helpers map ids to names and cached parameter specs, and pick a curve
 * that is both supported and allowed by the algorithm constraints. They also encode and decode
 * uncompressed points. The specs are resolved once, when the class loads. getPreferredCurve,
 * selectCurve and selectDefaultCurve all use the same availability and permission checks.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmConstraints;
import java.security.AlgorithmParameters;
import java.security.CryptoPrimitive;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;

/**
 * The elliptic_curves extension (RFC 4492 5.1.1): the named curves the
 * client supports, preferred first. The static helpers know the curves this
 * provider runs: secp256r1 (23), secp384r1 (24) and secp521r1 (25).
 */
final class EcUtil extends HelloExtension {

    /**
     * The primitive set that every constraint query here passes.
     */
    private static final Set<CryptoPrimitive> KEY_AGREEMENT =
            Collections.unmodifiableSet(EnumSet.of(CryptoPrimitive.KEY_AGREEMENT));

    /**
     * CURVE_IDS and CURVE_NAMES are parallel: one index gives the id and the name of the same
     * curve, and specs uses that index too.
     */
    private static final int[] CURVE_IDS = {23, 24, 25};
    private static final String[] CURVE_NAMES = {"secp256r1", "secp384r1", "secp521r1"};

    // the parameters of each curve; null where the JDK lacks the curve
    private static final ECParameterSpec[] specs = new ECParameterSpec[CURVE_IDS.length];

    static {
        // A curve the JDK cannot resolve leaves its spec null, and isSupported then reports it
        // unsupported.
        for (int i = 0; i < CURVE_IDS.length; i++) {
            try {
                AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
                params.init(new ECGenParameterSpec(CURVE_NAMES[i]));
                specs[i] = params.getParameterSpec(ECParameterSpec.class);
            } catch (GeneralSecurityException e) {
                specs[i] = null;
            }
        }
    }

    private final int[] curveIds;

    EcUtil(int[] curveIds) {
        super(ExtensionType.EC_ID);
        // Cloned so that later changes to the caller's array do not change the extension.
        this.curveIds = curveIds.clone();
    }

    EcUtil(HandshakeInStream in) throws IOException {
        super(ExtensionType.EC_ID);
        int length = in.getInt16();
        // The list length must be non-zero, even (2 bytes per id) and within the bytes left. For
        // example, a length of 6 reads three ids.
        if (length == 0 || (length & 1) != 0 || length > in.available()) {
            throw new SSLProtocolException("Invalid elliptic_curves extension");
        }
        curveIds = new int[length / 2];
        for (int i = 0; i < curveIds.length; i++) {
            curveIds[i] = in.getInt16();
        }
    }

    /*
     * The curves the JDK here runs, for the ClientHello.
     */
    static int[] getSupportedCurves() {
        // Keeps only the curves with a resolved spec, in provider order, and trims the array to
        // that count.
        int[] ids = new int[CURVE_IDS.length];
        int n = 0;
        for (int id : CURVE_IDS) {
            if (isSupported(id)) {
                ids[n++] = id;
            }
        }
        return Arrays.copyOf(ids, n);
    }

    int[] getCurveIds() {
        // A copy, so callers cannot change this extension's list.
        return curveIds.clone();
    }

    boolean contains(int curveId) {
        for (int id : curveIds) {
            if (id == curveId) {
                return true;
            }
        }
        return false;
    }

    /*
     * The first of the client's curves that can be used here; -1 if none.
     */
    int getPreferredCurve(AlgorithmConstraints constraints) {
        // Walks the client's own order, so the first usable curve it listed wins, not the
        // provider's order.
        for (int id : curveIds) {
            if (isAvailable(id, constraints) && isPermitted(id, constraints)) {
                return id;
            }
        }
        return -1;
    }

    private static int indexOf(int curveId) {
        for (int i = 0; i < CURVE_IDS.length; i++) {
            if (CURVE_IDS[i] == curveId) {
                return i;
            }
        }
        return -1;
    }

    static boolean isSupported(int curveId) {
        int i = indexOf(curveId);
        return i >= 0 && specs[i] != null;
    }

    static String getCurveName(int curveId) {
        int i = indexOf(curveId);
        return (i < 0) ? null : CURVE_NAMES[i];
    }

    static ECParameterSpec getParameterSpec(int curveId) {
        int i = indexOf(curveId);
        return (i < 0) ? null : specs[i];
    }

    /*
     * The id of the supported curve with these parameters; -1 if none.
     */
    static int getCurveId(ECParameterSpec spec) {
        // A spec matches when its curve, generator, order and cofactor are all equal. A null spec
        // skips the loop and gives -1.
        for (int i = 0; spec != null && i < CURVE_IDS.length; i++) {
            ECParameterSpec s = specs[i];
            if (s != null && s.getCurve().equals(spec.getCurve())
                    && s.getGenerator().equals(spec.getGenerator())
                    && s.getOrder().equals(spec.getOrder())
                    && s.getCofactor() == spec.getCofactor()) {
                return CURVE_IDS[i];
            }
        }
        return -1;
    }

    /*
     * Supported here, and the constraints permit ECDH.
     */
    static boolean isAvailable(int curveId, AlgorithmConstraints constraints) {
        // Null constraints allow everything; otherwise the constraints must permit the ECDH
        // algorithm itself.
        return isSupported(curveId) && (constraints == null
                || constraints.permits(KEY_AGREEMENT, "ECDH", null));
    }

    /*
     * The constraints permit this curve.
     */
    static boolean isPermitted(int curveId, AlgorithmConstraints constraints) {
        String name = getCurveName(curveId);
        // Checks the curve's name against the constraints, so an unknown id (no name) is never
        // permitted.
        return name != null && (constraints == null
                || constraints.permits(KEY_AGREEMENT, name, null));
    }

    /*
     * This curve if it can be used, else the default one.
     */
    static int selectCurve(int curveId, AlgorithmConstraints constraints) {
        if (isAvailable(curveId, constraints) && isPermitted(curveId, constraints)) {
            return curveId;
        }
        // Falls back to the provider's order when the requested curve cannot be used; the result
        // may still be -1.
        return selectDefaultCurve(constraints);
    }

    /*
     * The first curve of this provider that can be used; -1 if none.
     */
    static int selectDefaultCurve(AlgorithmConstraints constraints) {
        // Tries 23, then 24, then 25.
        for (int id : CURVE_IDS) {
            if (isAvailable(id, constraints) && isPermitted(id, constraints)) {
                return id;
            }
        }
        return -1;
    }

    /*
     * The uncompressed encoding of a point (X9.62): 4, then X and Y.
     */
    static byte[] encodePoint(ECPoint point, ECParameterSpec spec) {
        // Bytes per coordinate round the field size up: 256 bits gives 32 bytes (a 65-byte
        // encoding), and 521 bits gives 66 bytes (133 bytes).
        int n = (spec.getCurve().getField().getFieldSize() + 7) / 8;
        byte[] out = new byte[1 + 2 * n];
        out[0] = 4;
        put(point.getAffineX(), out, 1, n);
        put(point.getAffineY(), out, 1 + n, n);
        return out;
    }

    /**
     * Right-aligns the value in n bytes. toByteArray may add a leading sign byte (33 bytes for a
     * 32-byte x with the top bit set), and that byte is dropped. A shorter value leaves zero
     * padding in front, as the array starts zeroed.
     */
    private static void put(BigInteger value, byte[] out, int off, int n) {
        byte[] b = value.toByteArray();
        int len = Math.min(b.length, n);
        System.arraycopy(b, b.length - len, out, off + n - len, len);
    }

    static ECPublicKey decodePoint(byte[] encoded, ECParameterSpec spec)
            throws IOException {
        int n = (spec.getCurve().getField().getFieldSize() + 7) / 8;
        // Only the uncompressed form of exactly 1 + 2n bytes starting with 4 is accepted.
        if (encoded.length != 1 + 2 * n || encoded[0] != 4) {
            throw new SSLProtocolException("Unsupported EC point encoding");
        }
        // Coordinates are read as unsigned magnitudes.
        BigInteger x = new BigInteger(1, Arrays.copyOfRange(encoded, 1, 1 + n));
        BigInteger y = new BigInteger(1, Arrays.copyOfRange(encoded, 1 + n, encoded.length));
        try {
            return (ECPublicKey) KeyFactory.getInstance("EC").generatePublic(
                    new ECPublicKeySpec(new ECPoint(x, y), spec));
        } catch (GeneralSecurityException e) {
            throw (IOException) new SSLHandshakeException("Invalid EC point").initCause(e);
        }
    }

    @Override
    int length() {
        // A 2-byte list length plus 2 bytes per id; three curves give 8.
        return 2 + 2 * curveIds.length;
    }

    @Override
    void sendData(HandshakeOutStream out) {
        out.putInt16(2 * curveIds.length);
        for (int id : curveIds) {
            out.putInt16(id);
        }
    }

    @Override
    public String toString() {
        // Ids with no known name print as curve_ followed by the number.
        StringBuilder sb = new StringBuilder(type.toString()).append(":");
        for (int id : curveIds) {
            String name = getCurveName(id);
            sb.append(' ').append(name != null ? name : "curve_" + id);
        }
        return sb.toString();
    }
}
