/*
 * Checks session resumption through the session caches of shared SSLContext objects. connect pins
 * a suite and protocol on a fresh engine pair, handshakes and swaps data. Calling it twice with
 * the same contexts lets the second handshake find the first session in the caches. JUnit builds a
 * new instance for each test method, so each method gets new contexts, and its connections share
 * only those.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

import org.junit.jupiter.api.Test;

/**
 * A second connection takes up the session of the first.
 */
class ResumptionTest {

    private final SSLContext jdkServer;
    private final SSLContext ours;
    private final SSLContext oursAnonymous;

    /**
     * jdkServer has keys only and serves the certificate suites. ours pairs the same keys with
     * trust.p12 so it can verify that server as a client. oursAnonymous accepts an anonymous peer
     * and plays both ends of the anonymous case.
     */
    ResumptionTest() throws Exception {
        jdkServer = EngineTestSupport.context(EngineTestSupport.JDK, EngineTestSupport.keys("server.p12"), null);
        ours = EngineTestSupport.context(EngineTestSupport.OURS, EngineTestSupport.keys("server.p12"),
                EngineTestSupport.trust(EngineTestSupport.keyStore("trust.p12")));
        oursAnonymous = EngineTestSupport.context(EngineTestSupport.OURS, EngineTestSupport.keys("server.p12"),
                new TrustManager[] {EngineTestSupport.TRUST_ANONYMOUS});
    }

    private static EngineTestSupport.Link connect(SSLContext client, SSLContext server, String suite,
            String protocol) throws Exception {
        SSLEngine c = EngineTestSupport.client(client);
        c.setEnabledCipherSuites(new String[] {suite});
        c.setEnabledProtocols(new String[] {protocol});
        SSLEngine s = EngineTestSupport.server(server);
        s.setEnabledCipherSuites(new String[] {suite});
        s.setEnabledProtocols(new String[] {protocol});
        EngineTestSupport.Link link = new EngineTestSupport.Link(c, s);
        link.handshake();
        // The round of data makes sure the handshake finished on both sides before the session is
        // read.
        assertArrayEquals(new String[] {"a", "b"}, link.exchange("a".getBytes(), "b".getBytes()));
        return link;
    }

    @Test
    void secondConnectionResumes() throws Exception {
        Object[][] cases = {
            {ours, jdkServer, "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256", "TLSv1.2"},
            {ours, jdkServer, "TLS_RSA_WITH_AES_128_CBC_SHA", "TLSv1"},
            {oursAnonymous, oursAnonymous, "TLS_ECDH_anon_WITH_AES_128_CBC_SHA", "TLSv1.2"},
        };
        for (Object[] c : cases) {
            SSLContext client = (SSLContext) c[0];
            SSLContext server = (SSLContext) c[1];
            // The first session's id must be in the client cache before the second connection, or
            // the second connection could not offer it.
            SSLSession first = connect(client, server, (String) c[2], (String) c[3]).client.getSession();
            assertTrue(Collections.list(client.getClientSessionContext().getIds()).stream()
                    .anyMatch(id -> java.util.Arrays.equals(id, first.getId())));
            EngineTestSupport.Link second = connect(client, server, (String) c[2], (String) c[3]);
            // assertSame shows the client reused the cached session object rather than building an
            // equal one. The server side is compared by id only, because in two of the cases it is
            // the JDK's session.
            assertSame(first, second.client.getSession());
            assertArrayEquals(first.getId(), second.server.getSession().getId());
            assertNotNull(client.getClientSessionContext().getSession(first.getId()));
        }
    }

    @Test
    void invalidatedOrForgottenSessionGivesFullHandshake() throws Exception {
        String suite = "TLS_ECDH_anon_WITH_AES_128_CBC_SHA";
        SSLSession first = connect(oursAnonymous, oursAnonymous, suite, "TLSv1.2").client.getSession();
        // An invalidated session is not offered again, so the second handshake is full and gets a
        // new id.
        first.invalidate();
        assertFalse(first.isValid());
        SSLSession second = connect(oursAnonymous, oursAnonymous, suite, "TLSv1.2").client.getSession();
        assertFalse(java.util.Arrays.equals(first.getId(), second.getId()));

        // the server no longer knows the id the client offers
        oursAnonymous.getServerSessionContext().getSession(second.getId()).invalidate();
        // Since the client still offers the second id, a new id shows the server ran a full
        // handshake instead of resuming. The suite check shows that handshake completed with the
        // pinned suite.
        EngineTestSupport.Link third = connect(oursAnonymous, oursAnonymous, suite, "TLSv1.2");
        assertFalse(java.util.Arrays.equals(second.getId(), third.client.getSession().getId()));
        assertEquals(suite, third.server.getSession().getCipherSuite());
    }
}
