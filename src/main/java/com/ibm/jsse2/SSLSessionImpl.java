/*
 * Holds one TLS session for the engine and its session context. Some values are fixed at
 * construction (version, id, peer host and port); others are filled in later through setters
 * (suite, master secret, certificates, key, peer signature algorithms, context), alongside the
 * application's bound values. Validity combines the invalidated flag, the nullSession check and
 * the context's expiry, and isRejoinable also requires a non-empty id. The values map and the
 * buffer flag are guarded by their own locks; the other setters take none.
 */
package com.ibm.jsse2;

import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.SecretKey;
import javax.net.ssl.ExtendedSSLSession;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSessionBindingEvent;
import javax.net.ssl.SSLSessionBindingListener;
import javax.net.ssl.SSLSessionContext;

/**
 * A TLS session: what a full handshake agreed on (version, suite, master
 * secret, certificates), which an abbreviated handshake takes up again.
 */
final class SSLSessionImpl extends ExtendedSSLSession {

    // the session of an engine that has no session yet
    static final SSLSessionImpl nullSession = new SSLSessionImpl();

    static final int PACKET_SIZE = 16921;
    static final int EXPANDED_PACKET_SIZE = 33305;

    private final ProtocolVersion protocolVersion;
    private CipherSuite cipherSuite;
    private final SessionId sessionId;
    private final String host;
    private final int port;
    private final long creationTime = System.currentTimeMillis();
    /**
     * Starts equal to the creation time until setLastAccessed moves it.
     */
    private long lastAccessedTime = creationTime;
    private final Collection localSignatureAlgorithms;
    private Collection peerSignatureAlgorithms;
    private SecretKey masterSecret;
    private X509Certificate[] peerCerts;
    private X509Certificate[] localCerts;
    private PrivateKey localPrivateKey;
    private boolean invalidated;
    private boolean expandedBuffers;
    private SessionContext context;
    private final Map<String, Object> values = new HashMap<String, Object>();

    private SSLSessionImpl() {
        // The placeholder has version NONE, no suite, an empty id, no host and port -1, so it is
        // never valid or rejoinable and reports SSL_NULL_WITH_NULL_NULL.
        this(ProtocolVersion.NONE, null, Collections.EMPTY_LIST, new SessionId(new byte[0]), null, -1);
    }

    // a client's session, with the id the server gave it
    SSLSessionImpl(ProtocolVersion protocolVersion, CipherSuite cipherSuite,
            Collection localSignatureAlgorithms, SessionId id, String host, int port) {
        this.protocolVersion = protocolVersion;
        this.cipherSuite = cipherSuite;
        this.localSignatureAlgorithms = localSignatureAlgorithms;
        this.sessionId = id;
        this.host = host;
        this.port = port;
    }

    // a server's session, with a new random id
    SSLSessionImpl(ProtocolVersion protocolVersion, CipherSuite cipherSuite,
            Collection localSignatureAlgorithms, SecureRandom random, String host, int port) {
        // Same as the client form, except that a new SessionId is made here from random.
        this(protocolVersion, cipherSuite, localSignatureAlgorithms,
                new SessionId(true, random), host, port);
    }

    SessionId getSessionIdentifier() {
        return sessionId;
    }

    CipherSuite getSuite() {
        return cipherSuite;
    }

    void setCipherSuite(CipherSuite suite) {
        cipherSuite = suite;
    }

    ProtocolVersion getProtocolVersion() {
        return protocolVersion;
    }

    SecretKey getMasterSecret() {
        return masterSecret;
    }

    void setMasterSecret(SecretKey secret) {
        masterSecret = secret;
    }

    byte getCompressionMethod() {
        return 0;
    }

    void setPeerCertificates(X509Certificate[] certs) {
        peerCerts = certs;
    }

    void setLocalCertificates(X509Certificate[] certs) {
        localCerts = certs;
    }

    void setLocalPrivateKey(PrivateKey key) {
        localPrivateKey = key;
    }

    void setPeerSignatureAlgorithms(Collection algorithms) {
        peerSignatureAlgorithms = algorithms;
    }

    void setLastAccessed(long time) {
        lastAccessedTime = time;
    }

    void setContext(SessionContext context) {
        this.context = context;
    }

    /*
     * Whether an abbreviated handshake may take this session up again.
     */
    boolean isRejoinable() {
        // An empty id, as the placeholder has, can never be taken up again; isValid adds the
        // invalidated, placeholder and expiry checks.
        return sessionId.length() != 0 && !invalidated && isValid();
    }

    EncryptionContext getEncryptionContext() {
        // Returns a new object on each call, built from the version and the current suite.
        return new EncryptionContext(protocolVersion, cipherSuite);
    }

    synchronized void expandBufferSizes() {
        expandedBuffers = true;
    }

    @Override
    public byte[] getId() {
        return sessionId.getId();
    }

    @Override
    public SSLSessionContext getSessionContext() {
        return context;
    }

    @Override
    public long getCreationTime() {
        return creationTime;
    }

    @Override
    public long getLastAccessedTime() {
        return lastAccessedTime;
    }

