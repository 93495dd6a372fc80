/*
 * Implements a non-blocking TLS engine: wrap turns caller data into outbound records through
 * ConnectionState and the current write cipher, and unwrap reads one inbound record from the
 * network buffer, decrypts it with the read cipher and routes it by content type to the
 * handshaker, the caller's buffers, the cipher switch or alert handling. A state field moves from
 * START to HANDSHAKE to DATA, between DATA and RENEGOTIATE, and ends in ERROR or CLOSED, and it is
 * guarded by the engine's own monitor. A handshaker is built on demand when handshaking starts and
 * is dropped once it finishes or is invalidated, while computeHandshakeStatus tells the caller
 * whether to wrap, unwrap or run a task next. Client or server mode must be chosen before the
 * first handshake step. Failures go through sendAlert, which sends a fatal alert once past START,
 * invalidates the sessions, disposes both ciphers and throws.
 */
package com.ibm.jsse2;

import com.ibm.security.util.AlgorithmConstraints;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.GeneralSecurityException;
import java.security.PrivilegedAction;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLEngineResult.Status;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSession;

/**
 * Implementation of a non-blocking SSLEngine.
 */
public final class SSLEngineImpl extends SSLEngine {

    /**
     * Set in the static block; when it is null every diagnostic print below is skipped, since each
     * one first tests debug != null.
     */
    private static final Debug debug;

    // connection state, one of the cs_ values below
    private int state;
    /**
     * The values are ordered: tests such as state < cs_ERROR select the four live states START
     * through RENEGOTIATE, and state >= cs_CLOSED means closed; no state uses 5.
     */
    private static final int cs_START = 0;
    private static final int cs_HANDSHAKE = 1;
    private static final int cs_DATA = 2;
    private static final int cs_RENEGOTIATE = 3;
    private static final int cs_ERROR = 4;
    private static final int cs_CLOSED = 6;

    /**
     * Set when inbound processing is over: by closeInboundInternal, by closing outbound before any
     * handshake, or by sendAlert. From then on unwrap only reports CLOSED, and application data
     * still in a record is consumed but not delivered.
     */
    private boolean inboundDone = false;

    ConnectionState connectionState; // queues and writes outbound records

    /**
     * Supplies the default protocol list and is passed to every handshaker this engine builds.
     */
    private ContextParameters contextParams; /* final after init */

    /**
     * Starts as the shared null session and is replaced by the handshaker's session when a
     * handshake completes; sendAlert invalidates it.
     */
    private SSLSessionImpl session;           /* current session */

    /*
     * Information telling us about the "progress" of the connection.
     */
    Handshaker handshaker; /* presently active handshaker */
    /**
     * Exposed through getHandshakeSession while a handshake runs; cleared when the handshake
     * completes and invalidated by sendAlert.
     */
    private volatile SSLSessionImpl handshakeSession; /* new session */
    /**
     * Taken from the new session when a handshake completes and cleared on every close path.
     */
    private EncryptionContext encryptionContext;
    private boolean started; /* started */

    /**
     * Filled only through the copying setters below and wiped, together with masterSecret, on
     * every close path.
     */
    private byte[] inputKey;
    private byte[] outputKey;
    private byte[] masterSecret;
    /**
     * Alert level bytes; processAlert treats any level other than ALERT_WARNING as fatal.
     */
    static final byte ALERT_WARNING = 1;
    static final byte ALERT_FATAL = 2;

    /**
     * True from an accepted change cipher spec record until that handshake ends or is invalidated;
     * a second one in the same handshake is refused with alert 10.
     */
    private boolean changeCipherSpecReceived;

    private boolean expectingFinished; // true when Finished msg expected

    /**
     * Set only when the peer's warning-level alert with description 0 arrives outside the first
     * handshake; closeInbound checks it to decide whether an early close is reported.
     */
    private boolean closeNotifyReceived;

    private SSLException handshakeException; // exception that closed this engine

    /**
     * Holds 0 for no client authentication, 1 for requested and 2 for required; the need and want
     * setters share this field, so the later call wins.
     */
    private byte clientAuthMode;     // whether client auth must be done

    /**
     * True by default; copied into each new handshaker and into a pending one that is not yet
     * activated.
     */
    private boolean sessionCreationEnabled = true;

    /**
     * Both records are created once in initialize and reused for every call; alerts are written
     * through their own OutputRecord instead.
     */
    InputRecord inputRecord;
    OutputRecord outputRecord;
    /**
     * Captured on the constructing thread and handed out by getAccessControlContext.
     */
    private AccessControlContext accessControlContext;
    /**
     * The list set by setEnabledCipherSuites; startHandshaker derives a filtered list from it for
     * a client's first handshake and for secure renegotiation.
     */
    private CipherSuiteList enabledCipherSuites;
    private String endpointIdAlgorithm = null;
    private AlgorithmConstraints algorithmConstraints = null;

    /**
     * False until setUseClientMode runs; performHandshake refuses to leave START without it.
     */
    private boolean clientModeSet = false;
    /**
     * Starts true, so an engine stays a server until setUseClientMode(true) is called.
     */
    private boolean serverMode;
    private ProtocolList enabledProtocols;

    /**
     * Written onto every alert record and handed to a renegotiating handshaker; changed through
     * setProtocolVersion.
     */
    private ProtocolVersion protocolVersion = ProtocolVersion.DEFAULT;

    /**
     * Each side holds an epoch and a bulk cipher that start as the null pair and are swapped by
     * updateReadCipher and updateWriteCipher while a handshake runs.
     */
    private Epoch readEpoch;
    private Epoch writeEpoch;

    private BulkCipher readCipher;
    private BulkCipher writeCipher;

    /**
     * Serialises wrap calls against each other only; unwrap uses unwrapLock, so one wrap and one
     * unwrap can run together, with shared fields guarded by the engine's monitor.
     */
    private Object wrapLock;

    private Object unwrapLock;

    Object recordLock; // serializes writing of outbound records

    /**
     * Without peer details getPeerHost returns null, and toString prints its fallback text
     * instead.
     */
    SSLEngineImpl(ContextParameters parameters) {
        super();
        initialize(parameters);
    }

    /**
     * The host and port go to SSLEngine, so getPeerHost and getPeerPort report them, as toString
     * does.
     */
    SSLEngineImpl(ContextParameters parameters, String host, int port) {
        super(host, port);
        initialize(parameters);
    }

