/*
 * Caches sessions under two keys at once: their id, which findSession and getSession look up, and,
 * when a peer host is known, a lowercased "host:port" key, which get looks up. putSession fills
 * both maps and then trims, and remove and trim clear both, so a session leaves the two views
 * together. Every method holds the object's lock, so the maps and the limits change as one. The
 * resumption lookups return only rejoinable sessions, and getSession returns only valid ones.
 */
package com.ibm.jsse2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;

/**
 * A context's cache of sessions for resumption: by id (the server's
 * lookup) and by peer host and port (the client's).
 */
final class SessionContext implements SSLSessionContext {

    /**
     * Insertion order is kept, so trim meets the oldest entries first.
     */
    private final Map<SessionId, SSLSessionImpl> byId =
            new LinkedHashMap<SessionId, SSLSessionImpl>();
    private final Map<String, SSLSessionImpl> byPeer = new HashMap<String, SSLSessionImpl>();
    private int timeout = 86400;   // seconds; 0 is no limit
    private int cacheSize = 0;     // 0 is no limit

    /*
     * The session cached for this peer, if it can still be resumed.
     */
    synchronized SSLSessionImpl get(String host, int port) {
        if (host == null) {
            return null;
        }
        // This is the same key form as putSession: host "Example.com" with port 443 is found under
        // "example.com:443".
        SSLSessionImpl session = byPeer.get(host.toLowerCase() + ":" + port);
        return (session != null && session.isRejoinable()) ? session : null;
    }

    /*
     * The session of this id, if it can still be resumed.
     */
    synchronized SSLSessionImpl findSession(byte[] id) {
        SSLSessionImpl session = byId.get(new SessionId(id));
        return (session != null && session.isRejoinable()) ? session : null;
    }

    synchronized void putSession(SSLSessionImpl session) {
        session.setContext(this);
        byId.put(session.getSessionIdentifier(), session);
        // A session with no peer host can be reached only by its id.
        if (session.getPeerHost() != null) {
            byPeer.put(session.getPeerHost().toLowerCase() + ":" + session.getPeerPort(), session);
        }
        // Trimming after each insert holds the cache to cacheSize.
        trim();
    }

    synchronized void remove(SSLSessionImpl session) {
        byId.remove(session.getSessionIdentifier());
        // The peer map is searched by value, so the session is dropped whatever host key it was
        // filed under.
        byPeer.values().remove(session);
    }

    synchronized boolean isExpired(SSLSessionImpl session) {
        // The 1000L makes the product a long, so a timeout near Integer.MAX_VALUE seconds doesn't
        // overflow; a timeout of 0 expires nothing.
        return timeout != 0
                && System.currentTimeMillis() - session.getCreationTime() > timeout * 1000L;
    }

    // drops expired sessions, then the oldest beyond the size limit
    private void trim() {
        Iterator<SSLSessionImpl> it = byId.values().iterator();
        while (it.hasNext()) {
            SSLSessionImpl session = it.next();
            // Each removal lowers byId.size(), so the size test removes entries from the front
            // only until the count is back at cacheSize. With cacheSize 2 and four fresh entries,
            // the first two go.
            if (isExpired(session) || (cacheSize != 0 && byId.size() > cacheSize)) {
                it.remove();
                // A session dropped from the id map must leave the peer map too, or get could
                // still return it.
                byPeer.values().remove(session);
            }
        }
    }

    @Override
    public synchronized SSLSession getSession(byte[] sessionId) {
        if (sessionId == null) {
            throw new NullPointerException("session id cannot be null");
        }
        SSLSessionImpl session = byId.get(new SessionId(sessionId));
        return (session != null && session.isValid()) ? session : null;
    }

    @Override
    public synchronized Enumeration<byte[]> getIds() {
        // Trimming first keeps expired sessions out of the listing.
        trim();
        List<byte[]> ids = new ArrayList<byte[]>();
        for (SessionId id : byId.keySet()) {
            ids.add(id.getId());
        }
        return Collections.enumeration(ids);
    }

    @Override
    public synchronized void setSessionTimeout(int seconds) {
        if (seconds < 0) {
            throw new IllegalArgumentException("timeout may not be negative");
        }
        timeout = seconds;
        // A shorter timeout drops sessions that are now too old at once, not at the next insert.
        trim();
    }

    @Override
    public synchronized int getSessionTimeout() {
        return timeout;
    }

    @Override
    public synchronized void setSessionCacheSize(int size) {
        if (size < 0) {
            throw new IllegalArgumentException("size may not be negative");
        }
        cacheSize = size;
        trim();
    }

    @Override
    public synchronized int getSessionCacheSize() {
        return cacheSize;
    }
}
