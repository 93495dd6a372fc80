/*
 * Generates our DH key pair, either in a group the server gave or in a new group of a given size.
 * It then keeps that pair's p and g. The premaster secret is computed from the peer's public value
 * in that same group. The public value, p and g are read out to be sent to the peer.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLHandshakeException;

/**
 * One side of an ephemeral Diffie-Hellman key agreement: our key pair in a
 * group (p, g), and the premaster secret from the peer's public value.
 */
final class DhAgreement {

    private final KeyPair keyPair;
    private final BigInteger modulus;
    private final BigInteger base;

    /*
     * A key pair in the group the server chose.
     */
    DhAgreement(BigInteger p, BigInteger g, SecureRandom random) {
        // Here the key size is passed as 0 and unused, because generate initializes from the
        // parameters when they are not null.
        this(generate(new DHParameterSpec(p, g), 0, random));
    }

    /*
     * A key pair in a new group of this size (in bits).
     */
    DhAgreement(int keySize, SecureRandom random) {
        this(generate(null, keySize, random));
    }

    /**
     * p and g come from the generated public key, so the size-only constructor also learns the
     * group it made.
     */
    private DhAgreement(KeyPair keyPair) {
        this.keyPair = keyPair;
        DHParameterSpec params = ((DHPublicKey) keyPair.getPublic()).getParams();
        modulus = params.getP();
        base = params.getG();
    }

    private static KeyPair generate(DHParameterSpec params, int keySize,
            SecureRandom random) {
        try {
            KeyPairGenerator generator = CryptoUtil.getKeyPairGenerator("DH");
            if (params != null) {
                generator.initialize(params, random);
            } else {
                generator.initialize(keySize, random);
            }
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            // Generation failure is unchecked, so the constructors declare no checked exceptions.
            throw new ProviderException("Could not generate DH key pair", e);
        }
    }

    BigInteger getPublicKey() {
        return ((DHPublicKey) keyPair.getPublic()).getY();
    }

    BigInteger getModulus() {
        return modulus;
    }

    BigInteger getBase() {
        return base;
    }

    /*
     * The premaster secret: the shared value with its leading zero bytes
     * stripped (RFC 5246 8.1.2). With checkPeer, a peer value outside
     * 2..p-2 is refused.
     */
    SecretKey getAgreedSecret(BigInteger peerPublic, boolean checkPeer)
            throws IOException {
        // A null peer value is always refused. With checkPeer and p = 23, only 2 to 21 pass, which
        // excludes 0, 1, p-1 and values above.
        if (peerPublic == null || (checkPeer
                && (peerPublic.compareTo(BigInteger.TWO) < 0
                || peerPublic.compareTo(modulus.subtract(BigInteger.TWO)) > 0))) {
            throw new SSLHandshakeException("Invalid DH public value");
        }
        try {
            // The peer's key is built in our group (modulus, base), so the peer's value is taken
            // as belonging to it.
            PublicKey peerKey = KeyFactory.getInstance("DH").generatePublic(
                    new DHPublicKeySpec(peerPublic, modulus, base));
            KeyAgreement agreement = KeyAgreement.getInstance("DH");
            agreement.init(keyPair.getPrivate());
            agreement.doPhase(peerKey, true);
            byte[] secret = agreement.generateSecret();
            // Strips leading zero bytes but stops before the last byte, so at least one byte is
            // kept. For example, {0, 0, 5, 7} gives a secret of {5, 7}.
            int zeros = 0;
            while (zeros < secret.length - 1 && secret[zeros] == 0) {
                zeros++;
            }
            return new SecretKeySpec(secret, zeros, secret.length - zeros,
                    "TlsPremasterSecret");
        } catch (GeneralSecurityException e) {
            // initCause returns Throwable, so the cast restores IOException for the throw.
            throw (IOException) new SSLHandshakeException(
                    "Could not compute DH shared secret").initCause(e);
        }
    }
}