    /**
     * Puts a fresh engine in START as a server, with the null cipher and epoch on both sides, the
     * default cipher suites and the context's default protocols for server mode.
     */
    private void initialize(ContextParameters parameters) {
        if (debug != null && Debug.isOn(strings[1])) {
            System.out.println(strings[0]);
        }

        contextParams = parameters;

        session = SSLSessionImpl.nullSession;
        handshakeSession = null;

        // The protocol list below is picked for server mode; setUseClientMode swaps it only while
        // it is still the default for the old mode.
        serverMode = true;
        state = cs_START;
        changeCipherSpecReceived = false;

        readCipher = BulkCipher.NULL_CIPHER;
        readEpoch = Epoch.NULL;
        writeCipher = BulkCipher.NULL_CIPHER;
        writeEpoch = Epoch.NULL;

        enabledCipherSuites = CipherSuiteList.getDefault();
        enabledProtocols = new ProtocolList(contextParams.getDefaultProtocols(!serverMode));

        // Three separate monitors, so wrap, unwrap and record writing each serialise on their own.
        wrapLock = new Object();
        unwrapLock = new Object();
        recordLock = new Object();

        accessControlContext = AccessController.getContext();

        // Content type 23 is application data, as the inbound switch labels it.
        outputRecord = new OutputRecord((byte) 23, this);

        inputRecord = new InputRecord(this);
        inputRecord.enableFormatChecks();

        connectionState = new ConnectionState(this);
    }

    /*
     * Starts SSL handshaking.
     */
    private void startHandshaker() {
        // From START this begins a first handshake and from DATA a renegotiation; a handshake
        // already under way makes the call a no-op, and ERROR or CLOSED throw
        // IllegalStateException.
        switch (state) {
            case cs_START:
            case cs_DATA:
                break;

            case cs_HANDSHAKE:
            case cs_RENEGOTIATE:
                return;

            default:
                throw new IllegalStateException(strings[47]);
        }

        if (state == cs_START) {
            state = cs_HANDSHAKE;
        } else {
            state = cs_RENEGOTIATE;
        }

        // Every renegotiation passes secReneg as true, which also decides the cipher-suite list
        // chosen below.
        boolean secReneg = false;
        if (state == cs_RENEGOTIATE) {
            // renegotiation
            secReneg = true;
            if (debug != null && Debug.isOn(strings[1])) {
                System.out.println(currentThreadName() + strings[46]);
            }
        }

        // The flag computed from state is true only for the first handshake on this engine.
        if (serverMode) {
            handshaker = new ServerHandshaker(this, contextParams,
                        enabledProtocols, clientAuthMode, protocolVersion,
                        (state == cs_HANDSHAKE), secReneg);
        } else {
            handshaker = new ClientHandshaker(this, contextParams,
                        enabledProtocols, protocolVersion,
                        (state == cs_HANDSHAKE), secReneg);
        }

        // Worked cases: a client's first handshake with legacyHandshakeAllowed uses
        // forInitialHandshake; a renegotiation whose list contains EMPTY_RENEGOTIATION_INFO uses
        // forRenegotiation; a server's first handshake, or any other case, gets the plain enabled
        // list through setEnabledCipherSuites.
        if (!serverMode && legacyHandshakeAllowed && !secReneg) {
            handshaker.endpointSuites = enabledCipherSuites.forInitialHandshake();
        } else if (secReneg && enabledCipherSuites.contains(CipherSuite.EMPTY_RENEGOTIATION_INFO)) {
            handshaker.endpointSuites = enabledCipherSuites.forRenegotiation();
        } else {
            handshaker.setEnabledCipherSuites(enabledCipherSuites);
        }

        handshaker.setEnableSessionCreation(sessionCreationEnabled);
    }

    /**
     * A non-null hint is returned unchanged. Otherwise the order is fixed: pending outbound data
     * gives NEED_WRAP before anything else, then an active handshaker gives NEED_TASK or
     * NEED_UNWRAP, then a closed engine whose inbound side is open gives NEED_UNWRAP, and only
     * then NOT_HANDSHAKING.
     */
    private HandshakeStatus computeHandshakeStatus(
            HandshakeStatus hint) {
        if (hint != null) {
            return hint;
        }

        synchronized (this) { // protect member variables

            if (connectionState.hasOutboundData()) {
                return HandshakeStatus.NEED_WRAP;
            }

            if (handshaker != null) {
                if (handshaker.taskOutstanding()) {
                    return HandshakeStatus.NEED_TASK;
                }
                return HandshakeStatus.NEED_UNWRAP;
            }

            if (state == cs_CLOSED && !isInboundDone()) {
                // Outbound side is closed, inbound side is still open.
                return HandshakeStatus.NEED_UNWRAP;
            }

            return HandshakeStatus.NOT_HANDSHAKING;
        }
    }

    /**
     * Surfaces a failure held by the handshaker before wrap or unwrap consume any bytes; with no
     * handshaker it does nothing.
     */
    private synchronized void checkThrown() throws SSLException {
        if (handshaker != null) {
            handshaker.checkThrown();
        }
    }

    /**
     * Synchronized so processInboundRecord can read state before it enters the engine's monitor.
     */
    private synchronized int getState() {
        return state;
    }

    private synchronized void setState(int state) {
        this.state = state;
    }

    AccessControlContext getAccessControlContext() {
        return accessControlContext;
    }

    // current handshake status
    @Override
    public HandshakeStatus getHandshakeStatus() {
        // A null hint makes the status come from engine state alone.
        return computeHandshakeStatus(null);
    }

    /*
     * Change read ciphers, to go with the read half of a conn state
     */
    private void updateReadCipher() throws SSLException {
        // Legal only mid-handshake. Both new objects are obtained before the old pair is disposed;
        // a GeneralSecurityException skips the disposal and is rethrown as SSLException with the
        // original as cause.
        if (state != cs_HANDSHAKE
                && state != cs_RENEGOTIATE) {
            throw new SSLProtocolException(strings[3]);
        }

        BulkCipher oldCipher = readCipher;
        Epoch oldEpoch  = readEpoch;
        try {
            readCipher = handshaker.newReadCipher();
            readEpoch = handshaker.newReadEpoch();
        } catch (GeneralSecurityException e) {
            throw (SSLException)(new SSLException(strings[4])).initCause(e);
        }

        oldCipher.dispose();
        oldEpoch.dispose();
    }


    /*
     * Change write ciphers, to go with the write half of a conn state
     */
    void updateWriteCipher() throws SSLException {
        // Same rule as the read side; callable from elsewhere in the package.
        if (state != cs_HANDSHAKE
                && state != cs_RENEGOTIATE) {
            throw new SSLProtocolException(strings[3]);
        }

        BulkCipher oldCipher  = writeCipher;
        Epoch oldEpoch   = writeEpoch;
        try {
            writeCipher = handshaker.newWriteCipher();
            writeEpoch = handshaker.newWriteEpoch();
        } catch (GeneralSecurityException e) {
            throw (SSLException)(new SSLException(strings[4])).initCause(e);
        }

        oldCipher.dispose();
        oldEpoch.dispose();
        // While noDataWritten is true needsFirstByteSplit returns false, so the first application
        // bytes under the new cipher are never split.
        noDataWritten = true;
    }

    // Protocol version used by the handshaker and outbound records.
    synchronized void setProtocolVersion(ProtocolVersion version) {
        // The outbound application record is updated as well, so later records carry the
        // negotiated version.
        protocolVersion = version;
        outputRecord.setVersion(version);
    }

