/*
 * Checks that settings on this provider's client engine take effect. It covers the supported and
 * enabled lists, a protocol restriction that reaches the JDK's server, and refusal of unknown
 * names. It also covers failed handshakes when no protocol or suite is shared or when session
 * creation is off, and SSLParameters carrying endpoint identification and algorithm constraints.
 * ours builds a client from a given trust manager, or from trust.p12 when given null.
 * withJdkServer pairs it with a JDK server that holds server.p12's keys and enables TLS 1.0 to
 * 1.2.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.AlgorithmConstraints;
import java.security.AlgorithmParameters;
import java.security.CryptoPrimitive;
import java.security.Key;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.Test;

/**
 * Suites, protocols, modes and SSLParameters of an engine.
 */
class EngineSettingsTest {

    private static SSLEngine ours(TrustManager tm) throws Exception {
        // A null tm selects the PKIX trust managers made from trust.p12.
        SSLContext ctx = EngineTestSupport.context(EngineTestSupport.OURS, null, tm == null
                ? EngineTestSupport.trust(EngineTestSupport.keyStore("trust.p12")) : new TrustManager[] {tm});
        return EngineTestSupport.client(ctx);
    }

    private static EngineTestSupport.Link withJdkServer(SSLEngine client) throws Exception {
        SSLEngine server = EngineTestSupport.server(EngineTestSupport.context(EngineTestSupport.JDK,
                EngineTestSupport.keys("server.p12"), null));
        server.setEnabledProtocols(new String[] {"TLSv1", "TLSv1.1", "TLSv1.2"});
        return new EngineTestSupport.Link(client, server);
    }

    @Test
    void settingsReachTheHandshake() throws Exception {
        SSLEngine client = ours(null);
        List<String> supported = Arrays.asList(client.getSupportedCipherSuites());
        assertTrue(supported.contains("TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256"));
        // No GCM suite is supported, and every enabled suite is also supported.
        assertTrue(supported.stream().noneMatch(s -> s.contains("GCM")));
        assertTrue(supported.containsAll(Arrays.asList(client.getEnabledCipherSuites())));
        assertArrayEquals(new String[] {"TLSv1", "TLSv1.1", "TLSv1.2"}, client.getSupportedProtocols());

        // The server allows 1.2, but the client's single version forces TLSv1.1.
        client.setEnabledProtocols(new String[] {"TLSv1.1"});
        EngineTestSupport.Link link = withJdkServer(client);
        link.handshake();
        assertEquals("TLSv1.1", client.getSession().getProtocol());
        // The handshake has already run, so switching the engine to server mode is refused.
        assertThrows(IllegalArgumentException.class, () -> client.setUseClientMode(false));
    }

    @Test
    void unknownNamesAndNothingInCommonAreRefused() throws Exception {
        SSLEngine client = ours(null);
        // Neither an unknown suite nor SSLv3, which is absent from the supported protocols, is
        // accepted; both are refused when set.
        assertThrows(IllegalArgumentException.class, () -> client.setEnabledCipherSuites(new String[] {"TLS_NO_SUCH"}));
        assertThrows(IllegalArgumentException.class, () -> client.setEnabledProtocols(new String[] {"SSLv3"}));

        client.setEnabledProtocols(new String[] {"TLSv1"});
        EngineTestSupport.Link noProtocol = withJdkServer(client);
        // The client offers only TLSv1 and the server only TLSv1.2, so no version is shared.
        noProtocol.server.setEnabledProtocols(new String[] {"TLSv1.2"});
        assertThrows(SSLHandshakeException.class, noProtocol::handshake);

        SSLEngine other = ours(null);
        // The server keeps its default suites, and none of them matches the client's single
        // anonymous suite.
        other.setEnabledCipherSuites(new String[] {"TLS_ECDH_anon_WITH_AES_128_CBC_SHA"});
        assertThrows(SSLHandshakeException.class, withJdkServer(other)::handshake);

        SSLEngine noCreation = ours(null);
        // A fresh client that may not create sessions has none to resume, so its handshake fails.
        noCreation.setEnableSessionCreation(false);
        assertThrows(SSLHandshakeException.class, withJdkServer(noCreation)::handshake);
    }

    // a trust manager that does its own endpoint identification
    static final class Extended implements ExtendedTrustManager {
        /**
         * Null until the four-argument checkServerTrusted runs; no other method writes it.
         */
        String asked; // the host and algorithm it was asked to identify

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, String host, String algorithm) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, String host, String algorithm) {
            asked = host + " " + algorithm;
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }

    @Test
    void endpointIdentificationAndConstraintsThroughParameters() throws Exception {
        // Permits everything, so this test only checks that constraints pass through the
        // parameters and never refuse anything.
        AlgorithmConstraints permitAll = new AlgorithmConstraints() {
            public boolean permits(Set<CryptoPrimitive> p, String a, AlgorithmParameters ap) {
                return true;
            }

            public boolean permits(Set<CryptoPrimitive> p, Key k) {
                return true;
            }

            public boolean permits(Set<CryptoPrimitive> p, String a, Key k, AlgorithmParameters ap) {
                return true;
            }
        };
        SSLEngine plain = ours(null);
        SSLParameters params = plain.getSSLParameters();
        params.setEndpointIdentificationAlgorithm("HTTPS");
        params.setAlgorithmConstraints(permitAll);
        plain.setSSLParameters(params);
        assertEquals("HTTPS", plain.getSSLParameters().getEndpointIdentificationAlgorithm());
        // The constraints and the algorithm survive the set and get round trip.
        assertNotNull(plain.getSSLParameters().getAlgorithmConstraints());
        // a trust manager that is no ExtendedTrustManager can't take the algorithm
        assertThrows(RuntimeException.class, withJdkServer(plain)::handshake);

        Extended extended = new Extended();
        SSLEngine client = ours(extended);
        // The same parameters, with HTTPS and the permissive constraints, are reused on an engine
        // that has an Extended trust manager.
        client.setSSLParameters(params);
        withJdkServer(client).handshake();
        // "localhost" is the peer host passed to createSSLEngine in EngineTestSupport.client, and
        // "HTTPS" comes from the parameters.
        assertEquals("localhost HTTPS", extended.asked);
        assertFalse(client.getSession().getCipherSuite().isEmpty());
    }
}
