/*
 * Tests this provider's client engine against the JDK's server. connect pins the client to one
 * suite and one protocol; the client trusts trust.p12 and the server holds server.p12's keys. The
 * first test negotiates suites over TLS 1.0 to 1.2, checks the session's protocol, suite and
 * server key algorithm, and sends a small and a large message each way. The second removes the
 * server's trust anchors, then checks that the client refuses the server and that the server can
 * read the client's fatal alert. The third forces static initialisation of a list of provider
 * classes.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import org.junit.jupiter.api.Test;

/**
 * This provider's client against the JDK's server.
 */
class ClientHandshakeTest {

    /**
     * Only the client gets trust managers and only the server gets keys, so no client
     * authentication takes place.
     */
    static EngineTestSupport.Link connect(String suite, String protocol) throws Exception {
        SSLContext ours = EngineTestSupport.context(EngineTestSupport.OURS, null,
                EngineTestSupport.trust(EngineTestSupport.keyStore("trust.p12")));
        SSLContext jdk = EngineTestSupport.context(EngineTestSupport.JDK,
                EngineTestSupport.keys("server.p12"), null);
        SSLEngine client = EngineTestSupport.client(ours);
        client.setEnabledCipherSuites(new String[] {suite});
        client.setEnabledProtocols(new String[] {protocol});
        SSLEngine server = EngineTestSupport.server(jdk);
        // The server enables all three versions, so the client's single protocol decides the
        // outcome.
        server.setEnabledProtocols(new String[] {"TLSv1", "TLSv1.1", "TLSv1.2"});
        return new EngineTestSupport.Link(client, server);
    }

    @Test
    void handshakesAndCarriesData() throws Exception {
        // 40000 bytes exceeds TLS's 16384-byte plaintext limit per record, so each direction spans
        // three records that must be split and reassembled.
        byte[] big = new byte[40000];
        Arrays.fill(big, (byte) 'x');
        // The third column is the expected algorithm of the server certificate's key. The ECDSA
        // suite makes the server use its EC key from server.p12, and every other suite uses its
        // RSA key.
        String[][] cases = {
            {"TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256", "TLSv1.2", "RSA"},
            {"TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA", "TLSv1.2", "EC"},
            {"TLS_DHE_RSA_WITH_AES_128_CBC_SHA", "TLSv1.2", "RSA"},
            {"TLS_RSA_WITH_AES_256_CBC_SHA256", "TLSv1.2", "RSA"},
            {"TLS_RSA_WITH_AES_128_CBC_SHA", "TLSv1", "RSA"},
            {"TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA", "TLSv1", "RSA"},
            {"TLS_RSA_WITH_AES_128_CBC_SHA", "TLSv1.1", "RSA"},
            {"TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA", "TLSv1.1", "RSA"},
        };
        for (String[] c : cases) {
            EngineTestSupport.Link link = connect(c[0], c[1]);
            link.handshake();
            // The suite name is the failure message, so a failing case is identified.
            assertEquals(c[1], link.client.getSession().getProtocol(), c[0]);
            assertEquals(c[0], link.client.getSession().getCipherSuite());
            X509Certificate peer = (X509Certificate) link.client.getSession().getPeerCertificates()[0];
            assertEquals(c[2], peer.getPublicKey().getAlgorithm());
            assertArrayEquals(new String[] {"ping", "pong"}, link.exchange("ping".getBytes(), "pong".getBytes()));
            // The same buffer is sent both ways in one pump, so the two directions interleave.
            String[] received = link.exchange(big, big);
            assertEquals(new String(big), received[0]);
            assertEquals(new String(big), received[1]);
        }
    }

    @Test
    void untrustedServerIsRefusedWithAnAlert() throws Exception {
        // The store is loaded fresh, so the deletions stay local to this test. Removing these
        // three aliases leaves no certificate that validates the server's chain.
        KeyStore onlyClient = EngineTestSupport.keyStore("trust.p12");
        for (String alias : new String[] {"rsa", "ec", "dsa"}) {
            onlyClient.deleteEntry(alias);
        }
        SSLEngine client = EngineTestSupport.client(EngineTestSupport.context(EngineTestSupport.OURS,
                null, EngineTestSupport.trust(onlyClient)));
        SSLEngine server = EngineTestSupport.server(EngineTestSupport.context(EngineTestSupport.JDK,
                EngineTestSupport.keys("server.p12"), null));
        EngineTestSupport.Link link = new EngineTestSupport.Link(client, server);
        // The client rejects the server's chain, so the handshake throws.
        assertThrows(SSLHandshakeException.class, link::handshake);

        // the alert the client sent on its way out reaches the server
        ByteBuffer alert = ByteBuffer.allocate(1 << 15);
        // A wrap with no data after the failure flushes the alert the client has queued.
        client.wrap(ByteBuffer.allocate(0), alert);
        alert.flip();
        assertTrue(alert.remaining() > 0);
        // The server's unwrap of that record throws, which shows the alert arrived as a fatal one.
        SSLException seen = assertThrows(SSLException.class,
                () -> server.unwrap(alert, ByteBuffer.allocate(1 << 16)));
        assertTrue(seen.getMessage().contains("fatal alert"), seen.getMessage());
        // Having sent its fatal alert, the client is closed in both directions.
        assertTrue(client.isInboundDone() && client.isOutboundDone());
    }

    @Test
    void classesWithStringTablesLoad() throws Exception {
        // Class.forName with initialize set to true runs each class's static initialiser, so a
        // failure there surfaces as an error and fails the test. The names are relative to
        // com.ibm.jsse2.
        for (String name : new String[] {"SSLEngineImpl", "ClientHandshaker", "ServerHandshaker",
                "BulkCipher", "EphemeralKeyPairCache", "util.CertificateChainValidator",
                "util.PKIXChainValidator", "util.CertificateUsageChecker", "kerberos.KerberosSubjectSupport"}) {
            Class.forName("com.ibm.jsse2." + name, true, getClass().getClassLoader());
        }
    }
}