    /**
     * Moves the engine into a handshake when needed and activates the handshaker once. START
     * requires client mode to be set, DATA starts a renegotiation, RENEGOTIATE returns without
     * touching the handshaker, and ERROR or CLOSED throw SSLException.
     */
    private synchronized void performHandshake() throws IOException {
        switch (state) {
            case cs_START:
                if (!clientModeSet) {
                    throw new IllegalStateException(strings[37]);
                }
                startHandshaker();
                break;

            case cs_HANDSHAKE:
                // handshake already started
                break;

            case cs_DATA:
                startHandshaker();
                break;

            case cs_RENEGOTIATE:
                // already renegotiating
                return;

            default:
                throw new SSLException(strings[38]);
        }

        // State is RENEGOTIATE here only when this call just left DATA; that case activates with
        // the current protocolVersion, a first handshake with null. A client handshaker always
        // gets kickstart, a server one only outside the first handshake, followed by a reset of
        // its handshake hash.
        if (!handshaker.activated()) {
            if (state == cs_RENEGOTIATE) {
                handshaker.activate(protocolVersion);
            } else {
                handshaker.activate(null);
            }

            if (handshaker instanceof ClientHandshaker) {
                handshaker.kickstart();
            } else if (state != cs_HANDSHAKE) {
                handshaker.kickstart();
                handshaker.handshakeHash.reset();
            }
        }
    }


    /*
     * start the SSL handshake
     */
    @Override
    public void beginHandshake() throws SSLException {
        // Any failure, including the IllegalStateException for unset client mode, goes to
        // sendAlert with description 40, which closes the engine and throws; from START no alert
        // record is written and a RuntimeException cause is rethrown unchanged.
        try {
            performHandshake();
        } catch (Exception e) {
            sendAlert((byte) 40, strings[11], e);
        }
    }


    /*
     * Read unencrypted TLS application data from a byte buffer through this
     * engine.
     */
    @Override
    public SSLEngineResult unwrap(ByteBuffer source, ByteBuffer[] dests,
            int offset, int length) throws SSLException {

        // Wraps the caller's buffers for this one call; release in the finally block runs on every
        // exit, including the exception path.
        TransferBuffers tb =
                new TransferBuffers(source, dests, offset, length);

        try {
            synchronized (unwrapLock) {
                return unwrapRecords(tb);
            }
        } catch (Exception e) {
            // sendAlert never returns normally, so the call ends here by throwing, with the caught
            // exception kept as the closing cause unless the engine had already failed.
            sendAlert((byte) 80, strings[2], e);
            return null; // make the compile happy
        } finally {
            tb.release();
        }
    }

    /**
     * Handles at most one inbound record per call. A pending first handshake is driven first, and
     * NEED_WRAP or NEED_TASK end the call with zero bytes consumed so the caller services them
     * before any input is read.
     */
    private SSLEngineResult unwrapRecords(TransferBuffers tb)
            throws IOException {
        HandshakeStatus hint = null;

        // A stored handshaker failure is raised before any input is consumed.
        checkThrown();

        if (isInboundDone()) {
            return new SSLEngineResult(SSLEngineResult.Status.CLOSED,
                    computeHandshakeStatus(null), 0, 0);
        }

        // We really do not want to pass this up during handshake.
        synchronized (this) {
            // Only START and HANDSHAKE are driven here; a renegotiation advances through the
            // records themselves.
            if (state == cs_HANDSHAKE
                    || state == cs_START) {
                performHandshake();

                hint = computeHandshakeStatus(null);
                if (hint == HandshakeStatus.NEED_WRAP) {
                    return new SSLEngineResult(
                            SSLEngineResult.Status.OK, hint, 0, 0);
                }
            }
        }

        // Reuses the status computed in the handshake branch when it ran.
        if (hint == null) {
            hint = computeHandshakeStatus(null);
        }
        if (hint == HandshakeStatus.NEED_TASK) {
            return new SSLEngineResult(
                    SSLEngineResult.Status.OK, hint, 0, 0);
        }

        /*
         * Read a record ... maybe emitting an alert if we get a comms
         * error or bad data.
         */
        int bytesInNet = inputRecord.bytesInCompletePacket(tb.netData);
        // Worked example: a record larger than the session's packet buffer but within
        // EXPANDED_PACKET_SIZE grows the session's buffer sizes and carries on; anything above
        // EXPANDED_PACKET_SIZE is a protocol error whose message includes the size.
        if (bytesInNet > session.getPacketBufferSize()) {
            if (bytesInNet > SSLSessionImpl.EXPANDED_PACKET_SIZE) {
                throw new SSLProtocolException(strings[13]
                        + bytesInNet);
            }

            session.expandBufferSizes();
        }

        // Not enough room in the destination buffers.
        if (bytesInNet - OutputRecord.HEADER_SIZE > tb.appRemaining()) {
            // The payload space needed is the record length minus the header; the caller gets
            // BUFFER_OVERFLOW with nothing consumed and can retry with larger destination buffers.
            return new SSLEngineResult(
                    SSLEngineResult.Status.BUFFER_OVERFLOW, hint, 0, 0);
        }

        // A -1 from bytesInCompletePacket, or a record longer than what remains in netData, gives
        // BUFFER_UNDERFLOW with nothing consumed.
        if (bytesInNet == -1 || ((tb.netData.remaining()) < bytesInNet)) {
            return new SSLEngineResult(
               SSLEngineResult.Status.BUFFER_UNDERFLOW, hint, 0, 0);
        }

        // SSLExceptions pass through unchanged and other IOExceptions are wrapped, though unwrap's
        // own handler then routes both through sendAlert.
        try {
            hint = processInboundRecord(tb);
        } catch (SSLException e) {
            throw e;
        } catch (IOException e) {
            SSLException ssle =
                    new SSLException(strings[12]);
            ssle.initCause(e);
            throw ssle;
        }

        // CLOSED when this record ended the inbound side, for example the peer's close notify.
        SSLEngineResult.Status status =
                (isInboundDone()) ? Status.CLOSED : Status.OK;

        hint = computeHandshakeStatus(hint);

        // For unwrap the consumed count is network bytes and the produced count application bytes,
        // the reverse of wrapRecords.
        return new SSLEngineResult(status, hint, tb.netBytes(), tb.appBytes());
    }

