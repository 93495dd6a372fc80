/*
 * Holds the handshake state and steps that the client and server subclasses share. activate must
 * run before kickstart or processRecord, because it creates the input and output streams; both
 * streams feed the same HandshakeHash. processRecord cuts incoming records into whole messages for
 * the subclass's handleMessage. Once the subclass has set the version, suite and randoms,
 * setPreMasterSecret or calculateKeys derives the key block, and the read and write ciphers and
 * epochs are built from it. sendChangeCipherAndFinish then moves the write side to the new keys.
 * In delegated-task mode, work waits in tasks and is polled through the task methods.
 */
package com.ibm.jsse2;

import com.ibm.security.util.AlgorithmConstraints;

import java.io.IOException;
import java.io.PrintStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;

/**
 * The part of a handshake that client and server share: the handshake
 * streams and hash, the negotiated version and suite, the keys derived from
 * the master secret, the ChangeCipherSpec and Finished exchange, and what the
 * engine asks of a handshake in progress.
 */
abstract class Handshaker {

    // handshake messages are printed here when debugging is on
    static final PrintStream debugStream =
            (Debug.getInstance("handshake") != null) ? System.out : null;

    // the peer's certificate may not change when a connection renegotiates
    static boolean verifyCertChanges = true;

    final SSLEngineImpl engine;
    final ContextParameters sslContext;
    /**
     * The engine's connection state, taken once at construction; alerts, verify data and the
     * endpoint identification algorithm go to it.
     */
    final ConnectionState connection;
    final boolean isClient;
    // the client side's certificate is checked against the one of the last handshake
    final boolean requireClientCert;

    /**
     * Shared by input and output once activate runs, so the messages of both directions are hashed
     * in the order they pass.
     */
    HandshakeHash handshakeHash = new HandshakeHash();
    HandshakeInStream input;
    HandshakeOutStream output;

    // the last handshake message type handled or sent; 20 once done
    int state = -1;

    ProtocolList range;
    CipherSuiteList endpointSuites;
    ProtocolVersion protocolVersion;
    CipherSuite cipherSuite;
    CipherSuite.KeyExchange keyExchangeType;
    HandshakeRandom clientRandom;
    HandshakeRandom serverRandom;
    SSLSessionImpl session;
    AlgorithmConstraints supportedAlgorithms;
    boolean newSessionAllowed = true;
    boolean resumed;
    boolean invalidated;

    // policy when the peer does not support secure renegotiation (RFC 5746):
    // bit 0 the client, bit 1 the server refuses an initial handshake with such a peer
    int secureRenegotiationMode;
    // 0 refuse insecure renegotiation, 1 allow it, 2 allow it on a server only,
    // 3 a server refuses any renegotiation
    int legacyRenegotiationMode;

    // delegated-task mode: handshake steps run as the engine's delegated tasks
    boolean delegatedMode;
    /**
     * Keyed by name. As the task methods below read it, a task's status is 0 while it waits, 1
     * once it has run and 2 if it failed.
     */
    Map<String, DelegatedTask> tasks = new HashMap<String, DelegatedTask>();
    /**
     * Uses the numbering of getPhaseName, where -1 is start.
     */
    int phase = -1;

    private boolean activated;
    private boolean started;
    private boolean keysCalculated;
    /**
     * Null until setPeerSignatureAlgorithms is called.
     */
    private Collection peerSignatureAlgorithms;
    /**
     * Filled by calculateKeys; the cipher and epoch factories pick the client or server copy
     * according to isClient.
     */
    private byte[] clientMacKey;
    private byte[] serverMacKey;
    private byte[] clientWriteKey;
    private byte[] serverWriteKey;
    private byte[] clientWriteIv;
    private byte[] serverWriteIv;

    Handshaker(SSLEngineImpl engine, ContextParameters context, ProtocolList protocols,
            boolean requireClientCert, boolean isClient) {
        this.engine = engine;
        this.sslContext = context;
        this.connection = engine.connectionState;
        this.range = protocols;
        this.requireClientCert = requireClientCert;
        this.isClient = isClient;
        // The cast requires the engine to return SSLParametersImpl; its identification algorithm
        // and constraints are in place before any setter runs.
        SSLParametersImpl params = (SSLParametersImpl) engine.getSSLParameters();
        setEndpointIdentificationAlgorithm(params.getEndpointIdAlgorithm());
        setAlgorithmConstraints(params.getConstraints());
    }

