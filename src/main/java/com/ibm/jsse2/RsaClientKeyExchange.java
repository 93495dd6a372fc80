/*
 * Carries the RSA premaster secret in both directions. The sending constructor draws a fresh
 * secret, keeps it as preMaster and encrypts it for sendBody. The receiving constructor reads the
 * encrypted bytes and decrypts them with the private key, falling back to a random secret.
 * protocolVersion is only printed.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLHandshakeException;

/**
 * client_key_exchange (type 16) for RSA key exchange (RFC 5246 7.4.7.1): the
 * 48-byte premaster secret, the ClientHello version and 46 random bytes,
 * encrypted with the server's RSA key (PKCS #1 v1.5) behind a 2-byte length.
 */
final class RsaClientKeyExchange extends HandshakeMessage {

    SecretKey preMaster;
    private final ProtocolVersion protocolVersion;
    private final byte[] encrypted;

    RsaClientKeyExchange(ProtocolVersion protocolVersion, ProtocolVersion helloVersion,
            SecureRandom random, PublicKey key) throws IOException {
        this.protocolVersion = protocolVersion;
        // The secret begins with helloVersion, not the negotiated version, which is what the
        // receiving constructor compares against.
        byte[] secret = newSecret(helloVersion, random);
        preMaster = new SecretKeySpec(secret, "TlsPremasterSecret");
        try {
            Cipher cipher = CryptoUtil.getCipher("RSA/ECB/PKCS1Padding");
            // Passing random lets the cipher draw its PKCS #1 padding bytes from it.
            cipher.init(Cipher.ENCRYPT_MODE, key, random);
            encrypted = cipher.doFinal(secret);
        } catch (GeneralSecurityException e) {
            throw (IOException) new SSLHandshakeException(
                    "Could not encrypt the premaster secret").initCause(e);
        }
    }

    /*
     * The client's. When decryption fails or the version is not the
     * ClientHello version, the premaster is random: the handshake then fails
     * at Finished, telling the client nothing about the padding.
     */
    RsaClientKeyExchange(ProtocolVersion protocolVersion, ProtocolVersion helloVersion,
            SecureRandom random, HandshakeInStream in, int messageLength, PrivateKey key)
            throws IOException {
        this.protocolVersion = protocolVersion;
        int end = end(in, messageLength);
        encrypted = in.getBytes16();
        checkEnd(in, end, "ClientKeyExchange");
        // The fallback is drawn before decryption every time, so the same work is done whether or
        // not the padding proves valid.
        byte[] fallback = newSecret(helloVersion, random);
        byte[] secret;
        try {
            Cipher cipher = CryptoUtil.getCipher("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            secret = cipher.doFinal(encrypted);
        } catch (GeneralSecurityException e) {
            secret = null;
        }
        // Only 48 bytes starting with helloVersion's two bytes are kept. A failed decryption
        // leaves secret null, and a secret beginning 03 01 when helloVersion is TLSv1.2 (03 03)
        // does not match; both are replaced by the fallback without an exception.
        if (secret == null || secret.length != 48
                || secret[0] != helloVersion.major || secret[1] != helloVersion.minor) {
            secret = fallback;
        }
        preMaster = new SecretKeySpec(secret, "TlsPremasterSecret");
    }

    private static byte[] newSecret(ProtocolVersion helloVersion, SecureRandom random) {
        byte[] secret = new byte[48];
        random.nextBytes(secret);
        secret[0] = helloVersion.major;
        secret[1] = helloVersion.minor;
        return secret;
    }

    @Override
    int messageType() {
        return 16;
    }

    @Override
    void sendBody(HandshakeOutStream out) {
        // putBytes16 writes the two-byte length ahead of the ciphertext.
        out.putBytes16(encrypted);
    }

    @Override
    void print(PrintStream s) {
        s.println("*** ClientKeyExchange, RSA PreMasterSecret, " + protocolVersion);
    }
}