    /**
     * Reads and decrypts one record, acts on its content type under the engine's monitor, and
     * returns a status hint; a null hint leaves computeHandshakeStatus to derive the status from
     * state.
     */
    private HandshakeStatus processInboundRecord(TransferBuffers tb)
            throws IOException {

        ByteBuffer plaintextIS = null;
        ByteBuffer ciphertextIS = null;
        HandshakeStatus hint = null;

        // After a fatal error no more input is read and a null hint is returned.
        if (getState() == cs_ERROR) {
            return hint;
        }

        try {
            ciphertextIS = inputRecord.readRecord(tb.netData);
        } catch (IOException e) {
            // sendAlert always throws, so a read or decrypt failure never reaches the switch below
            // with a missing buffer.
            sendAlert((byte) 10, e);
        }

        try {
            plaintextIS = inputRecord.decrypt(
                    readEpoch, readCipher, ciphertextIS);
        } catch (BadPaddingException e) {
            // A padding failure on a handshake record maps to description 40, on any other record
            // type to 20.
            byte alertType = (inputRecord.contentType() == 22)
                        ? (byte) 40 : (byte) 20;
            sendAlert(alertType, e.getMessage(), e);
        }

        synchronized (this) {
            switch (inputRecord.contentType()) {
            case 22: // handshake
                // A no-op during a handshake; in DATA it turns this peer-sent handshake record
                // into a renegotiation, and in ERROR or CLOSED it throws.
                startHandshaker();
                if (!handshaker.activated()) {
                    if (state == cs_RENEGOTIATE) {
                        handshaker.activate(protocolVersion);
                    } else {
                        handshaker.activate(null);
                    }
                }

                // The Finished expectation applies to this one record and is cleared whatever the
                // record held.
                handshaker.processRecord(inputRecord, expectingFinished);
                expectingFinished = false;

                // An invalidated handshaker is discarded and the change cipher spec flag reset; a
                // renegotiation returns to DATA.
                if (handshaker.invalidated) {
                    handshaker = null;
                    changeCipherSpecReceived = false;

                    if (state == cs_RENEGOTIATE) {
                        state = cs_DATA;
                    }
                    break;
                } else {
                    // Worked example: if the last flight still has to be sent, connectionState
                    // holds outbound data, the hint stays null and computeHandshakeStatus later
                    // reports NEED_WRAP; only with nothing left to send does the caller see
                    // FINISHED.
                    if (handshaker.isDone()) {
                        session = handshaker.getSession();
                        handshakeSession = null;
                        if (!connectionState.hasOutboundData()) {
                            hint = HandshakeStatus.FINISHED;
                        }

                        encryptionContext = session.getEncryptionContext();

                        handshaker = null;
                        state = cs_DATA;
                        changeCipherSpecReceived = false;
                    } else if (handshaker.taskOutstanding()) {
                        hint = HandshakeStatus.NEED_TASK;
                    }
                }
                break;

            case 23: // application data
                // DATA, RENEGOTIATE and CLOSED all accept application data, so records arriving
                // mid-renegotiation or after our close notify are still delivered until inbound is
                // done.
                if (state != cs_DATA
                        && state != cs_RENEGOTIATE
                        && state != cs_CLOSED) {
                    throw new SSLProtocolException(strings[8]
                            + state);
                }
                // Application data between change cipher spec and Finished is refused.
                if (expectingFinished) {
                    throw new SSLProtocolException(strings[10]);
                }

                if (!inboundDone) {
                    // slice hands over the bytes from the record's current position to its limit;
                    // once inbound is done the data is consumed but dropped.
                    tb.putAppData(plaintextIS.slice());
                }
                break;

            case 20: // change cipher spec
                // Change cipher spec is valid only mid-handshake, after the session keys exist,
                // and once per handshake; its body must be exactly one byte of value 1. Both
                // checks send alert 10, which throws, so the lines after run only for a valid
                // record.
                if ((state != cs_HANDSHAKE && state != cs_RENEGOTIATE)
                        || !handshaker.sessionKeysCalculated() || changeCipherSpecReceived) {
                    sendAlert((byte) 10, strings[6] + state
                            + strings[9] + (handshaker == null ? -1 : handshaker.state));
                } else if (inputRecord.available() != 1 || inputRecord.read() != 1) {
                    sendAlert((byte) 10, strings[5]);
                }

                changeCipherSpecReceived = true;
                // The new read cipher protects the next record, which must be Finished.
                updateReadCipher();
                expectingFinished = true;
                break;

            case 21: // alert
                processAlert();
                break;

            default:

                // Unknown content types are skipped and appear only in debug output.
                if (debug != null && Debug.isOn(strings[1])) {
                    System.out.println(currentThreadName()
                            + strings[7]
                            + inputRecord.contentType());
                }
                break;
            }

            hint = computeHandshakeStatus(hint);

            // When the engine is idle after this record, checkRenegotiation may start a new
            // handshake as the read sequence number grows; the status is then recomputed so the
            // caller sees the handshake work.
            if ((state < cs_ERROR) && !isInboundDone()
                    && (hint == HandshakeStatus.NOT_HANDSHAKING)
                    && checkRenegotiation(
                    readEpoch, inputRecord.contentType())) {
                hint = computeHandshakeStatus(null);
            }
        }

        return hint;
    }

    /*
     * Write unencrypted TLS application data to a byte buffer through this
     * engine.
     */
    @Override
    public SSLEngineResult wrap(ByteBuffer[] sources, int offset,
        int length, ByteBuffer destination) throws SSLException {

        // For wrap the buffers run the other way: application sources in, one network destination
        // out.
        TransferBuffers tb =
                new TransferBuffers(sources, offset, length, destination);

        // Check destination byte buffer.
        if (destination.remaining() < SSLSessionImpl.PACKET_SIZE) {
            // A destination smaller than one full packet is refused before any work, even if the
            // record produced would be small.
            return
                new SSLEngineResult(
                        SSLEngineResult.Status.BUFFER_OVERFLOW,
                        computeHandshakeStatus(null), 0, 0);
        }

        try {
            synchronized (wrapLock) {
                return wrapRecords(tb);
            }
        } catch (Exception e) {
            // tb.discard runs before the fatal alert is written for this failed call.
            tb.discard();
            sendAlert((byte) 80, strings[2], e);
            return null; // make the compile happy
        } finally {
            tb.release();
        }
    }

