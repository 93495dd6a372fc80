/*
 * Runs a client engine from this provider against a JDK server engine in memory through
 * EngineTestSupport.Link, then prints the negotiated protocol, the suite and the text each side
 * received.
 */
package com.ibm.jsse2;

import java.nio.charset.StandardCharsets;
import java.security.Security;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

/**
 * The README's example: registers the provider, takes a client SSLEngine
 * from it and a server SSLEngine from the JDK's provider, handshakes in
 * memory and sends a line each way.
 */
public final class Example {

    public static void main(String[] args) throws Exception {
        // The provider is installed before EngineTestSupport is first used, so that class's static
        // block finds it present and skips adding it.
        Security.addProvider(new Jsse2Provider());

        SSLContext clientContext = SSLContext.getInstance("TLS", "Jsse2");
        // The null key managers leave the client without a certificate; it only verifies the
        // server.
        clientContext.init(null, EngineTestSupport.trust(EngineTestSupport.keyStore("trust.p12")), null);
        // "localhost" matches the CN of the server's certificate.
        SSLEngine client = clientContext.createSSLEngine("localhost", 443);
        client.setUseClientMode(true);

        SSLContext serverContext = SSLContext.getInstance("TLS", "SunJSSE");
        serverContext.init(EngineTestSupport.keys("server.p12"), null, null);
        SSLEngine server = serverContext.createSSLEngine();
        server.setUseClientMode(false);

        EngineTestSupport.Link link = new EngineTestSupport.Link(client, server);
        link.handshake();
        System.out.println("protocol: " + client.getSession().getProtocol());
        System.out.println("cipher suite: " + client.getSession().getCipherSuite());

        String[] received = link.exchange("hello from the client".getBytes(StandardCharsets.UTF_8),
                "hello from the server".getBytes(StandardCharsets.UTF_8));
        // received[0] is the server's side of the exchange, received[1] the client's.
        System.out.println("server received: " + received[0]);
        System.out.println("client received: " + received[1]);
    }
}
