/*
 * Tests client authentication with this provider's engine as the client and the JDK's engine as
 * the server, which requests the client's certificate either as required or as wanted. link builds
 * one pair of engines per case, with the client pinned to one suite and one protocol. Each test
 * then drives Link.handshake and checks whether the server's session holds a peer principal. One
 * test gives the client a key manager that always names the "client" alias. The other uses the key
 * manager exactly as the SunX509 factory returns it, and expects a failed handshake under need and
 * an unauthenticated one under want.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.X509ExtendedKeyManager;

import org.junit.jupiter.api.Test;

/**
 * This provider's client asked for its certificate by the JDK's server.
 */
class ClientAuthTest {

    // offers the client's certificate whatever key types the request names
    static final class AnyTypeKeyManager extends X509ExtendedKeyManager {
        /**
         * Built from client.p12; it supplies the chain and key for whatever alias
         * chooseClientAlias returns.
         */
        final X509ExtendedKeyManager keys;

        AnyTypeKeyManager() throws Exception {
            keys = (X509ExtendedKeyManager) EngineTestSupport.keys("client.p12")[0];
        }

        @Override
        public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
            // Ignores keyType and issuers, so the "client" entry is offered whatever key types the
            // server's request names.
            return "client";
        }

        @Override
        public X509Certificate[] getCertificateChain(String alias) {
            return keys.getCertificateChain(alias);
        }

        @Override
        public PrivateKey getPrivateKey(String alias) {
            return keys.getPrivateKey(alias);
        }

        @Override
        public String[] getClientAliases(String keyType, Principal[] issuers) {
            // The key manager is only ever placed in the client's context in this class, so the
            // listing and server-side methods are never needed.
            return null;
        }

        @Override
        public String[] getServerAliases(String keyType, Principal[] issuers) {
            return null;
        }

        @Override
        public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
            return null;
        }
    }

    /**
     * need selects setNeedClientAuth, where a missing client certificate fails the handshake, and
     * otherwise setWantClientAuth, where the certificate is optional. Both sides trust trust.p12.
     */
    static EngineTestSupport.Link link(KeyManager km, String suite, String protocol, boolean need)
            throws Exception {
        SSLEngine client = EngineTestSupport.client(EngineTestSupport.context(EngineTestSupport.OURS,
                new KeyManager[] {km}, EngineTestSupport.trust(EngineTestSupport.keyStore("trust.p12"))));
        client.setEnabledCipherSuites(new String[] {suite});
        client.setEnabledProtocols(new String[] {protocol});
        SSLEngine server = EngineTestSupport.server(EngineTestSupport.context(EngineTestSupport.JDK,
                EngineTestSupport.keys("server.p12"),
                EngineTestSupport.trust(EngineTestSupport.keyStore("trust.p12"))));
        // Both case protocols are enabled on the server, so the client's single protocol decides
        // which one is negotiated.
        server.setEnabledProtocols(new String[] {"TLSv1", "TLSv1.2"});
        // On an SSLEngine, setNeedClientAuth and setWantClientAuth each clear the other's setting,
        // so exactly one of them is called.
        if (need) {
            server.setNeedClientAuth(true);
        } else {
            server.setWantClientAuth(true);
        }
        return new EngineTestSupport.Link(client, server);
    }

    @Test
    void clientSendsItsCertificateAndVerify() throws Exception {
        // Covers a TLSv1.2 suite with an ephemeral ECDH exchange and a TLSv1 suite with plain RSA
        // key transport.
        String[][] cases = {
            {"TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256", "TLSv1.2"},
            {"TLS_RSA_WITH_AES_128_CBC_SHA", "TLSv1"},
        };
        for (String[] c : cases) {
            EngineTestSupport.Link link = link(new AnyTypeKeyManager(), c[0], c[1], true);
            link.handshake();
            // With need set, the handshake only completes if the client's certificate and its
            // CertificateVerify were accepted; the subject then shows on the server's session.
            assertEquals("CN=client", link.server.getSession().getPeerPrincipal().getName());
            // exchange returns {what the server received, what the client received}, so index 0
            // holds the client's "ok". The server sends nothing back.
            assertEquals("ok", link.exchange("ok".getBytes(), new byte[0])[0]);
        }
    }

    @Test
    void clientWithoutCertificateForTheBlankTypes() throws Exception {
        KeyManager jdkKeys = EngineTestSupport.keys("client.p12")[0];
        for (String protocol : new String[] {"TLSv1.2", "TLSv1"}) {
            // TLSv1 cannot carry the SHA256 suite, so it is paired with the plain RSA one.
            String suite = protocol.equals("TLSv1") ? "TLS_RSA_WITH_AES_128_CBC_SHA"
                    : "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256";
            // need: the empty Certificate is refused
            EngineTestSupport.Link refused = link(jdkKeys, suite, protocol, true);
            // The handshake fails once the server receives the client's empty Certificate message.
            assertThrows(SSLHandshakeException.class, refused::handshake);
            // A further pump still throws, so the failed engines do not settle back into a working
            // state.
            assertThrows(SSLHandshakeException.class, () -> refused.pump(
                    java.nio.ByteBuffer.allocate(0), java.nio.ByteBuffer.allocate(0)));
            // want: the handshake completes without the client's certificate
            EngineTestSupport.Link unauthenticated = link(jdkKeys, suite, protocol, false);
            unauthenticated.handshake();
            // The unauthenticated handshake still reached the requested protocol.
            assertEquals(protocol, unauthenticated.client.getSession().getProtocol());
            // Without a client certificate the server session has no peer, and getPeerPrincipal
            // throws instead of returning null.
            assertThrows(SSLPeerUnverifiedException.class,
                    () -> unauthenticated.server.getSession().getPeerPrincipal());
        }
    }
}