    /*
     * Like unwrap(), this is an SSL/TLS engine operation rather than
     * a record stream operation.
     */
    private SSLEngineResult wrapRecords(TransferBuffers tb)
            throws IOException {
        // Mirrors unwrapRecords: a pending first handshake is driven first, and if it now waits
        // for peer data or a delegated task is outstanding, the call returns OK with zero bytes so
        // the caller can unwrap or run the task.
        HandshakeStatus hint = null;

        checkThrown();

        // Once the outbound side is done, wrap only reports CLOSED.
        if (connectionState.isOutboundDone()) {
            return new SSLEngineResult(SSLEngineResult.Status.CLOSED,
                    computeHandshakeStatus(null), 0, 0);
        }

        // We really do not want to pass this up during handshake.
        synchronized (this) {
            if (state == cs_HANDSHAKE
                    || state == cs_START) {
                performHandshake();

                hint = computeHandshakeStatus(null);
                if (hint == HandshakeStatus.NEED_UNWRAP) {
                    return new SSLEngineResult(SSLEngineResult.Status.OK,
                            hint, 0, 0);
                }
            }
        }

        if (hint == null) {
            hint = computeHandshakeStatus(null);
        }
        if (hint == HandshakeStatus.NEED_TASK) {
            return new SSLEngineResult(SSLEngineResult.Status.OK,
                    hint, 0, 0);
        }

        /*
         * Write a record ... maybe emitting an alert if we get a comms
         * error or bad data.
         */
        try {
            synchronized (recordLock) {
                hint = processOutboundRecord(outputRecord, tb);
            }
        } catch (SSLException e) {
            throw e;
        } catch (IOException ioe) {
            SSLException ssle = new SSLException(strings[48]);
            ssle.initCause(ioe);
            throw ssle;
        }

        // CLOSED once the outbound side is done.
        SSLEngineResult.Status status =
                (isOutboundDone()) ? Status.CLOSED : Status.OK;

        hint = computeHandshakeStatus(hint);

        // For wrap the consumed count is application bytes and the produced count network bytes.
        return new SSLEngineResult(status, hint, tb.appBytes(), tb.netBytes());
    }

    /**
     * Lets connectionState write into tb under the current write epoch and cipher and turns its
     * returned hint into a status; while idle, a growing write sequence number may then start a
     * renegotiation. The first call that writes application bytes clears noDataWritten.
     */
    private HandshakeStatus processOutboundRecord(OutputRecord outputRecord,
                TransferBuffers tb) throws IOException {
        HandshakeStatus hint;

        // output record.
        hint = computeHandshakeStatus(
                connectionState.writeRecord(outputRecord, tb, writeEpoch, writeCipher));

        if ((state < cs_ERROR) && !isOutboundDone()
                && (hint == HandshakeStatus.NOT_HANDSHAKING)
                && checkRenegotiation(
                writeEpoch, outputRecord.contentType())) {
            hint = computeHandshakeStatus(null);
        }

        if (noDataWritten) {
            if (tb.appBytes() > 0) {
                noDataWritten = false;
            }
        }

        return hint;
    }

    /**
     * True until application bytes are written under the current write cipher; updateWriteCipher
     * sets it back to true.
     */
    private boolean noDataWritten = true;


    /*
     * True for a CBC cipher on an older protocol version once application
     * data was written and ProtocolFlags.verbose is set.
     */
    boolean needsFirstByteSplit(BulkCipher cipher, ProtocolVersion prot) {
        // Worked example: TLS 1.0 with a padded cipher, after data has been written and with
        // verbose on, returns true; the first write after a cipher change, or any version numbered
        // above TLS 1.0, returns false.
        return prot.number <= ProtocolVersion.TLS10.number
                && cipher.isPadded() && !noDataWritten && ProtocolFlags.verbose;
    }

    /**
     * Writes a record built elsewhere, such as an alert, under the current write epoch and cipher;
     * unlike processOutboundRecord it ignores whether a renegotiation was started.
     */
    void writeRecord(
            OutputRecord outRec) throws IOException {
        connectionState.writeRecord(outRec, writeEpoch, writeCipher);

        if (state < cs_ERROR && !isOutboundDone()) {
            checkRenegotiation(writeEpoch, outRec.contentType());
        }

        return;
    }

    /**
     * Returns true when it changed the engine's situation, so callers recompute the status. A null
     * epoch or an ERROR or CLOSED engine does nothing. An overflowed sequence number is fatal,
     * since sendAlert with description 40 throws. A huge but not overflowed number starts a
     * renegotiation through beginHandshake, except on handshake records.
     */
    private boolean checkRenegotiation(
            Epoch epoch, byte contentType) throws IOException {
        if ((state >= cs_ERROR)
                || (epoch == Epoch.NULL)) {
            return false;
        }

        if (epoch.seqNumOverflow()) {
            if (debug != null && Debug.isOn(strings[1])) {
                System.out.println(currentThreadName() + strings[32]
                        + strings[34]);
            }

            sendAlert(
                    (byte) 40,
                    strings[31]);

            return true;
        } else if (contentType == 22 ||
                !epoch.seqNumIsHuge()) {
            return false;
        } else {
            if (debug != null && Debug.isOn(strings[1])) {
                System.out.println(currentThreadName() + strings[33]
                        + strings[35]);
            }

            beginHandshake();
            return true;
        }
    }

    /**
     * Sends our close notify once and tears down the write side. In START nothing is sent and
     * inbound is marked done too; in ERROR or CLOSED nothing is sent; any other state sends a
     * warning alert with description 0, the code processAlert treats as a close. Every caller here
     * holds the engine's monitor.
     */
    private void closeOutboundInternal() {
        if (debug != null && Debug.isOn(strings[1])) {
            System.out.println(currentThreadName() + strings[22]);
        }

        if (connectionState.isOutboundDone()) {
            // we've already sent a close_notify
            return;
        }

        switch (state) {
            case cs_START:
                // We haven't started handshaking.
                connectionState.closeOutbound();
                inboundDone = true;
                break;
            case cs_ERROR:
            case cs_CLOSED:
                break;
            default:
                // Currently connected, need to send close notify.
                sendAlert((byte) 0);
                connectionState.closeOutbound();
                break;
        }

        // Release the write cipher and epoch.
        writeCipher.dispose();
        writeEpoch.dispose();

        // Secrets and the encryption context are dropped so the getters no longer return them
        // after closing.
        encryptionContext = null;
        started = false;
        inputKey = null;
        outputKey = null;
        masterSecret = null;

        // CLOSED with inbound still open makes computeHandshakeStatus return NEED_UNWRAP, so the
        // caller keeps reading until the peer's close arrives.
        state = cs_CLOSED;
    }

    @Override
    public synchronized void closeOutbound() {
        if (debug != null && Debug.isOn(strings[1])) {
            System.out.println(currentThreadName() + strings[16]);
        }

        closeOutboundInternal();
    }

    @Override
    public boolean isOutboundDone() {
        return connectionState.isOutboundDone();
    }

    /**
     * Returns at once if inbound is already done; otherwise closes the outbound side first, so our
     * close notify goes out when the state allows it, and then disposes the read cipher and epoch.
     */
    private void closeInboundInternal() {
        if (debug != null && Debug.isOn(strings[1])) {
            System.out.println(currentThreadName() + strings[36]);
        }

        if (inboundDone) {
            return;
        }

        closeOutboundInternal();
        inboundDone = true;

        // Release the read cipher and epoch.
        readCipher.dispose();
        readEpoch.dispose();

        encryptionContext = null;
        started = false;
        inputKey = null;
        outputKey = null;
        masterSecret = null;
        state = cs_CLOSED;
    }

