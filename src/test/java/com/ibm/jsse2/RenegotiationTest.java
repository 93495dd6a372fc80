/*
 * Drives a new handshake on an established engine pair and checks its outcome. connect builds a
 * client engine from this provider and a server from either the JDK or this provider, and pins
 * both to one suite. It then completes a first handshake and swaps data. Each test then calls
 * beginHandshake on one side and lets exchange carry the new handshake along with its data. The
 * client's stored verify data is read before and after to prove a handshake took place.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManager;

import org.junit.jupiter.api.Test;

/**
 * A new handshake on an open connection, started by either side.
 */
class RenegotiationTest {

    /**
     * The client is always this provider's engine. A JDK server presents the certificate from
     * server.p12, so the client needs trust.p12 to verify it. This provider's server runs an
     * anonymous suite, which the client accepts through TRUST_ANONYMOUS. The exchange after the
     * handshake shows the link carries data before any renegotiation is tried.
     */
    private static EngineTestSupport.Link connect(boolean jdkServer, String suite) throws Exception {
        SSLContext client = EngineTestSupport.context(EngineTestSupport.OURS, null, jdkServer
                ? EngineTestSupport.trust(EngineTestSupport.keyStore("trust.p12"))
                : new TrustManager[] {EngineTestSupport.TRUST_ANONYMOUS});
        SSLContext server = EngineTestSupport.context(jdkServer ? EngineTestSupport.JDK : EngineTestSupport.OURS,
                EngineTestSupport.keys("server.p12"), null);
        SSLEngine c = EngineTestSupport.client(client);
        SSLEngine s = EngineTestSupport.server(server);
        c.setEnabledCipherSuites(new String[] {suite});
        s.setEnabledCipherSuites(new String[] {suite});
        EngineTestSupport.Link link = new EngineTestSupport.Link(c, s);
        link.handshake();
        assertArrayEquals(new String[] {"before", "renegotiation"},
                link.exchange("before".getBytes(), "renegotiation".getBytes()));
        return link;
    }

    /**
     * Reads the verify data kept in the engine's connection state. The cast needs this package's
     * engine, which is why it is only applied to link.client.
     */
    private static byte[] verifyData(SSLEngine ours) {
        return ((SSLEngineImpl) ours).connectionState.getVerifyData();
    }

    @Test
    void eitherSideRenegotiates() throws Exception {
        Object[][] cases = {
            {true, "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256"},
            {false, "TLS_ECDH_anon_WITH_AES_128_CBC_SHA"},
        };
        for (Object[] c : cases) {
            for (boolean clientStarts : new boolean[] {true, false}) {
                // A fresh link is built for every case and starting side, so no renegotiation
                // starts from state left by an earlier one.
                EngineTestSupport.Link link = connect((Boolean) c[0], (String) c[1]);
                byte[] before = verifyData(link.client);
                (clientStarts ? link.client : link.server).beginHandshake();
                String[] received = link.exchange("after".getBytes(), "renegotiation".getBytes());
                assertArrayEquals(new String[] {"after", "renegotiation"}, received);
                // The Finished verify data changes with every completed handshake, so an unchanged
                // value means beginHandshake started nothing.
                assertFalse(Arrays.equals(before, verifyData(link.client)), "no new handshake");
                assertEquals(HandshakeStatus.NOT_HANDSHAKING, link.client.getHandshakeStatus());
                assertTrue(((SSLEngineImpl) link.client).connectionState.isSecureRenegotiation());
            }
        }
    }

    @Test
    void wrongRenegotiationInfoIsRefused() throws Exception {
        EngineTestSupport.Link link = connect(false, "TLS_ECDH_anon_WITH_AES_128_CBC_SHA");
        ((SSLEngineImpl) link.client).connectionState.setVerifyData(new byte[12]);
        link.client.beginHandshake();
        SSLHandshakeException e = assertThrows(SSLHandshakeException.class, () -> link.exchange(new byte[0], new byte[0]));
        assertTrue(e.getMessage().contains("handshake_failure"), e.getMessage());
    }
}
