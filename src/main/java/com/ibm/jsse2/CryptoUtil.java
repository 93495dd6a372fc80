/*
 * Wraps JDK cryptographic lookups for the handshake code so that callers get simpler failures.
 * Cipher lookups report a missing padding as a missing algorithm. A missing SHA-256 digest becomes
 * an unchecked ProviderException. A curve check reports any failure as false.
 */
package com.ibm.jsse2;

import com.ibm.security.util.KeyUtil;

import java.security.AlgorithmParameters;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

/**
 * Access to the JDK's cryptographic primitives.
 */
final class CryptoUtil {

    private CryptoUtil() {
    }

    static Cipher getCipher(String transformation)
            throws NoSuchAlgorithmException {
        // A NoSuchPaddingException is rethrown as NoSuchAlgorithmException, so callers handle one
        // exception type for an unusable transformation.
        try {
            return Cipher.getInstance(transformation);
        } catch (NoSuchPaddingException e) {
            throw new NoSuchAlgorithmException(transformation, e);
        }
    }

    static SecureRandom getSecureRandom() {
        return new SecureRandom();
    }

    static KeyPairGenerator getKeyPairGenerator(String algorithm)
            throws NoSuchAlgorithmException {
        return KeyPairGenerator.getInstance(algorithm);
    }

    /*
     * The digest that pins a peer certificate (SHA-256).
     */
    static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // ProviderException is unchecked, so callers of newDigest declare nothing.
            throw new ProviderException(e);
        }
    }

    static int keySize(PublicKey key) {
        return KeyUtil.getKeySize(key);
    }

    /*
     * True when the JDK knows the named curve.
     */
    static boolean isAllowedCurve(String curveName) {
        // A null name is refused here rather than passed on to ECGenParameterSpec.
        if (curveName == null) {
            return false;
        }
        // Asks the EC parameters provider to resolve the name; any exception, such as an unknown
        // curve or no EC support, yields false rather than failing the caller.
        try {
            AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
            params.init(new ECGenParameterSpec(curveName));
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
