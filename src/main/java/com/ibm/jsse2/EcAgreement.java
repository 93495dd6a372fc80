/*
 * Holds the private and public keys of one ECDH side, either generated on a curve or given as the
 * server's certificate keys. It derives the premaster secret from the peer's public key or its
 * encoded point. Encoded points are decoded on our own curve, so both sides must use the same
 * curve.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;

import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLHandshakeException;

/**
 * One side of an ECDH key agreement (RFC 4492): an ephemeral key pair on a
 * curve, or the server's certificate key pair for the fixed ECDH suites.
 */
final class EcAgreement {

    private final PrivateKey privateKey;
    private final PublicKey publicKey;

    /*
     * An ephemeral key pair on the peer's curve.
     */
    EcAgreement(ECParameterSpec params, SecureRandom random) {
        KeyPair keyPair;
        try {
            KeyPairGenerator generator = CryptoUtil.getKeyPairGenerator("EC");
            // generator failures become an unchecked ProviderException, so the ephemeral
            // constructors declare nothing.
            generator.initialize(params, random);
            keyPair = generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new ProviderException("Could not generate EC key pair", e);
        }
        privateKey = keyPair.getPrivate();
        publicKey = keyPair.getPublic();
    }

    /*
     * An ephemeral key pair on the named curve of this id.
     */
    EcAgreement(int curveId, SecureRandom random) {
        // The id is resolved to parameters through EcUtil.getParameterSpec.
        this(EcUtil.getParameterSpec(curveId), random);
    }

    /*
     * The static key pair of the server's certificate.
     */
    EcAgreement(PrivateKey privateKey, PublicKey publicKey) {
        // The keys are stored as given; getCurveId and getSharedSecret need the public key to be
        // an ECPublicKey.
        this.privateKey = privateKey;
        this.publicKey = publicKey;
    }

    PublicKey getPublicKey() {
        return publicKey;
    }

    int getCurveId() {
        // Gives -1 when our curve is none of EcUtil's supported curves.
        return EcUtil.getCurveId(((ECPublicKey) publicKey).getParams());
    }

    /*
     * The premaster secret: the x coordinate of the shared point, leading
     * zeros kept (RFC 4492 5.10).
     */
    SecretKey getAgreedSecret(PublicKey peerPublic) throws IOException {
        try {
            KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
            agreement.init(privateKey);
            agreement.doPhase(peerPublic, true);
            // Unlike DhAgreement, the secret is not stripped of leading zeros.
            return new SecretKeySpec(agreement.generateSecret(), "TlsPremasterSecret");
        } catch (GeneralSecurityException e) {
            throw (IOException) new SSLHandshakeException(
                    "Could not compute ECDH shared secret").initCause(e);
        }
    }

    /*
     * The premaster secret from the peer's encoded point on our curve.
     */
    SecretKey getSharedSecret(byte[] encodedPoint) throws IOException {
        // The peer's point is decoded with our curve's parameters, so its encoding must match our
        // field size.
        ECParameterSpec params = ((ECPublicKey) publicKey).getParams();
        return getAgreedSecret(EcUtil.decodePoint(encodedPoint, params));
    }
}
