/*
 * Provides shared fixtures for the engine tests. The static block adjusts JDK TLS settings and
 * installs this provider once. keyStore, keys and trust turn PKCS12 resources into managers, and
 * context, client and server build engines from them. Link joins a client and a server engine
 * through two in-memory buffers. Its pump alternates wrap and unwrap on each side, runs delegated
 * tasks, and collects the application data each side receives until neither engine moves.
 */
package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Contexts of this provider and of the JDK's, made from the keystores in
 * src/test/resources/tls (made with keytool: server.p12 holds RSA, EC and DSA
 * keys for CN=localhost, client.p12 an RSA key, trust.p12 all four
 * certificates; password "changeit"), and two engines joined through
 * buffers in memory.
 */
final class EngineTestSupport {

    static {
        // the JDK's provider has TLS 1.0, 1.1 and the anonymous suites off by default,
        // and resumes only sessions with the extended master secret (RFC 7627), which this provider lacks
        Security.setProperty("jdk.tls.disabledAlgorithms", "SSLv3");
        System.setProperty("jdk.tls.useExtendedMasterSecret", "false");
        // Example's main installs the provider before it first touches this class, so this check
        // keeps a second copy from being added.
        if (Security.getProvider(Jsse2Provider.NAME) == null) {
            Security.addProvider(new Jsse2Provider());
        }
    }

    /**
     * The provider name both for SSLContext.getInstance and for the lookup above.
     */
    static final String OURS = Jsse2Provider.NAME;
    static final String JDK = "SunJSSE";

    // trusts the anonymous server as the client code asks it to
    static final X509TrustManager TRUST_ANONYMOUS = new X509TrustManager() {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    };

    private EngineTestSupport() {
    }

    /**
     * Resources are read from /tls/ on the class path with the password "changeit". A missing
     * resource yields a null stream, and KeyStore.load then creates an empty store instead of
     * failing.
     */
    static KeyStore keyStore(String name) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = EngineTestSupport.class.getResourceAsStream("/tls/" + name)) {
            ks.load(in, "changeit".toCharArray());
        }
        return ks;
    }

    static KeyManager[] keys(String name) throws Exception {
        // The SunX509 factory is initialised with the store password, which the keys share.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keyStore(name), "changeit".toCharArray());
        return kmf.getKeyManagers();
    }

    static TrustManager[] trust(KeyStore ks) throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(ks);
        return tmf.getTrustManagers();
    }

    static SSLContext context(String provider, KeyManager[] km, TrustManager[] tm) throws Exception {
        // Initialising with a null SecureRandom leaves the choice of randomness to the provider.
        SSLContext ctx = SSLContext.getInstance("TLS", provider);
        ctx.init(km, tm, null);
        return ctx;
    }

    static SSLEngine client(SSLContext ctx) {
        // The host and port give the client a peer identity for endpoint identification and
        // sessions; no socket is opened.
        SSLEngine engine = ctx.createSSLEngine("localhost", 4433);
        engine.setUseClientMode(true);
        return engine;
    }

    static SSLEngine server(SSLContext ctx) {
        SSLEngine engine = ctx.createSSLEngine();
        engine.setUseClientMode(false);
        return engine;
    }

    /**
     * A client and a server engine that talk through two buffers.
     */
    static final class Link {
        final SSLEngine client;
        final SSLEngine server;
        /**
         * Each buffer holds 131072 bytes and stays in write mode between steps. step flips the
         * incoming buffer to read from it and compacts it back afterwards.
         */
        final ByteBuffer toServer = ByteBuffer.allocate(1 << 17);
        final ByteBuffer toClient = ByteBuffer.allocate(1 << 17);
        /**
         * Received application data accumulates across pumps until exchange resets it.
         */
        final ByteArrayOutputStream clientReceived = new ByteArrayOutputStream();
        final ByteArrayOutputStream serverReceived = new ByteArrayOutputStream();

        Link(SSLEngine client, SSLEngine server) {
            this.client = client;
            this.server = server;
        }

        /**
         * Both engines begin before the first pump; the client's first wrap then produces its
         * ClientHello.
         */
        void handshake() throws Exception {
            client.beginHandshake();
            server.beginHandshake();
            pump(ByteBuffer.allocate(0), ByteBuffer.allocate(0));
        }

        /*
         * Runs both engines until neither has anything to do.
         */
        void pump(ByteBuffer clientData, ByteBuffer serverData) throws Exception {
            // Each round steps the client, then the server, and returns at the first round in
            // which neither produced nor consumed bytes. Engines still moving after 200 rounds
            // raise an AssertionError, while engine exceptions pass straight to the caller.
            for (int i = 0; i < 200; i++) {
                boolean moved = step(client, clientData, toServer, toClient, clientReceived);
                moved |= step(server, serverData, toClient, toServer, serverReceived);
                if (!moved) {
                    return;
                }
            }
            throw new AssertionError("engines did not settle");
        }

        private static boolean step(SSLEngine engine, ByteBuffer data, ByteBuffer out,
                ByteBuffer in, ByteArrayOutputStream received) throws Exception {
            boolean moved = false;
            SSLEngineResult r;
            // Wraps until a wrap produces nothing or reports a status other than OK, such as
            // CLOSED.
            do {
                runTasks(engine);
                r = engine.wrap(data, out);
                moved |= r.bytesProduced() > 0;
            } while (r.bytesProduced() > 0 && r.getStatus() == SSLEngineResult.Status.OK);
            // Flips the incoming buffer to read what the peer wrote. The compact below keeps any
            // partial record for the next step.
            in.flip();
            // A fresh 131072-byte buffer per step holds everything unwrapped in this step.
            ByteBuffer app = ByteBuffer.allocate(1 << 17);
            do {
                runTasks(engine);
                r = engine.unwrap(in, app);
                moved |= r.bytesConsumed() > 0;
            } while (r.bytesConsumed() > 0 && r.getStatus() == SSLEngineResult.Status.OK);
            in.compact();
            app.flip();
            // After the flip, the limit equals the number of decrypted bytes, which are appended
            // to the side's received stream.
            received.write(app.array(), 0, app.limit());
            return moved;
        }

        private static void runTasks(SSLEngine engine) {
            Runnable task;
            // Runs tasks while the engine asks for them, since neither wrap nor unwrap advances
            // until they are done.
            while (engine.getHandshakeStatus() == HandshakeStatus.NEED_TASK
                    && (task = engine.getDelegatedTask()) != null) {
                task.run();
            }
        }

        /*
         * Sends data each way; returns what each side received.
         */
        String[] exchange(byte[] fromClient, byte[] fromServer) throws Exception {
            // Resetting first means only this exchange's bytes are returned.
            clientReceived.reset();
            serverReceived.reset();
            pump(ByteBuffer.wrap(fromClient), ByteBuffer.wrap(fromServer));
            // The result is ordered {what the server received, what the client received}, decoded
            // as UTF-8.
            return new String[] {serverReceived.toString("UTF-8"), clientReceived.toString("UTF-8")};
        }
    }
}
