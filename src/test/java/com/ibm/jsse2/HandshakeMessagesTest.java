/*
 * Tests handshake messages and key agreement below the engine. bytes() serialises a message,
 * including its 4-byte header, and body() feeds everything after the header into a fresh stream
 * for the parsing constructors. Tests cover a ClientHello round trip and malformed hellos, signed
 * DH and ECDH key exchange with agreement, the RSA premaster's random fallback, Finished messages
 * and CertificateVerify.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Set;

import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class HandshakeMessagesTest {

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * send writes the whole message, including the one-byte type and three-byte length header that
     * body() later skips.
     */
    private static byte[] bytes(HandshakeMessage m) throws Exception {
        HandshakeOutStream out = HandshakeMessage.buffer();
        m.send(out);
        return out.toByteArray();
    }

    // the body of a sent message, as the handshaker hands it on
    private static HandshakeInStream body(byte[] b) {
        // A fresh HandshakeHash keeps the parse separate from any hash the sender used.
        HandshakeInStream in = new HandshakeInStream(new HandshakeHash());
        in.append(b, 4, b.length - 4);
        return in;
    }

    private static KeyPair keys(String algorithm, int size) throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance(algorithm);
        g.initialize(size);
        return g.generateKeyPair();
    }

    @Test
    void clientHelloRoundTripKeepsEverything() throws Exception {
        // The two suites are only encoded and parsed here, never negotiated.
        var suites = new CipherSuiteList(new String[] {
            "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256", "TLS_EMPTY_RENEGOTIATION_INFO_SCSV"});
        var hello = new HandshakeMessage.ClientHelloMessage(RANDOM, ProtocolVersion.TLS12,
                new SessionId(new byte[32]), suites);
        hello.extensions.add(new RenegotiationExtension(new byte[12]));
        byte[] sent = bytes(hello);

        // The body length passed excludes the 4-byte header.
        var got = new HandshakeMessage.ClientHelloMessage(body(sent), sent.length - 4);
        assertSame(ProtocolVersion.TLS12, got.protocolVersion);
        // The sender added signature_algorithms and the EC extension by itself, since the test
        // only added renegotiation_info.
        assertEquals(SignatureAlgorithms.getSupported(null), ((SignatureAlgorithmsExtension)
                got.extensions.get(ExtensionType.SIGNATURE_ALGORITHMS)).getAlgorithms());
        // Group 23 is the same id the key-exchange test passes to EcAgreement.
        assertTrue(((EcUtil) got.extensions.get(ExtensionType.EC_ID)).contains(23));
        assertEquals(12, ((RenegotiationExtension)
                got.extensions.get(ExtensionType.RENEGOTIATION_INFO)).dataLength);
        // Re-encoding the parsed hello gives the same bytes, so parsing neither dropped nor
        // reordered anything.
        assertArrayEquals(sent, bytes(got));
    }

    @ParameterizedTest
    @CsvSource({"33, 0, ''", "0, 1, ''", "0, 0, 000aff01000100ff01000100",
            "0, 0, 000aff01000100", "0, 0, 0006ff0100020000", "0, 0, 00"})
    void malformedClientHelloRefused(int sessionIdLength, int compression, String extensions) {
        HandshakeOutStream out = HandshakeMessage.buffer();
        // Four placeholder bytes stand in for the header that body() skips.
        out.write(new byte[4], 0, 4); // the header body() skips
        // 0x0303 is TLS 1.2's version on the wire.
        out.putInt16(0x0303);
        out.write(new byte[32], 0, 32);
        out.putBytes8(new byte[sessionIdLength]);
        out.putBytes16(new byte[] {0, 0x2f});
        out.putBytes8(new byte[] {(byte) compression});
        byte[] ext = HexFormat.of().parseHex(extensions);
        out.write(ext, 0, ext.length);
        // Apart from the row's fault the fields are well formed, so each rejection comes from that
        // fault.
        byte[] b = out.toByteArray();
        assertThrows(SSLProtocolException.class,
                () -> new HandshakeMessage.ClientHelloMessage(body(b), b.length - 4));
    }

    @ParameterizedTest
    @CsvSource({"TLSv1, RSA, 1024", "TLSv1.1, DSA, 1024", "TLSv1.2, RSA, 1024",
            "TLSv1, EC, 256", "TLSv1.2, EC, 256"})
    void signedKeyExchangeVerifiedAndAgreed(String version, String keyType, int size)
            throws Exception {
        ProtocolVersion v = ProtocolVersion.valueOf(version);
        // The server's long-term key signs the ephemeral parameters. A second, fresh key pair of
        // the same type must fail verification.
        KeyPair server = keys(keyType, size);
        byte[] cr = new HandshakeRandom(RANDOM).bytes;
        byte[] sr = new HandshakeRandom(RANDOM).bytes;
        // Picks a signature algorithm for this key type from the supported list.
        SignatureAlgorithms alg = SignatureAlgorithms.select(SignatureAlgorithms.getSupported(null),
                keyType, server.getPrivate());
        if (keyType.equals("EC")) {
            EcAgreement ecdh = new EcAgreement(23, RANDOM);
            byte[] b = bytes(new HandshakeMessage.EcdhKeyExchangeMessage(ecdh,
                    server.getPrivate(), cr, sr, RANDOM, alg, v));
            assertThrows(GeneralSecurityException.class, () -> new HandshakeMessage
                    .EcdhKeyExchangeMessage(body(b), keys(keyType, size).getPublic(), cr, sr, null, v));
            // Parses with the right key to verify the signature, then builds the client's
            // agreement on the curve of the server's ephemeral key.
            EcAgreement client = new EcAgreement(new HandshakeMessage.EcdhKeyExchangeMessage(
                    body(b), server.getPublic(), cr, sr, null, v).getPublicKey().getParams(), RANDOM);
            byte[] cke = bytes(new EcdhClientKeyExchange(client.getPublicKey()));
            // The client's result from the server's key must match the server's result from the
            // point parsed out of the client's key exchange.
            assertArrayEquals(client.getAgreedSecret(ecdh.getPublicKey()).getEncoded(), ecdh
                    .getSharedSecret(new EcdhClientKeyExchange(body(cke)).getEncodedPoint()).getEncoded());
        } else {
            DhAgreement dh = new DhAgreement(1024, RANDOM);
            byte[] b = bytes(new HandshakeMessage.DhKeyExchangeMessage(dh, server.getPrivate(),
                    cr, sr, RANDOM, alg, v));
            assertThrows(GeneralSecurityException.class, () -> new HandshakeMessage.DhKeyExchangeMessage(
                    body(b), keys(keyType, size).getPublic(), cr, sr, b.length - 4, null, v, false));
            // A successful parse means the signature over both randoms and the parameters verified
            // under the matching public key.
            var m = new HandshakeMessage.DhKeyExchangeMessage(
                    body(b), server.getPublic(), cr, sr, b.length - 4, null, v, false);
            DhAgreement client = new DhAgreement(m.getModulus(), m.getBase(), RANDOM);
            // Both directions of the 1024-bit DH agreement give identical secrets.
            assertArrayEquals(client.getAgreedSecret(m.getServerPublicKey(), true).getEncoded(),
                    dh.getAgreedSecret(client.getPublicKey(), false).getEncoded());
            // a peer value outside 2..p-2 is refused
            assertThrows(SSLException.class, () -> client.getAgreedSecret(BigInteger.ONE, true));
            assertThrows(SSLException.class,
                    () -> client.getAgreedSecret(m.getModulus().subtract(BigInteger.ONE), true));
        }
    }

    /**
     * Parses the client key exchange as a TLS 1.2 server, given the version the client hello
     * claimed and the private key, and returns the premaster obtained.
     */
    private static byte[] receive(byte[] b, ProtocolVersion hello, PrivateKey key) throws Exception {
        return new RsaClientKeyExchange(ProtocolVersion.TLS12, hello, RANDOM, body(b), b.length - 4,
                key).preMaster.getEncoded();
    }

    @Test
    void rsaPremasterFallsBackToRandomOnBadVersionOrKey() throws Exception {
        KeyPair server = keys("RSA", 1024);
        var sent = new RsaClientKeyExchange(ProtocolVersion.TLS12,
                ProtocolVersion.TLS12, RANDOM, server.getPublic());
        byte[] b = bytes(sent);
        byte[] premaster = sent.preMaster.getEncoded();
        assertArrayEquals(premaster, receive(b, ProtocolVersion.TLS12, server.getPrivate()));
        // The receiver does not throw on a version mismatch; it returns a different random
        // premaster. That premaster still starts with the hello version's bytes, 3 and 2 for TLS
        // 1.1.
        byte[] badVersion = receive(b, ProtocolVersion.TLS11, server.getPrivate());
        assertFalse(Arrays.equals(premaster, badVersion));
        assertArrayEquals(new byte[] {3, 2}, Arrays.copyOf(badVersion, 2));
        // With a wrong private key the receiver again returns a premaster other than the one sent,
        // rather than failing.
        assertFalse(Arrays.equals(premaster,
                receive(b, ProtocolVersion.TLS12, keys("RSA", 1024).getPrivate())));
    }

    @ParameterizedTest
    @CsvSource({"TLSv1, TLS_RSA_WITH_AES_128_CBC_SHA", "TLSv1.2, TLS_RSA_WITH_AES_256_GCM_SHA384"})
    void finishedVerifiesOnlyTheSameSenderAndMessages(String version, String suiteName)
            throws Exception {
        ProtocolVersion v = ProtocolVersion.valueOf(version);
        CipherSuite suite = CipherSuite.valueOf(suiteName);
        HandshakeHash hash = new HandshakeHash();
        hash.setVersion(v);
        hash.setPrfHashAlgorithm(suite.prf.getHashAlgorithm());
        hash.update(new byte[] {1, 2, 3}, 0, 3);
        // A fixed 48-byte master secret; only agreement between sending and verifying matters.
        var master = new SecretKeySpec(new byte[48], "TlsMasterSecret");
        byte[] b = bytes(new HandshakeMessage.FinishedMessage(v, hash, 1, master, suite));
        // 4 header bytes plus 12 bytes of verify_data, under both TLSv1 and TLSv1.2.
        assertEquals(16, b.length);
        var got = new HandshakeMessage.FinishedMessage(v, body(b), suite);
        // Verifying succeeds only with the same hash state, the same third argument and the same
        // master. Changing the argument to 2, or hashing one more byte, makes it fail.
        assertTrue(got.verify(hash, 1, master));
        assertFalse(got.verify(hash, 2, master));
        hash.update(new byte[] {4}, 0, 1);
        assertFalse(got.verify(hash, 1, master));
    }

    @Test
    void certificateVerifyChecksKeyAndRequestedHash() throws Exception {
        ProtocolVersion v = ProtocolVersion.TLS12;
        KeyPair client = keys("EC", 256);
        HandshakeHash hash = new HandshakeHash();
        hash.update(new byte[] {1, 2, 3}, 0, 3);
        // A null list is passed where the other tests pass the supported algorithms.
        SignatureAlgorithms alg = SignatureAlgorithms.select(null, "EC", client.getPrivate());
        byte[] b = bytes(new HandshakeMessage.CertificateVerifyMessage(v, hash,
                client.getPrivate(), null, RANDOM, alg));
        var got = new HandshakeMessage.CertificateVerifyMessage(body(b),
                SignatureAlgorithms.getSupported(null), v);
        // The signature checks out under the signer's key but not under a fresh EC key.
        assertTrue(got.verify(v, hash, client.getPublic(), null));
        assertFalse(got.verify(v, hash, keys("EC", 256).getPublic(), null));
        // Once accepted hashes are limited to SHA-256, verifying the same message throws instead
        // of returning false.
        hash.setAcceptedHashes(Set.of("SHA-256"));
        assertThrows(GeneralSecurityException.class, () -> got.verify(v, hash, client.getPublic(), null));
    }
}