    @Override
    public synchronized void closeInbound() throws SSLException {
        if (debug != null && Debug.isOn(strings[1])) {
            System.out.println(currentThreadName() + strings[53]);
        }

        // Closing inbound after handshaking began but before the peer's close notify is reported:
        // sendAlert with description 80 closes the whole engine and throws, so
        // closeInboundInternal runs only on the other path.
        if (!inboundDone && state != cs_START && !closeNotifyReceived) {
            sendAlert((byte) 80, "Inbound closed before the peer's close_notify: possible truncation");
        }
        closeInboundInternal();
    }

    @Override
    public synchronized boolean isInboundDone() {
        return inboundDone;
    }

    /*
     * Administrivia
     */
    @Override
    public synchronized SSLSession getSession() {
        return session;
    }

    public synchronized SSLSession getHandshakeSession() {
        return handshakeSession;
    }

    synchronized void setHandshakeSession(SSLSessionImpl sess) {
        handshakeSession = sess;
    }

    @Override
    public synchronized Runnable getDelegatedTask() {
        // Tasks come only from an active handshaker; with none the caller gets null.
        if (handshaker != null) {
            return handshaker.getDelegatedTask();
        }
        return null;
    }

    /**
     * Sends a warning-level alert, as closeOutboundInternal does for the close notify;
     * IOExceptions from writing are swallowed by the two-byte form below.
     */
    void sendAlert(byte description) {
        sendAlert(ALERT_WARNING, description);
    }
    /**
     * Both short forms go to the three-argument form, which never returns normally.
     */
    synchronized void sendAlert(byte description, String alertString)
            throws SSLException {
        sendAlert(description, alertString, null);
    }

    synchronized void sendAlert(byte description, Throwable cause)
            throws SSLException {
        sendAlert(description, null, cause);
    }

    /*
     * Sends a fatal alert, closes this engine and throws the
     * resulting exception.
     *
     * Note, the cause may be null.
     */
    synchronized void sendAlert(byte description, String message,
            Throwable cause) throws SSLException {

        // A missing message gets a fixed default, and a missing cause is built from the
        // description and message.
        if (message == null) {
            message = strings[20];
        }
        if (cause == null) {
            cause = AlertFactory.createException(description, cause, message);
        }

        // Once the engine has already failed, a new cause is not processed again: it is rethrown
        // directly, and wrapped in SSLException only if it is a checked exception that is not one
        // already. An Error cause falls through to the full close path.
        if (handshakeException != null) {
            if (debug != null && Debug.isOn(strings[1])) {
                System.out.println(currentThreadName() + strings[17]
                        + cause.toString());
            }
            if (cause instanceof RuntimeException) {
                throw (RuntimeException)cause;
            }
            if (cause instanceof SSLException) {
                throw (SSLException)cause;
            }
            if (cause instanceof Exception) {
                SSLException ssle = new SSLException(strings[19]);
                ssle.initCause(cause);
                throw ssle;
            }
        }

        if (debug != null && Debug.isOn(strings[1])) {
            System.out.println(currentThreadName() + strings[21]
                    + description + strings[18] + message
                    + "\n" + cause.toString());
        }

        // The prior state decides below whether an alert record is written; switching to ERROR
        // first stops writeRecord from running checkRenegotiation while that alert goes out.
        int state = this.state;
        this.state = cs_ERROR;

        this.inboundDone = true;

        session.invalidate();
        if (this.handshakeSession != null) {
            this.handshakeSession.invalidate();
        }

        // From START no alert record is written; the two-byte form also skips it during a first
        // handshake whose handshaker has not started.
        if (state != cs_START) {
            sendAlert(ALERT_FATAL, description);
        }

        // An SSLException cause is kept as the closing exception; any other cause is converted
        // through AlertFactory with this description and message.
        if (cause instanceof SSLException) { // only pass through
            handshakeException = (SSLException)cause;
        } else {
            handshakeException = AlertFactory.createException(description, cause, message);
        }
        connectionState.closeOutbound();
        this.state = cs_CLOSED;

        readCipher.dispose();
        readEpoch.dispose();

        writeCipher.dispose();
        writeEpoch.dispose();

        encryptionContext = null;
        started = false;
        inputKey = null;
        outputKey = null;
        masterSecret = null;

        // Runtime causes propagate unchanged and everything else is thrown as the stored
        // SSLException, so this method never returns normally.
        if (cause instanceof RuntimeException) {
            throw (RuntimeException)cause;
        } else {
            throw handshakeException;
        }
    }

    /*
     * Handle an incoming alert.
     */
    private void processAlert() throws IOException {
        // The alert body is read as two bytes from the decrypted record: level first, then
        // description.
        byte level = (byte) inputRecord.read();
        byte description = (byte) inputRecord.read();

        // sendAlert throws here, so a short alert goes no further.
        if (description == -1) { // check for short message
            sendAlert((byte) 47, strings[41]);
        }

        if (debug != null &&
                (Debug.isOn(strings[39])
                || Debug.isOn(strings[45]))) {
            synchronized (System.out) {
                System.out.print(currentThreadName());
                System.out.print(strings[43]
                    + protocolVersion
                    + strings[28]);
                if (level == ALERT_FATAL) {
                    System.out.print(strings[30]);
                } else if (level == ALERT_WARNING) {
                    System.out.print(strings[26]);
                } else {
                    System.out.print(strings[40]
                        + (0xFF & level) + strings[24]);
                }
                System.out.println(
                    AlertFactory.alertDescription(description));
            }
        }

        // Worked cases: warning 0 during the first handshake is refused with alert 10; warning 0
        // at any other time records the close and shuts inbound, which also sends our own close
        // notify; any other warning goes to an active handshaker or is ignored; any other level is
        // fatal.
        if (level == ALERT_WARNING) {  /* warning or close */
            if (description == 0) {
                if (state == cs_HANDSHAKE) {
                    sendAlert((byte) 10,
                            strings[44]);
                } else {
                    closeNotifyReceived = true;
                    closeInboundInternal();
                }
            } else if (handshaker != null) {
                handshaker.handshakeAlert(description);
            }
        } else {
            // The first failure is recorded with an exception built from the peer's description
            // and throws; the second sendAlert is reached only if the engine had already failed,
            // and then rethrows, so both paths end by throwing.
            String reason = strings[42] +
                    AlertFactory.alertDescription(description);
            if (handshakeException == null) {
                sendAlert((byte) 10, reason,
                        AlertFactory.createException(description, reason));
            }

            sendAlert((byte) 10, reason);
        }
    }