    // the messages each side handles and sends
    abstract void handleMessage(byte type, int length) throws IOException;

    abstract HandshakeMessage getKickstartMessage() throws SSLException;

    // a warning alert from the peer during the handshake
    abstract void handshakeAlert(byte description) throws SSLProtocolException;

    // delegated-task mode: the next steps once tasks have run
    abstract ProtoSSLEngineResult.Status processTasks() throws IOException;

    abstract ProtoSSLEngineResult.Status getHandshakeStatus() throws IOException;

    /*
     * Settings the engine hands over before the handshake starts.
     */
    void setEnabledCipherSuites(CipherSuiteList suites) {
        endpointSuites = suites;
    }

    void setEnabledProtocols(ProtocolList protocols) {
        range = protocols;
    }

    void setEnableSessionCreation(boolean allowed) {
        newSessionAllowed = allowed;
    }

    void setEndpointIdentificationAlgorithm(String algorithm) {
        // Stored on the connection, not in this handshaker.
        connection.setIdentificationAlgorithm(algorithm);
    }

    void setAlgorithmConstraints(AlgorithmConstraints constraints) {
        // getLocalSignatureAlgorithms filters the supported signature algorithms through these
        // constraints.
        supportedAlgorithms = constraints;
    }

    /*
     * Prepares the handshake; version is the connection's current one when
     * it renegotiates, else null.
     */
    void activate(ProtocolVersion version) throws IOException {
        // A range with no usable version fails here, before any stream is created or the engine is
        // marked started.
        if (range.maxVersion == ProtocolVersion.NONE) {
            throw new SSLHandshakeException("No appropriate protocol (protocol is disabled or cipher suites are inappropriate)");
        }
        activated = true;
        input = new HandshakeInStream(handshakeHash);
        output = new HandshakeOutStream(engine, handshakeHash);
        // protocolVersion starts at the highest enabled version until setVersion records the
        // negotiated one.
        protocolVersion = range.maxVersion;
        // During renegotiation, records keep the connection's current version; on a first
        // handshake they carry TLS 1.0 until setVersion.
        output.setVersion((version != null) ? version : ProtocolVersion.TLS10);
        engine.setStarted(true);
    }

    boolean activated() {
        return activated;
    }

    /*
     * Whether a handshake message was sent or received.
     */
    boolean started() {
        return started;
    }

    boolean isDone() {
        return state == 20;
    }

    SSLSessionImpl getSession() {
        return session;
    }

    boolean sessionKeysCalculated() {
        return keysCalculated;
    }

    /*
     * Sends the first message: a ClientHello, or a server's HelloRequest.
     */
    void kickstart() throws IOException {
        // Only a handshaker that has neither sent nor handled a message sends the first message;
        // later calls do nothing.
        if (state >= 0) {
            return;
        }
        started = true;
        HandshakeMessage message = getKickstartMessage();
        if (debugStream != null && Debug.isOn("handshake")) {
            message.print(System.out);
        }
        message.send(output);
        output.flush();
        // 1 and 0 are the ClientHello and HelloRequest types, as getPhaseName names them.
        state = isClient ? 1 : 0;
    }

    /*
     * Handles the complete messages of a handshake record; a message may
     * span records.
     */
    void processRecord(InputRecord record, boolean expectingFinished) throws IOException {
        // A failed delegated task is reported before any more input is taken.
        checkThrown();
        input.incomingRecord(record);
        // Each pass needs the 4-byte header, one type byte and a 24-bit length; once the handshake
        // is invalidated the loop stops.
        while (input.available() >= 4 && !invalidated) {
            input.mark(4);
            byte type = (byte) input.getInt8();
            int length = input.getInt24();
            // An incomplete body rewinds to the mark, so the header is read again when a later
            // record brings the rest. For example, a length of 200 with 150 bytes available
            // returns here.
            if (input.available() < length) {
                input.rewind();
                return;
            }
            // When expectingFinished is set, the first message of the call must be Finished (type
            // 20). The flag is cleared after one message, so any later message must not be
            // Finished.
            if ((type == 20) != expectingFinished) {
                connection.fatal((byte) 10, "Finished must follow ChangeCipherSpec, got message " + type);
            }
            // after counts the bytes that follow this message; for example, 96 available with a
            // length of 60 gives 36, and the skip below then passes any body bytes that
            // handleMessage left unread.
            int after = input.available() - length;
            started = true;
            // HelloRequest (type 0) goes through input.ignore() before and after it is handled,
            // instead of the reset used for other messages.
            if (type == 0) {
                input.ignore();
            }
            try {
                handleMessage(type, length);
            } catch (SSLHandshakeException e) {
                connection.fatal((byte) 40, e);
            } catch (SSLProtocolException e) {
                connection.fatal((byte) 10, e);
            }
            input.skip(input.available() - after);
            if (type == 0) {
                input.ignore();
            } else {
                input.reset();
            }
            expectingFinished = false;
            // While the handshake is running, the engine is given the session being negotiated.
            if (session != null && !isDone()) {
                engine.setHandshakeSession(session);
            }
        }
    }

