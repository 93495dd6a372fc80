/*
 * Orders the engine's outbound records: queued control records always leave before application
 * data, and only as whole records. One wrap call writes queued records while any remain, and
 * otherwise at most a split byte plus one record of application data. The synchronized methods
 * share the queue and the finishing flag, while the handshake fields below them are plain fields
 * with no lock.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.util.LinkedList;

import javax.net.ssl.SSLEngineResult.HandshakeStatus;

/**
 * The outbound side of an engine's connection, and what its handshakes keep
 * from one to the next. Records are protected when they are queued, with the
 * write keys of that moment, and leave the queue in wrap(); application data
 * is protected as it is wrapped. The handshakers send alerts through it and
 * keep here the Finished verify data, the peer's certificate digest and
 * whether the peer supports secure renegotiation.
 */
final class ConnectionState {

    private final SSLEngineImpl engine;
    /**
     * Each entry is a complete encoded record, and entries are never split across calls.
     */
    private final LinkedList<byte[]> queue = new LinkedList<byte[]>();
    /**
     * Once true, new records are dropped, while those already queued still drain.
     */
    private boolean outboundClosed;
    private boolean finishing;   // the queue ends with the handshake's last flight

    /**
     * Both start empty, so the first handshake works with zero-length verify data.
     */
    private byte[] verifyData = new byte[0];
    private byte[] peerVerifyData = new byte[0];
    /**
     * null until a handshaker sets it.
     */
    private byte[] peerCertHash;
    private boolean secureRenegotiation;
    private String identificationAlgorithm;

    ConnectionState(SSLEngineImpl engine) {
        this.engine = engine;
    }

    synchronized boolean hasOutboundData() {
        return !queue.isEmpty();
    }

    synchronized boolean isOutboundDone() {
        // Closing is not done until every queued record has been written, so an alert queued
        // before closeOutbound() still leaves.
        return outboundClosed && queue.isEmpty();
    }

    /*
     * Queues a record (handshake, change_cipher_spec or alert).
     */
    synchronized void writeRecord(OutputRecord record, Epoch epoch, BulkCipher cipher)
            throws IOException {
        // After close a record is dropped with no error, so an alert meant to end the connection
        // must be queued before closeOutbound().
        if (outboundClosed) {
            return;
        }
        // The record is encoded now with the epoch and cipher given, so a later key change does
        // not alter it.
        queue.add(record.encode(epoch, cipher));
    }

    /*
     * Sends what is queued, else the application data of the call. Returns
     * FINISHED when the handshake's last flight has left.
     */
    synchronized HandshakeStatus writeRecord(OutputRecord record, TransferBuffers tb,
            Epoch epoch, BulkCipher cipher) throws IOException {
        if (!queue.isEmpty()) {
            // Stops at the first record that does not fit, keeping order; a record larger than all
            // the free space stays at the head, and nothing is written.
            while (!queue.isEmpty() && queue.getFirst().length <= tb.netData.remaining()) {
                tb.netData.put(queue.removeFirst());
            }
            // FINISHED is reported only by the call that empties the queue while finishing is set,
            // and only once; application data waits for the next call.
            if (queue.isEmpty() && finishing) {
                finishing = false;
                return HandshakeStatus.FINISHED;
            }
            return null;
        }
        // Nothing is sent before keys exist (Epoch.NULL), after close, or when the call has no
        // data.
        if (outboundClosed || epoch == Epoch.NULL || tb.appRemaining() == 0) {
            return null;
        }
        if (engine.needsFirstByteSplit(cipher, record.getVersion())) {
            // the first byte goes alone, so the next record's IV is not known beforehand
            tb.netData.put(record.encode(epoch, cipher, tb.getAppData(1), 0, 1));
        }
        // At most one record of application data per call; getAppData may give fewer bytes, or
        // none when the split took the only byte.
        byte[] data = tb.getAppData(OutputRecord.MAX_DATA);
        if (data.length > 0) {
            tb.netData.put(record.encode(epoch, cipher, data, 0, data.length));
        }
        return null;
    }

    /*
     * The handshake's last flight is queued.
     */
    synchronized void setFinishing() {
        // Must follow the queueing of the last flight: if the queue is already empty, no call
        // reports FINISHED until another record is queued.
        finishing = true;
    }

    synchronized void closeOutbound() {
        outboundClosed = true;
    }

    void fatal(byte description, String message) throws IOException {
        // Every fatal form hands the alert to the engine's sendAlert, passing null for the message
        // or cause it lacks.
        engine.sendAlert(description, message, null);
    }

    void fatal(byte description, String message, Throwable cause) throws IOException {
        engine.sendAlert(description, message, cause);
    }

    void fatal(byte description, Throwable cause) throws IOException {
        engine.sendAlert(description, null, cause);
    }

    /*
     * Sends an alert at the warning level.
     */
    void warning(byte description) {
        // Unlike the fatal forms, this one is declared without IOException.
        engine.sendAlert(description);
    }

    String getPeerHost() {
        return engine.getPeerHost();
    }

    int getPeerPort() {
        return engine.getPeerPort();
    }

    /*
     * The identifier of the connection's current session.
     */
    SessionId getSessionId() {
        // The engine's session must be an SSLSessionImpl, or the cast throws ClassCastException.
        return ((SSLSessionImpl) engine.getSession()).getSessionIdentifier();
    }

    // Finished verify data of the last handshake: this side's, the peer's
    byte[] getVerifyData() {
        return verifyData;
    }

    void setVerifyData(byte[] data) {
        verifyData = data;
    }

    byte[] getPeerVerifyData() {
        return peerVerifyData;
    }

    void setPeerVerifyData(byte[] data) {
        peerVerifyData = data;
    }

    // digest of the peer's certificate, which a renegotiation may not change
    byte[] getPeerCertHash() {
        return peerCertHash;
    }

    void setPeerCertHash(byte[] hash) {
        peerCertHash = hash;
    }

    boolean isSecureRenegotiation() {
        return secureRenegotiation;
    }

    void setSecureRenegotiation(boolean secure) {
        secureRenegotiation = secure;
    }

    String getIdentificationAlgorithm() {
        return identificationAlgorithm;
    }

    void setIdentificationAlgorithm(String algorithm) {
        identificationAlgorithm = algorithm;
    }
}