    /**
     * Writes a two-byte alert record at the given level, best effort: nothing is sent once CLOSED
     * or while a first handshake has no started handshaker, and write failures appear only in
     * debug output. ERROR is still below CLOSED, so sendAlert's fatal alert does go out.
     */
    private void sendAlert(byte level, byte description) {
        if (state >= cs_CLOSED) {
            return;
        }

        if (state == cs_HANDSHAKE &&
                    (handshaker == null
                    || !handshaker.started())) {
            return;
        }

        OutputRecord r =
            new OutputRecord((byte) 21, this);
        r.setVersion(protocolVersion);

        boolean useDebug = debug != null && Debug.isOn(strings[1]);
        if (useDebug) {

            synchronized (System.out) {
                System.out.print(currentThreadName());
                System.out.print(strings[25]
                    + protocolVersion
                    + strings[28]);
                if (level == ALERT_FATAL) {
                    System.out.print(strings[30]);
                } else if (level == ALERT_WARNING) {
                    System.out.print(strings[26]);
                } else {
                    System.out.print(strings[29]
                        + (0xFF & level) + strings[24]);
                }
                System.out.println(
                    strings[23]
                    + AlertFactory.alertDescription(description));
            }
        }

        // Level first, then description, matching the order processAlert reads.
        r.write(level);
        r.write(description);

        try {
            writeRecord(r);
        } catch (IOException e) {
            if (useDebug) {
                System.out.println(currentThreadName()
                    + strings[27] + e);
            }
        }

    }

    /*
     * Controls session creation for use with this server.
     */
    @Override
    public synchronized void setEnableSessionCreation(boolean onoff) {
        // Takes effect for the next handshaker, and for the current one only if it has not been
        // activated.
        sessionCreationEnabled = onoff;
        if (handshaker != null && !handshaker.activated()) {
            handshaker.setEnableSessionCreation(sessionCreationEnabled);
        }
    }

    @Override
    public synchronized boolean getEnableSessionCreation() {
        return sessionCreationEnabled;
    }

    /*
     * Controls whether we demand client authentication.
     */
    @Override
    public synchronized void setNeedClientAuth(boolean flag) {
        // Worked example: setNeedClientAuth(true) stores 2; a later setWantClientAuth(false)
        // stores 0 and so clears the requirement as well.
        clientAuthMode = flag ? (byte) 2 : (byte) 0;
        if (handshaker != null && handshaker instanceof ServerHandshaker
                && !handshaker.activated()) {
            ((ServerHandshaker) handshaker).setClientAuthMode(clientAuthMode);
        }
    }

    @Override
    public synchronized boolean getNeedClientAuth() {
        return (clientAuthMode == 2);
    }

    /*
     * Is the engine to request client authentication.  Meaningful for
     * server mode engines.
     */
    @Override
    public synchronized void setWantClientAuth(boolean flag) {
        // Worked example: setWantClientAuth(true) stores 1, which makes getNeedClientAuth return
        // false even after an earlier setNeedClientAuth(true).
        clientAuthMode = flag ? (byte) 1 : (byte) 0;
        if (handshaker != null && handshaker instanceof ServerHandshaker
                && !handshaker.activated()) {
            ((ServerHandshaker) handshaker).setClientAuthMode(clientAuthMode);
        }
    }

    @Override
    public synchronized boolean getWantClientAuth() {
        return (clientAuthMode == 1);
    }

    /*
     * Sets client or server mode. Allowed before handshaking starts,
     * or while the handshaker has not been activated yet.
     */
    @Override
    public synchronized void setUseClientMode(boolean flag) {
        // Worked example: a fresh engine is a server with the server default protocols;
        // setUseClientMode(true) flips serverMode and, since the list is still the server default,
        // swaps in the client default, while a list set through setEnabledProtocols is kept.
        switch (state) {

        case cs_START: // examine and change mode
            if (serverMode != !flag) {
                if (ProtocolList.isDefault(enabledProtocols,
                                                    serverMode)) {
                    enabledProtocols = ProtocolList.getDefault(!flag);
                }
                serverMode = !flag;
            }
            clientModeSet = true;
            break;

        case cs_HANDSHAKE:
            assert handshaker != null;
            if (!handshaker.activated()) {
                if (serverMode != !flag) {
                    if (ProtocolList.isDefault(enabledProtocols,
                                                serverMode)) {
                        enabledProtocols =
                            ProtocolList.getDefault(!flag);
                    }
                    serverMode = !flag;
                }

                // Reset the state and handshaker.
                state = cs_START;
                // startHandshaker moves START back to HANDSHAKE and builds a handshaker for the
                // new mode in place of the unactivated one.
                startHandshaker();
                break;
            }

            // fall through

        default:
            // An activated handshaker, DATA, RENEGOTIATE, ERROR and CLOSED all reject a mode
            // change with IllegalArgumentException.
            if (debug != null && Debug.isOn(strings[1])) {
                System.out.println(currentThreadName() +
                                strings[15] + state);
            }
            throw new IllegalArgumentException(strings[14]);
        }

        return;
    }

    @Override
    public synchronized boolean getUseClientMode() {
        return !serverMode;
    }

    @Override
    public String [] getSupportedCipherSuites() {
        // The availability cache is cleared on every call, so the supported list is recomputed
        // each time.
        CipherSuiteList.clearAvailableCache();
        return CipherSuiteList.getSupported().toStringArray();
    }

    /*
     * Controls which particular cipher suites are enabled for use.
     */
    @Override
    public synchronized void setEnabledCipherSuites(String [] suites) {
        // The new list replaces the old one; a handshaker not yet activated gets it at once, with
        // endpointSuites filtered for a client's first handshake when legacy handshakes are
        // allowed and the full list otherwise.
        enabledCipherSuites = new CipherSuiteList(suites);
        if (handshaker != null && !handshaker.activated()) {
            handshaker.setEnabledCipherSuites(enabledCipherSuites);

            if (!serverMode &&
                    legacyHandshakeAllowed && state != cs_RENEGOTIATE) {
                handshaker.endpointSuites =
                    enabledCipherSuites.forInitialHandshake();
            } else {
                handshaker.endpointSuites =
                    enabledCipherSuites;
            }
        }
    }

    @Override
    public synchronized String [] getEnabledCipherSuites() {
        enabledCipherSuites.forRenegotiation();

        return enabledCipherSuites.toStringArray();
    }


    /*
     * Controls which particular protocols are enabled for use.
     */
    @Override
    public String [] getSupportedProtocols() {
        return ProtocolList.getSupported().toStringArray();
    }

    @Override
    public synchronized void setEnabledProtocols(String [] protocols) {
        // A handshaker not yet activated picks up the new list at once; otherwise it applies from
        // the next handshake.
        enabledProtocols = new ProtocolList(protocols);
        if ((handshaker != null) && !handshaker.activated()) {
            handshaker.setEnabledProtocols(enabledProtocols);
        }
    }

    @Override
    public synchronized String [] getEnabledProtocols() {
        return enabledProtocols.toStringArray();
    }


    /*
     * Get the SSL Parameters ... overrides SSLEngine method
     */
    @Override
    public synchronized SSLParameters getSSLParameters() {
        // The base parameters are copied into an SSLParametersImpl that also carries the endpoint
        // identification algorithm and the algorithm constraints.
        SSLParametersImpl params = new SSLParametersImpl(super.getSSLParameters());
        params.setEndpointIdAlgorithm(endpointIdAlgorithm);
        params.setConstraints(algorithmConstraints);
        return params;
    }