    void setVersion(ProtocolVersion version) {
        protocolVersion = version;
        // The hash, the outgoing records and the engine change version together.
        handshakeHash.setVersion(version);
        output.setVersion(version);
        engine.setProtocolVersion(version);
    }

    void setCipherSuite(CipherSuite suite) {
        cipherSuite = suite;
        keyExchangeType = suite.keyExchange;
        // From TLS 1.2 on, the suite chooses the PRF hash, so setVersion must run first for
        // protocolVersion to be the negotiated version.
        if (protocolVersion.number >= ProtocolVersion.TLS12.number) {
            handshakeHash.setPrfHashAlgorithm(suite.prf.getHashAlgorithm());
        }
    }

    boolean isNegotiable(ProtocolVersion version) {
        return range.contains(version);
    }

    /*
     * A suite this side has enabled and can run.
     */
    boolean isNegotiable(CipherSuite suite) {
        // Checks only that the suite is enabled and can run here; unlike isSuiteAvailable, it
        // ignores the version.
        return endpointSuites.contains(suite) && suite.isAvailable();
    }

    /*
     * A suite this side can run with this version.
     */
    boolean isSuiteAvailable(CipherSuite suite, ProtocolVersion version) {
        return isNegotiable(suite) && version.number >= suite.minVersion.number;
    }

    /*
     * The enabled suites that the enabled versions can run, and the
     * renegotiation SCSV when it is enabled.
     */
    CipherSuiteList getActiveCipherSuites() throws SSLException {
        List<CipherSuite> active = new ArrayList<CipherSuite>();
        for (CipherSuite suite : endpointSuites.getSuites()) {
            // Suites keep their enabled order. The renegotiation SCSV is always kept, and other
            // suites only if they can run and the highest enabled version reaches their minimum.
            if (suite == CipherSuite.EMPTY_RENEGOTIATION_INFO
                    || (suite.isAvailable() && range.maxVersion.number >= suite.minVersion.number)) {
                active.add(suite);
            }
        }
        return new CipherSuiteList(active);
    }

    Collection getLocalSignatureAlgorithms() {
        return SignatureAlgorithms.getSupported(supportedAlgorithms);
    }

    Collection getPeerSignatureAlgorithms() {
        return peerSignatureAlgorithms;
    }

    void setPeerSignatureAlgorithms(Collection algorithms) {
        peerSignatureAlgorithms = algorithms;
    }

    /*
     * Checks the renegotiation_info of a hello in a secure renegotiation:
     * the client's verify data in a ClientHello, both in a ServerHello
     * (RFC 5746 3.5, 3.7).
     */
    void verifyRenegotiation(HandshakeMessage hello) throws IOException {
        Extensions extensions;
        byte[] expected;
        // A ClientHello must carry the peer's verify data. A ServerHello must carry this side's
        // verify data followed by the peer's. Any message that is not a ClientHelloMessage is cast
        // to ServerHelloMessage.
        if (hello instanceof HandshakeMessage.ClientHelloMessage) {
            extensions = ((HandshakeMessage.ClientHelloMessage) hello).extensions;
            expected = connection.getPeerVerifyData();
        } else {
            extensions = ((HandshakeMessage.ServerHelloMessage) hello).extensions;
            expected = concat(connection.getVerifyData(), connection.getPeerVerifyData());
        }
        RenegotiationExtension info = (RenegotiationExtension) extensions.get(ExtensionType.RENEGOTIATION_INFO);
        // A missing extension fails in the same way as a mismatch; MessageDigest.isEqual compares
        // the whole arrays.
        if (info == null || !MessageDigest.isEqual(info.getRenegotiatedConnection(), expected)) {
            connection.fatal((byte) 40, "Incorrect verify data in renegotiation_info");
        }
    }

