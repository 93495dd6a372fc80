/*
 * Implements the provider's SSLContextSpi: engineInit picks the managers and random source, and
 * each engine it creates receives this object and reads them back through the package-private
 * getters. Engines can be created only after engineInit, and no socket factories are offered. The
 * client and server session caches and the ephemeral key pair cache are created with the context
 * and kept across repeated engineInit calls, so every engine of one context shares them.
 */
package com.ibm.jsse2;

import java.net.Socket;
import java.security.KeyManagementException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * The provider's SSLContext: the key and trust managers, the random source
 * and the session caches that its engines share.
 */
public class ContextParameters extends javax.net.ssl.SSLContextSpi {

    /**
     * Made once per context; engineInit does not replace them.
     */
    private final SessionContext clientCache = new SessionContext();
    private final SessionContext serverCache = new SessionContext();
    private final EphemeralKeyPairCache keyPairCache = new EphemeralKeyPairCache();
    private X509ExtendedKeyManager keyManager;
    private X509TrustManager trustManager;
    private SecureRandom secureRandom;
    private boolean initialized;

    public ContextParameters() {
    }

    @Override
    protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom sr)
            throws KeyManagementException {
        // Only the first X509ExtendedKeyManager in the array is used; other managers, including a
        // plain X509KeyManager, are skipped, and with none NO_KEYS is used.
        keyManager = NO_KEYS;
        for (int i = 0; km != null && i < km.length; i++) {
            if (km[i] instanceof X509ExtendedKeyManager) {
                keyManager = (X509ExtendedKeyManager) km[i];
                break;
            }
        }
        // The first X509TrustManager wins; with none, or a null array,
        // DummyX509TrustManager.INSTANCE is used.
        trustManager = DummyX509TrustManager.INSTANCE;
        for (int i = 0; tm != null && i < tm.length; i++) {
            if (tm[i] instanceof X509TrustManager) {
                trustManager = (X509TrustManager) tm[i];
                break;
            }
        }
        // A null random source gets a new SecureRandom from the platform default.
        secureRandom = (sr != null) ? sr : new SecureRandom();
        // Set last, after all three fields have values; a later engineInit replaces the managers
        // and random source but never clears this flag.
        initialized = true;
    }

    @Override
    protected SSLEngine engineCreateSSLEngine() {
        // Before engineInit this throws IllegalStateException rather than creating an engine with
        // null managers.
        checkInitialized();
        return new SSLEngineImpl(this);
    }

    @Override
    protected SSLEngine engineCreateSSLEngine(String host, int port) {
        checkInitialized();
        // host and port go to the engine unchanged.
        return new SSLEngineImpl(this, host, port);
    }

    private void checkInitialized() {
        if (!initialized) {
            throw new IllegalStateException("SSLContext is not initialized");
        }
    }

    @Override
    protected SSLSocketFactory engineGetSocketFactory() {
        // Both factory methods throw UnsupportedOperationException; only engines are made.
        throw new UnsupportedOperationException("This provider offers SSLEngines only");
    }

    @Override
    protected SSLServerSocketFactory engineGetServerSocketFactory() {
        throw new UnsupportedOperationException("This provider offers SSLEngines only");
    }

    @Override
    protected SSLSessionContext engineGetClientSessionContext() {
        return clientCache;
    }

    @Override
    protected SSLSessionContext engineGetServerSessionContext() {
        return serverCache;
    }

    /*
     * The protocols an engine starts with, for a client or a server.
     */
    String[] getDefaultProtocols(boolean client) {
        // ProtocolList.getDefault takes the opposite flag, so a client passes false and a server
        // true.
        return ProtocolList.getDefault(!client).toStringArray();
    }

    X509ExtendedKeyManager getX509KeyManager() {
        return keyManager;
    }

    X509TrustManager getTrustManager() {
        return trustManager;
    }

    SecureRandom getSecureRandom() {
        return secureRandom;
    }

    EphemeralKeyPairCache getKeyPairCache() {
        // A single cache shared by all engines of this context.
        return keyPairCache;
    }

    // the key manager of a context given none: it has no keys
    private static final X509ExtendedKeyManager NO_KEYS = new X509ExtendedKeyManager() {
        @Override
        public String[] getClientAliases(String keyType, Principal[] issuers) {
            return null;
        }

        @Override
        public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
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

        @Override
        public X509Certificate[] getCertificateChain(String alias) {
            return null;
        }

        @Override
        public PrivateKey getPrivateKey(String alias) {
            return null;
        }
    };
}