    /*
     * Set the SSL Parameters ... overrides SSLEngine method
     */
    @Override
    public synchronized void setSSLParameters(SSLParameters params) {
        super.setSSLParameters(params);

        // Only an SSLParametersImpl carries those two settings; a plain SSLParameters leaves the
        // stored values as they were. A handshaker receives them only before it has started, a
        // test on started rather than activated.
        if (params instanceof SSLParametersImpl) {
            SSLParametersImpl paramsImpl = (SSLParametersImpl)params;
            endpointIdAlgorithm = paramsImpl.getEndpointIdAlgorithm();
            algorithmConstraints = paramsImpl.getConstraints();

            if ((handshaker != null) && !handshaker.started()) {
                handshaker.setEndpointIdentificationAlgorithm(endpointIdAlgorithm);
                handshaker.setAlgorithmConstraints(algorithmConstraints);
            }
        }
    }


    private static String currentThreadName() {
        return Thread.currentThread().getName();
    }

    /**
     * True between an accepted change cipher spec and the end of that handshake.
     */
    boolean isChangeCipherSpecReceived() {
        return changeCipherSpecReceived;
    }

    // Useful in debugging
    @Override
    public String toString() {
        // Builds the identity hash in hex, a fixed label, the peer host or a fallback text when it
        // is null, the port, and the current session's cipher suite.
        StringBuilder retval = new StringBuilder(80);

        retval.append(Integer.toHexString(hashCode()));
        retval.append("");
        retval.append(strings[52]);

        String host = getPeerHost();
        retval.append(host == null ? strings[50] : host);
        retval.append(strings[51]);
        retval.append(Integer.toString(getPeerPort()));
        retval.append(strings[49]);
        retval.append(getSession().getCipherSuite());
        retval.append("");

        return retval.toString();
    }

    EncryptionContext getEncryptionContext() {
        return encryptionContext;
    }

    boolean isStarted() {
        return started;
    }

    void setStarted(boolean b) {
        this.started = b;
    }

    /**
     * Getters return the stored arrays themselves, and return null after any close.
     */
    byte[] getInputKey() {
        return inputKey;
    }

    byte[] getOutputKey() {
        return outputKey;
    }

    /**
     * Each setter stores a private copy, so later changes to the caller's array do not reach the
     * engine; a null argument throws NullPointerException.
     */
    void setInputKey(byte[] input) {
        inputKey = new byte[input.length];
        System.arraycopy(input, 0, inputKey, 0, input.length);
    }

    void setOutputKey(byte[] output) {
        outputKey = new byte[output.length];
        System.arraycopy(output, 0, outputKey, 0, output.length);
    }

    byte[] getMasterSecret() {
        return masterSecret;
    }

    void setMasterSecret(byte[] secret) {
        masterSecret = new byte[secret.length];
        System.arraycopy(secret, 0, masterSecret, 0, secret.length);
    }

    /**
     * Set once in the static block: true unless a system property holds one fixed value.
     */
    static boolean legacyHandshakeAllowed;

    /**
     * Message and debug-option texts, each produced once by decodeChars and then decodeString;
     * code refers to them by fixed index.
     */
    private static final String[] strings;

    static {
        String[] ss = {
            "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "",
        };
        // Each entry is replaced in place by its decoded form, so the index used elsewhere still
        // picks the same text.
        for (int i = 0; i < ss.length; i++) {
            ss[i] = decodeString(decodeChars(ss[i]));
        }
        strings = ss;

        // The same entry used as the option name in most isOn checks here also names this Debug
        // instance.
        debug = Debug.getInstance(strings[1]);
        if (debug != null && Debug.isOn(strings[45])) {
            System.out.println(ProtocolFlags.verbose
                    ? decodeString(decodeChars(""))
                    : decodeString(decodeChars("")));
        }

        // The property is read inside doPrivileged, so the read does not depend on the permissions
        // of the code that first loads this class.
        String s = (String) AccessController.doPrivileged(new PrivilegedAction() {
            private static final String propertyName;

            static {
                // Each char of the literal is XORed with a key chosen by its index mod 5 from 34,
                // 14, 86, 114, 83; for example the char at index 6 uses 14.
                char[] cs = "".toCharArray();
                int i = 0;
                if (cs.length > 0)
                do {
                    int key;
                    switch (i % 5) {
                        case 0:
                            key = 34;
                            break;
                        case 1:
                            key = 14;
                            break;
                        case 2:
                            key = 86;
                            break;
                        case 3:
                            key = 114;
                            break;
                        default:
                            key = 83;
                            break;
                    }
                    cs[i] = (char) (cs[i] ^ key);
                    i++;
                } while (i < cs.length);
                propertyName = new String(cs).intern();
            }

            @Override
            public Object run() {
                // System.getProperty rejects an empty key with IllegalArgumentException, so an
                // empty name yields null instead, which leaves legacyHandshakeAllowed true.
                return propertyName.isEmpty() ? null : System.getProperty(propertyName);
            }
        });
        // An absent property, or any value other than the fixed one compared ignoring case, leaves
        // legacy handshakes allowed.
        if (s != null) {
            legacyHandshakeAllowed = !s.equalsIgnoreCase(decodeString(decodeChars("")));
        } else {
            legacyHandshakeAllowed = true;
        }
        if (debug != null && Debug.isOn(strings[45])) {
            System.out.println(legacyHandshakeAllowed
                    ? decodeString(decodeChars(""))
                    : decodeString(decodeChars("")));
        }
    }

    // First step of string decoding: single-character strings get their char masked.
    private static char[] decodeChars(String s) {
        // Only a one-char string changes in this step; empty and longer arrays come back
        // untouched. The loop body runs exactly once, since the length is already known to be
        // non-zero.
        char[] cs = s.toCharArray();
        if (cs.length == 0) {
            return cs;
        }
        int length;
        do {
            length = cs.length;
            if (length >= 2) {
                return cs;
            }
        } while (length == 0);
        // Worked example: a one-char input c becomes c ^ 0x4c here, and c ^ 0x4c ^ 23 after
        // decodeString, whose key at index 0 is 23.
        cs[0] ^= 0x4c;
        return cs;
    }

    // Second step of string decoding: each char is XORed with a rotating key.
    private static String decodeString(char[] cs) {
        // Empty input returns an empty string.
        if (cs.length == 0) {
            return "";
        }
        // The char at index i is XORed with a key picked by i mod 5 from 23, 116, 118, 42, 76; for
        // example index 7 uses 118. The result is interned, so equal decoded texts share one
        // instance.
        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 23;
                    break;
                case 1:
                    key = 116;
                    break;
                case 2:
                    key = 118;
                    break;
                case 3:
                    key = 42;
                    break;
                default:
                    key = 76;
                    break;
            }
            cs[i] = (char) (cs[i] ^ key);
            i++;
        } while (i < cs.length);
        return new String(cs).intern();
    }

}
