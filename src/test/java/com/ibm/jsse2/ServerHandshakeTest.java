/*
 * Tests this provider's server engine with anonymous suites against clients of both providers.
 * link builds an unstarted pair: the client enables one suite and the server three anonymous ones,
 * with protocol ranges set per side. Each test can then negotiate, fail or drive the handshake as
 * it needs. RecordingTrustManager takes the client's trust decision and keeps the auth types it is
 * asked about, which the tests compare with the suite's key exchange.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.Test;

/**
 * This provider's server with anonymous suites.
 */
class ServerHandshakeTest {

    // accepts the anonymous server and records how it was asked
    static final class RecordingTrustManager implements X509TrustManager {
        /**
         * Filled by checkServerTrusted, with one entry for each time the server is checked.
         */
        final List<String> asked = new ArrayList<String>();

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
            // Anonymous suites send no certificate, so the client must pass a null chain. A
            // failing assertion here breaks the handshake.
            assertNull(chain);
            asked.add(authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }

    /**
     * The server always enables the same three anonymous suites, so the client's single suite
     * decides which one is used. The handshake fails when the client offers none of them.
     */
    static EngineTestSupport.Link link(String clientProvider, TrustManager tm, String suite,
            String[] clientProtocols, String[] serverProtocols) throws Exception {
        SSLEngine client = EngineTestSupport.client(
                EngineTestSupport.context(clientProvider, null, new TrustManager[] {tm}));
        SSLEngine server = EngineTestSupport.server(EngineTestSupport.context(EngineTestSupport.OURS,
                EngineTestSupport.keys("server.p12"), null));
        client.setEnabledCipherSuites(new String[] {suite});
        server.setEnabledCipherSuites(new String[] {"TLS_DH_anon_WITH_AES_128_CBC_SHA",
            "TLS_DH_anon_WITH_AES_128_CBC_SHA256", "TLS_ECDH_anon_WITH_AES_128_CBC_SHA"});
        client.setEnabledProtocols(clientProtocols);
        server.setEnabledProtocols(serverProtocols);
        return new EngineTestSupport.Link(client, server);
    }

    @Test
    void anonymousSuitesWithBothClients() throws Exception {
        // 20000 bytes exceed the 16384-byte plaintext limit of one TLS record, so the payload has
        // to be split and joined again.
        byte[] big = new byte[20000];
        Arrays.fill(big, (byte) 'y');
        for (String provider : new String[] {EngineTestSupport.OURS, EngineTestSupport.JDK}) {
            for (String suite : new String[] {"TLS_DH_anon_WITH_AES_128_CBC_SHA",
                    "TLS_ECDH_anon_WITH_AES_128_CBC_SHA"}) {
                for (String protocol : new String[] {"TLSv1", "TLSv1.1", "TLSv1.2"}) {
                    RecordingTrustManager tm = new RecordingTrustManager();
                    EngineTestSupport.Link link = link(provider, tm, suite,
                            new String[] {protocol}, new String[] {"TLSv1", "TLSv1.1", "TLSv1.2"});
                    link.handshake();
                    // The server allows all three versions, so it must settle on the one version
                    // the client enables.
                    assertEquals(protocol, link.server.getSession().getProtocol());
                    assertEquals(suite, link.server.getSession().getCipherSuite());
                    String[] received = link.exchange("hello".getBytes(), big);
                    assertEquals("hello", received[0]);
                    assertEquals(new String(big), received[1]);
                    if (provider.equals(EngineTestSupport.OURS)) {
                        // The expected auth type is the text between "TLS_" and "_WITH":
                        // TLS_DH_anon_WITH_AES_128_CBC_SHA gives DH_anon, and
                        // TLS_ECDH_anon_WITH_AES_128_CBC_SHA gives ECDH_anon. The list must hold
                        // it exactly once. Only this provider's client is held to this.
                        assertEquals(Arrays.asList(suite.substring(4, suite.indexOf("_WITH"))), tm.asked);
                    }
                }
            }
        }
        // The SHA-256 suite is defined only for TLS 1.2, so it is tried outside the loop, with
        // both sides pinned to that version.
        EngineTestSupport.Link sha256 = link(EngineTestSupport.OURS, new RecordingTrustManager(),
                "TLS_DH_anon_WITH_AES_128_CBC_SHA256", new String[] {"TLSv1.2"}, new String[] {"TLSv1.2"});
        sha256.handshake();
        assertEquals("TLS_DH_anon_WITH_AES_128_CBC_SHA256", sha256.client.getSession().getCipherSuite());
    }

    @Test
    void certificateSuitesAreRefused() throws Exception {
        // the key-type names are blank, so the server finds no certificate for these
        EngineTestSupport.Link link = link(EngineTestSupport.JDK, new RecordingTrustManager(),
                "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256", new String[] {"TLSv1.2"}, new String[] {"TLSv1.2"});
        // None of the server's enabled suites matches the single one the JDK client offers, so the
        // handshake ends with a handshake_failure alert.
        SSLHandshakeException e = assertThrows(SSLHandshakeException.class, link::handshake);
        assertTrue(e.getMessage().contains("handshake_failure"), e.getMessage());
        // the JDK client reports the alert
        assertThrows(SSLHandshakeException.class, () -> link.pump(ByteBuffer.allocate(0), ByteBuffer.allocate(0)));
    }

    @Test
    void helloBelowTheEnabledRangeIsRefused() throws Exception {
        EngineTestSupport.Link link = link(EngineTestSupport.OURS, new RecordingTrustManager(),
                "TLS_DH_anon_WITH_AES_128_CBC_SHA", new String[] {"TLSv1"}, new String[] {"TLSv1.2"});
        // A client limited to TLSv1 and a server limited to TLSv1.2 share no version. After
        // refusing, the server's inbound side must be closed.
        assertThrows(SSLHandshakeException.class, link::handshake);
        assertTrue(link.server.isInboundDone());
    }
}