    @Override
    public synchronized void invalidate() {
        // The shared placeholder cannot be invalidated, so no caller can mark it or remove it from
        // a context.
        if (this == nullSession) {
            return;
        }
        invalidated = true;
        if (context != null) {
            // Also removes the session from its context, if one was set.
            context.remove(this);
        }
    }

    @Override
    public boolean isValid() {
        // A session with no context never expires; otherwise the context decides.
        return !invalidated && this != nullSession
                && (context == null || !context.isExpired(this));
    }

    @Override
    public void putValue(String name, Object value) {
        // Both name and value must be non-null; removeValue is the way to clear a name.
        if (name == null || value == null) {
            throw new IllegalArgumentException("arguments can not be null");
        }
        Object old;
        synchronized (values) {
            // Only the map update holds the lock, and listeners are called after it is released.
            old = values.put(name, value);
        }
        // The old value is notified first, then the new one; putting the same listener again under
        // the same name unbinds it and then binds it again.
        if (old instanceof SSLSessionBindingListener) {
            ((SSLSessionBindingListener) old).valueUnbound(new SSLSessionBindingEvent(this, name));
        }
        if (value instanceof SSLSessionBindingListener) {
            ((SSLSessionBindingListener) value).valueBound(new SSLSessionBindingEvent(this, name));
        }
    }

    @Override
    public Object getValue(String name) {
        if (name == null) {
            throw new IllegalArgumentException("argument can not be null");
        }
        synchronized (values) {
            return values.get(name);
        }
    }

    @Override
    public void removeValue(String name) {
        if (name == null) {
            throw new IllegalArgumentException("argument can not be null");
        }
        Object old;
        synchronized (values) {
            old = values.remove(name);
        }
        if (old instanceof SSLSessionBindingListener) {
            ((SSLSessionBindingListener) old).valueUnbound(new SSLSessionBindingEvent(this, name));
        }
    }

    @Override
    public String[] getValueNames() {
        synchronized (values) {
            // Returns a snapshot, so later puts and removes do not change it.
            return values.keySet().toArray(new String[0]);
        }
    }

    @Override
    public Certificate[] getPeerCertificates() throws SSLPeerUnverifiedException {
        if (peerCerts == null) {
            throw new SSLPeerUnverifiedException("peer not authenticated");
        }
        // The chain is cloned so callers cannot alter the stored array; with no peer certificates
        // set, the peer counts as unauthenticated.
        return peerCerts.clone();
    }

    @Override
    public Certificate[] getLocalCertificates() {
        return (localCerts == null) ? null : localCerts.clone();
    }

    @Override
    @SuppressWarnings("removal")
    public javax.security.cert.X509Certificate[] getPeerCertificateChain()
            throws SSLPeerUnverifiedException {
        throw new UnsupportedOperationException("This method is deprecated and marked for removal.");
    }

    @Override
    public Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
        if (peerCerts == null) {
            throw new SSLPeerUnverifiedException("peer not authenticated");
        }
        // The principal is taken from element 0 of the stored chain.
        return peerCerts[0].getSubjectX500Principal();
    }

    @Override
    public Principal getLocalPrincipal() {
        // Returns null when no local certificates were set.
        return (localCerts == null) ? null : localCerts[0].getSubjectX500Principal();
    }

    @Override
    public String getCipherSuite() {
        // Without a suite, the null suite name is reported, as for the placeholder.
        return (cipherSuite == null) ? "SSL_NULL_WITH_NULL_NULL" : cipherSuite.name;
    }

    @Override
    public String getProtocol() {
        return protocolVersion.name;
    }

    @Override
    public String getPeerHost() {
        return host;
    }

    @Override
    public int getPeerPort() {
        return port;
    }

    @Override
    public synchronized int getPacketBufferSize() {
        // This reads the flag under the same lock as expandBufferSizes, so once it is set every
        // later call sees it.
        return expandedBuffers ? EXPANDED_PACKET_SIZE : PACKET_SIZE;
    }

    @Override
    public synchronized int getApplicationBufferSize() {
        // Packet size less one record header: 16921 - 5 = 16916, or 33300 once expanded.
        return getPacketBufferSize() - OutputRecord.HEADER_SIZE;
    }

    @Override
    public String[] getLocalSupportedSignatureAlgorithms() {
        return names(localSignatureAlgorithms);
    }

    @Override
    public String[] getPeerSupportedSignatureAlgorithms() {
        return names(peerSignatureAlgorithms);
    }

    private static String[] names(Collection algorithms) {
        // null, as when the peer's algorithms have not been set, gives an empty array.
        if (algorithms == null) {
            return new String[0];
        }
        ArrayList<String> names = new ArrayList<String>();
        for (Object algorithm : algorithms) {
            // Each element must be a SignatureAlgorithms; anything else throws ClassCastException
            // here.
            names.add(((SignatureAlgorithms) algorithm).getName());
        }
        return names.toArray(new String[0]);
    }

    @Override
    public String toString() {
        // Built from the id's own toString and the suite name or its placeholder.
        return "[Session-" + sessionId + ", " + getCipherSuite() + "]";
    }
}