    void fatal(String message, GeneralSecurityException cause) throws IOException {
        connection.fatal((byte) 40, message, cause);
    }

    /*
     * Derives the master secret from the premaster secret, then the keys.
     * helloVersion is the version of the ClientHello.
     */
    void setPreMasterSecret(SecretKey preMaster, ProtocolVersion helloVersion) {
        // The master secret's seed is client random then server random; the key block below uses
        // the reverse order.
        byte[] seed = concat(clientRandom.bytes, serverRandom.bytes);
        // The master secret is always 48 bytes; the session keeps it and the keys are derived from
        // it at once.
        byte[] master = Prf.compute(protocolVersion, cipherSuite.prf, preMaster.getEncoded(),
                "master secret", seed, 48);
        SecretKey masterSecret = new SecretKeySpec(master, "TlsMasterSecret");
        session.setMasterSecret(masterSecret);
        calculateKeys(masterSecret);
    }

    /*
     * Derives the connection's MAC keys, write keys and IVs from the master
     * secret (RFC 5246 6.3).
     */
    void calculateKeys(SecretKey masterSecret) {
        // With sizes 20, 16 and 16 the block is 104 bytes: client MAC at 0, server MAC at 20,
        // client key at 40, server key at 56, client IV at 72 and server IV at 88.
        int macSize = cipherSuite.macAlg.size;
        int keySize = cipherSuite.cipher.keySize;
        int ivSize = cipherSuite.cipher.ivSize;
        byte[] block = Prf.compute(protocolVersion, cipherSuite.prf, masterSecret.getEncoded(),
                "key expansion", concat(serverRandom.bytes, clientRandom.bytes),
                2 * (macSize + keySize + ivSize));
        // at advances by each slice's length before the slice is taken; the last IV starts at at
        // plus ivSize, because at stops at the client IV.
        int at = 0;
        clientMacKey = slice(block, at, macSize);
        serverMacKey = slice(block, at += macSize, macSize);
        clientWriteKey = slice(block, at += macSize, keySize);
        serverWriteKey = slice(block, at += keySize, keySize);
        clientWriteIv = slice(block, at += keySize, ivSize);
        serverWriteIv = slice(block, at + ivSize, ivSize);
        keysCalculated = true;
        engine.setMasterSecret(masterSecret.getEncoded());
        // A client reads what the server writes, so its input key is the server's write key, and
        // the reverse holds on a server.
        engine.setInputKey(isClient ? serverWriteKey : clientWriteKey);
        engine.setOutputKey(isClient ? clientWriteKey : serverWriteKey);
    }

    private static byte[] slice(byte[] b, int offset, int length) {
        byte[] out = new byte[length];
        System.arraycopy(b, offset, out, 0, length);
        return out;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = new byte[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    BulkCipher newReadCipher() throws GeneralSecurityException {
        return newCipher(isClient ? serverWriteKey : clientWriteKey,
                isClient ? serverWriteIv : clientWriteIv, false);
    }

    BulkCipher newWriteCipher() throws GeneralSecurityException {
        return newCipher(isClient ? clientWriteKey : serverWriteKey,
                isClient ? clientWriteIv : serverWriteIv, true);
    }

    private BulkCipher newCipher(byte[] key, byte[] iv, boolean encrypt)
            throws GeneralSecurityException {
        CipherSuite.BulkCipherInfo info = cipherSuite.cipher;
        // A zero-length key or IV, as in a suite whose sizes are 0, is passed to the suite's
        // cipher factory as null.
        return info.newCipher(protocolVersion,
                (key.length == 0) ? null : new SecretKeySpec(key, info.algorithm),
                (iv.length == 0) ? null : new IvParameterSpec(iv),
                sslContext.getSecureRandom(), encrypt);
    }

    Epoch newReadEpoch() throws GeneralSecurityException {
        return newEpoch(isClient ? serverMacKey : clientMacKey);
    }

    Epoch newWriteEpoch() throws GeneralSecurityException {
        return newEpoch(isClient ? clientMacKey : serverMacKey);
    }

    private Epoch newEpoch(byte[] macKey) throws GeneralSecurityException {
        CipherSuite.MacAlg mac = cipherSuite.macAlg;
        // A zero-length MAC key is likewise passed as null.
        return new Epoch(mac, (macKey.length == 0) ? null : new SecretKeySpec(macKey, mac.name),
                protocolVersion);
    }

    /*
     * Sends ChangeCipherSpec, switches to the new write keys and sends the
     * Finished message; done says that this Finished ends the handshake.
     */
    void sendChangeCipherAndFinish(HandshakeMessage.FinishedMessage finished, boolean done)
            throws IOException {
        // Pending handshake messages are flushed first, so they go out under the old write state
        // and ahead of the ChangeCipherSpec.
        output.flush();
        OutputRecord changeCipherSpec = new OutputRecord((byte) 20, engine);
        changeCipherSpec.setVersion(protocolVersion);
        // The ChangeCipherSpec body is the single byte 1.
        changeCipherSpec.write(1);
        engine.writeRecord(changeCipherSpec);
        // Switching only after the ChangeCipherSpec record is written makes Finished the first
        // message protected by the new keys.
        engine.updateWriteCipher();
        if (debugStream != null && Debug.isOn("handshake")) {
            finished.print(System.out);
        }
        // Sent through output, so Finished is hashed like every other handshake message.
        finished.send(output);
        output.flush();
        if (done) {
            connection.setFinishing();
        }
    }

    /*
     * Throws what a delegated task failed with.
     */
    void checkThrown() throws SSLException {
        for (DelegatedTask task : tasks.values()) {
            // Status 2 marks a failed task, and its failure becomes the cause of the thrown
            // exception.
            if (task.getStatus() == 2) {
                throw (SSLException) new SSLException("Delegated task failed").initCause(task.failure);
            }
        }
    }

    /*
     * Whether a delegated task waits to be run.
     */
    boolean taskOutstanding() {
        for (DelegatedTask task : tasks.values()) {
            if (task.getStatus() == 0) {
                return true;
            }
        }
        return false;
    }

    /*
     * The next delegated task to run, or null.
     */
    Runnable getDelegatedTask() {
        for (DelegatedTask task : tasks.values()) {
            // HashMap order is not fixed, so which waiting task comes first is not fixed either;
            // waiting tasks that are not Runnable are never returned.
            if (task.getStatus() == 0 && task instanceof Runnable) {
                return (Runnable) task;
            }
        }
        return null;
    }

    /*
     * Whether the task under this key has run (or there is none): its
     * result may be used.
     */
    boolean isTaskDone(String key) {
        DelegatedTask task = tasks.get(key);
        // A key with no task counts as done.
        return task == null || task.getStatus() != 0;
    }

    /*
     * A message has begun to arrive but is not complete.
     */
    boolean needsUnwrap() {
        // Any unread input counts, including a header whose body is still waiting for more
        // records.
        return input != null && input.available() > 0;
    }

    boolean isClosed() {
        return engine.isInboundDone();
    }

    String getPhaseName(int phase) {
        // Most numbers are handshake message types; 3 and 19 are extra phases, and any other
        // number prints as its value.
        switch (phase) {
            case -1: return "start";
            case 0: return "hello_request";
            case 1: return "client_hello";
            case 2: return "server_hello";
            case 3: return "server_change_cipher_spec";
            case 11: return "certificate";
            case 12: return "server_key_exchange";
            case 13: return "certificate_request";
            case 14: return "server_hello_done";
            case 15: return "certificate_verify";
            case 16: return "client_key_exchange";
            case 19: return "finished_sent";
            case 20: return "finished";
            default: return "phase " + phase;
        }
    }

    /*
     * Delegated-task mode: derives the keys of a resumed session.
     */
    class MasterSecretTask extends DelegatedTask implements Runnable {

        private final SecretKey masterSecret;

        MasterSecretTask(SecretKey masterSecret) {
            this.masterSecret = masterSecret;
        }

        @Override
        public void run() {
            // Runs the outer handshaker's calculateKeys, so it uses that handshaker's suite,
            // version and randoms.
            calculateKeys(masterSecret);
            // Status becomes 1 only after the keys exist, so until then isTaskDone and
            // taskOutstanding treat the task as waiting.
            status = 1;
        }
    }
}
