/*
 * Runs the server side of an SSL/TLS handshake. handleMessage takes each incoming message in turn:
 * a ClientHello produces the server's whole first flight, a ClientKeyExchange yields the premaster
 * secret, and CertificateVerify and Finished are checked. setupSession and tryCipherSuite walk the
 * client's cipher suites and fill the key, certificate and key-agreement fields that are later
 * read when messages are built. In delegated mode the costly steps become DelegatedTask objects in
 * the inherited tasks map, and the handshake is driven forward by processTasks and
 * getHandshakeStatus according to the phase field. Checks that must wait for key agreement are
 * parked in pendingTasks. The state field records the highest message type seen, so messages that
 * arrive out of order are rejected.
 */
package com.ibm.jsse2;

import com.ibm.security.util.KeyUtil;

import java.io.IOException;
import java.security.AccessController;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.crypto.SecretKey;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509TrustManager;

import sun.security.action.GetPropertyAction;

/**
 * Server-side Handshaker. Fields that this class uses but does not declare, such as input, output,
 * connection, session, tasks, phase, state, cipherSuite and keyExchangeType, are inherited, and
 * this class reads and updates them across calls.
 */
final class ServerHandshaker extends Handshaker {

    /**
     * Shared text table built once in the static initializer. Entries are looked up by index and
     * serve as debug category names, alert and exception messages, keys in the task maps, and the
     * key type names given to the key and trust managers.
     */
    private static final String[] stringTable;

    /**
     * The DHE key-size policy. The static initializer sets it once from a system property, and
     * generateDhKey reads it. When set, this flag sizes the DH group from the certificate key.
     */
    private static boolean dhMatchCertKeySize;
    /**
     * When set, non-exportable DHE suites use a 1024-bit group no matter what key the certificate
     * holds.
     */
    private static boolean dhDefault1024;
    /**
     * Explicit DH group size taken from the property, either 1024 or 2048; -1 means no explicit
     * size.
     */
    private static int dhKeySize;

    /**
     * Set on the second pass of tryCipherSuite once an ephemeral RSA key pair has been taken from
     * the cache. It makes the RSA branches send a ServerKeyExchange carrying the ephemeral public
     * key.
     */
    private boolean ephemeralRsaUsed = false;
    /**
     * 0 means no client authentication. 1 means a certificate is requested: an empty chain and
     * alert 41 are tolerated. 2 means a certificate is required: anonymous suites are skipped, and
     * a session resumes only if it holds a peer certificate.
     */
    private byte clientAuthMode;
    /**
     * Set to true after a client certificate has been processed and cleared once CertificateVerify
     * has been handled. A Finished message that arrives while it is true ends the handshake with
     * handshake_failure.
     */
    private boolean certVerifyPending = false;
    /**
     * Server certificate chain picked by chooseServerCert. It stays null for anonymous suites,
     * which handleClientHello enforces before it sends any Certificate message.
     */
    private X509Certificate[] localCertChain;
    /**
     * Public half of the ephemeral RSA key pair, used only in the RSA key exchange message.
     */
    private PublicKey ephemeralPublicKey;
    /**
     * Private half of the ephemeral RSA pair. It replaces localPrivateKey once the signed RSA key
     * exchange message has been built, so that the client's premaster is decrypted with it.
     */
    private PrivateKey ephemeralPrivateKey;
    /**
     * Private key that matches localCertChain. It signs ServerKeyExchange parameters and decrypts
     * RSA premasters, and it is null for anonymous suites.
     */
    private PrivateKey localPrivateKey;
    /**
     * DH key pair made by generateDhKey. Its public part goes into the ServerKeyExchange, and the
     * same object later computes the shared secret from the client's public value.
     */
    private DhAgreement dhKeys;

    /* Used during ECDH key exchange */
    private EcAgreement ecdhKeys;
    /**
     * The client's elliptic curves extension, or null if the ClientHello had none. It limits both
     * the ECDHE curve choice and which EC certificates chooseServerCert accepts.
     */
    private EcUtil curveSupport;
    protected int preferredCurve = -1;
    /**
     * Signature algorithm for the ServerKeyExchange, chosen only when the version is TLS 1.2 or
     * above. It stays null for older versions.
     */
    SignatureAlgorithms chosenSignatureAlgorithm;
    /**
     * Version the client offered in its ClientHello. It can be higher than the negotiated version
     * and is passed along with the premaster secret.
     */
    private ProtocolVersion helloVersion;

    // verification work deferred until the engine asks for the handshake status
    private HashMap<String, Object> pendingTasks = new HashMap<>();

    final boolean strictRenegotiation = true;
    final boolean fallbackEnabled = false;

    /**
     * True when this handshake runs over an already established connection. It switches on the
     * renegotiation checks in handleClientHello and the certificate-hash comparison in
     * processClientCertificate.
     */
    private boolean renegotiating;

    SignatureAlgorithms signatureAlgorithm;

    static {
        // masked string table, unmasked once at class load
        String[] strings = new String[93];
        // Each of the 93 entries is unmasked with the same five-value mask.
        for (int index = 0; index < strings.length; index++) {
            strings[index] = unmask(toMaskedChars(""), 68, 36, 32, 110, 3);
        }
        stringTable = strings;

        // Reads the system property named by entry 92 inside doPrivileged, so the read works under
        // a security manager. If that name is empty the lookup is skipped and s stays null.
        String s = stringTable[92].isEmpty() ? null : AccessController.doPrivileged(new GetPropertyAction(stringTable[92]));
        // A non-empty value picks one of three policies: one of two fixed keywords, compared
        // below, or a numeric size.
        if (s != null && s.length() != 0) {
            // First keyword: size the DH group from the server certificate's key.
            if (unmask(toMaskedChars(""), 68, 36, 32, 110, 3).equals(s)) {
                dhDefault1024 = false;
                dhMatchCertKeySize = true;
                dhKeySize = -1;
            } else if (unmask(toMaskedChars(""), 68, 36, 32, 110, 3).equals(s)) {
                dhDefault1024 = true;
                dhMatchCertKeySize = false;
                dhKeySize = -1;
            } else {
                // Any other value must parse to exactly 1024 or 2048. For example, 2048 sets
                // dhKeySize to 2048, while 3072 or a non-number throws IllegalArgumentException.
                // Thrown from a static initializer, that exception leaves the class unusable.
                dhDefault1024 = false;
                dhMatchCertKeySize = false;
                try {
                    dhKeySize = Integer.parseInt(s);
                    if (dhKeySize != 1024 && dhKeySize != 2048) {
                        throw new IllegalArgumentException(stringTable[90]);
                    }
                } catch (NumberFormatException nfe) {
                    throw new IllegalArgumentException(stringTable[91]);
                }
            }
        } else {
            // Property unset or empty: no override, so generateDhKey falls back to 512 bits for
            // exportable suites and 1024 otherwise.
            dhDefault1024 = false;
            dhMatchCertKeySize = false;
            dhKeySize = -1;
        }
    }

    /**
     * Passes whether any client authentication is configured to the superclass; the protocol
     * version and initial flag arguments are not read here.
     */
    ServerHandshaker(SSLEngineImpl engine, ContextParameters context, ProtocolList protocols,
            byte clientAuthMode, ProtocolVersion version, boolean initial, boolean renegotiating)
    {
        super(engine, context, protocols, clientAuthMode != 0, false);
        this.clientAuthMode = clientAuthMode;
        this.renegotiating = renegotiating;
    }

    /**
     * Takes effect for later messages: client certificate handling, alert tolerance and, if set
     * before the ClientHello, suite selection.
     */
    void setClientAuthMode(byte clientAuthMode) {
        this.clientAuthMode = clientAuthMode;
    }

    /**
     * Entry point for each incoming handshake message. Messages must come in rising type order.
     * CertificateVerify (15) is exempt because it follows ClientKeyExchange (16). For example,
     * with state 11 a second ClientHello (1) is rejected with SSLProtocolException.
     */
    @Override
    void handleMessage(byte handshakeType, int bytesRemaining)
        throws IOException
    {
        if ( (state >= handshakeType) &&
             (state != 16) &&
             (handshakeType != 15) )
            throw new SSLProtocolException(stringTable[6]
                + this.state
                + stringTable[12]
                + handshakeType);

        switch ( handshakeType )
        {
        // ClientHello: a parse failure is reported to the peer as alert 50, decode_error.
        case 1:
        {
            HandshakeMessage.ClientHelloMessage clientHello = null;
            try {
                clientHello = new HandshakeMessage.ClientHelloMessage(input, bytesRemaining);
            } catch (SSLProtocolException spe) {
                connection.fatal((byte) 50, spe.getMessage());
            }
            handleClientHello(clientHello);
            break;
        }
        // A client Certificate is unexpected unless client authentication is configured, hence
        // alert 10, unexpected_message.
        case 11:
            if (clientAuthMode == 0)
                connection.fatal((byte) 10, stringTable[9]);
            processClientCertificate(new HandshakeMessage.CertificateMessage(input));
            break;

        // CertificateVerify is parsed against the locally supported signature algorithms, then
        // checked, or deferred, by verifyCertificateVerify.
        case 15:
        {
            Collection clientSigAlgs =
                   SignatureAlgorithms.getSupported(supportedAlgorithms);
            verifyCertificateVerify(
                   new HandshakeMessage.CertificateVerifyMessage(input, clientSigAlgs, protocolVersion));
            break;
        }
        // ClientKeyExchange: how the premaster secret is obtained depends on the key exchange
        // fixed during suite selection.
        case 16:
        {
            SecretKey preMasterSecret;
            switch ( keyExchangeType )
            {
            // The RSA message decrypts with localPrivateKey, which is the ephemeral key when
            // ephemeral RSA was used. It receives both the negotiated and the ClientHello version.
            case K_RSA:
            case K_RSA_EXPORT:
                preMasterSecret = getRsaPremasterSecret(new RsaClientKeyExchange(protocolVersion,
                                                          helloVersion,
                                                          CryptoUtil.getSecureRandom(),
                                                          input,
                                                          bytesRemaining,
                                                          localPrivateKey));
                break;

            // DH agreement uses the dhKeys pair made when the ServerKeyExchange was built. In
            // delegated mode a DhKeyTask is also queued under entry 7, and verifyCertificateVerify
            // checks that key to decide whether it must wait.
            case K_DHE_RSA:
            case K_DHE_DSS:
            case K_DH_ANON:
                preMasterSecret = computeDhSharedSecret(new DhClientKeyExchange(input));
                if (delegatedMode)
                {
                    DhKeyTask dhKeyTask = new DhKeyTask(preMasterSecret, helloVersion);
                    tasks.put(stringTable[7], dhKeyTask);
                    if (Debug.isOn(stringTable[13]))
                        Debug.println(Debug.logger, stringTable[4]);
                }
                break;

            // ECDH agreement uses ecdhKeys, which comes from the certificate for fixed ECDH or
            // from selectEcdhCurve for ECDHE. In delegated mode an EcdhKeyTask is queued under
            // entry 10.
            case K_ECDH_RSA:
            case K_ECDH_ECDSA:
            case K_ECDHE_RSA:
            case K_ECDHE_ECDSA:
            case K_ECDH_ANON:
                preMasterSecret = computeEcdhSharedSecret(new EcdhClientKeyExchange(input));
                if (delegatedMode)
                {
                    EcdhKeyTask ecdhKeyTask = new EcdhKeyTask(preMasterSecret, helloVersion);
                    tasks.put(stringTable[10], ecdhKeyTask);
                    if (Debug.isOn(stringTable[13]))
                        Debug.println(Debug.logger, stringTable[8]);
                }
                break;

            // Key exchanges with no branch here, such as the Kerberos types, cannot complete a
            // ClientKeyExchange.
            default:
                throw new SSLProtocolException(stringTable[5] + keyExchangeType);
            }
            // The premaster is tied to the ClientHello version rather than the negotiated one.
            setPreMasterSecret(preMasterSecret, helloVersion);
            break;
        }
        // Finished is checked with the handshake hash and the session's master secret in
        // verifyFinished.
        case 20:
            verifyFinished(new HandshakeMessage.FinishedMessage(protocolVersion, input, cipherSuite));
            break;

        default:
            throw new SSLProtocolException(stringTable[11] + handshakeType);
        }

        // state only moves forward. CertificateVerify stores 15+2=17, which keeps state above 16:
        // a repeated ClientKeyExchange (16) is then refused, while Finished (20) still passes the
        // check at the top.
        if (state < handshakeType)
        {
            if (handshakeType == 15)
                state = handshakeType + 2;
            else
                state = handshakeType;
        }
    }

    /*
     * Returns a HelloRequest message to kickstart renegotiations
     */
    @Override
    HandshakeMessage getKickstartMessage() {
        // A bare HelloRequest has no body and asks the client to start a new ClientHello.
        return new HandshakeMessage.HelloRequest();
    }

    /*
     * ClientHello to ServerHello processing.
     */
    private void handleClientHello(HandshakeMessage.ClientHelloMessage clientHello)
            throws IOException {

        // Debug dump of the received ClientHello, printed only when a debug stream exists and the
        // category in entry 2 is on.
        if (debugStream != null && Debug.isOn(stringTable[2]))
            clientHello.print(System.out);

        // Resets the handshake input once the ClientHello has been consumed, before the reply
        // flight is built.
        input.reset();

        HandshakeMessage.ServerHelloMessage serverHello =
            new HandshakeMessage.ServerHelloMessage();

        helloVersion = clientHello.protocolVersion;

        // Clients below the configured minimum version are refused outright.
        if (helloVersion.number < range.minVersion.number) {
            throw new SSLHandshakeException
                (stringTable[42]
                    + helloVersion + stringTable[31]);
        }

        // The negotiated version is the lower of the client's version and the configured maximum.
        // A client at TLS 1.2 with a maximum of TLS 1.1 gets TLS 1.1, and a client at TLS 1.0
        // within range gets TLS 1.0.
        ProtocolVersion supportedVersion;
        if (helloVersion.number <= range.maxVersion.number) {
            supportedVersion = helloVersion;
        } else {
            supportedVersion = range.maxVersion;
        }

        setVersion(supportedVersion);

        // The ServerHello carries protocolVersion as updated by setVersion.
        serverHello.protocolVersion = protocolVersion;

        // Both randoms are kept for the signed key exchange parameters and for deriving keys.
        clientRandom = clientHello.random;
        serverRandom = new HandshakeRandom(sslContext.getSecureRandom());
        serverHello.random = serverRandom;

        boolean supportsRI;
        // Initial handshake: the client supports secure renegotiation if it sent the signalling
        // suite or an empty renegotiation_info. The result is stored on the connection for later
        // renegotiations.
        if (!renegotiating)
        {
            supportsRI = checkRenegotiationInfo(clientHello);

            connection.setSecureRenegotiation(supportsRI);
            if (supportsRI) {
                serverHello.extensions.add(RenegotiationExtension.EMPTY);
            } else if (secureRenegotiationMode != 0 && secureRenegotiationMode != 1) {
                if (debugStream != null && Debug.isOn(stringTable[2]))
                    System.out.println(stringTable[47]);
                connection.fatal((byte) 40, stringTable[36]);
            } else if (debugStream != null && Debug.isOn(stringTable[2])) {
                System.out.println(stringTable[21]);
            }
        } else {
            // Legacy mode 3 refuses every renegotiation. On TLS 1.0 and later a no_renegotiation
            // warning (100) goes before the fatal alert, since that alert does not exist in SSL
            // 3.0.
            if (legacyRenegotiationMode == 3) {
                if (protocolVersion.number >= ProtocolVersion.TLS10.number) {
                    connection.warning((byte) 100);
                    connection.fatal((byte) 40, stringTable[25]);
                } else {
                    connection.fatal((byte) 40, stringTable[25]);
                }
            }
            // Secure renegotiation: a renegotiating ClientHello must not carry the signalling
            // suite, and verifyRenegotiation checks its renegotiation data. The reply extension
            // carries the client's and then the server's verify data from the previous Finished
            // messages.
            supportsRI = connection.isSecureRenegotiation();
            if (supportsRI) {
                if (clientHello.cipherSuites.contains(CipherSuite.EMPTY_RENEGOTIATION_INFO)) {
                    if (debugStream != null && Debug.isOn(stringTable[2]))
                        System.out.println(stringTable[51]);

                    connection.fatal((byte) 40, stringTable[51]);
                }

                verifyRenegotiation(clientHello);

                serverHello.extensions.add(
                    new RenegotiationExtension(connection.getPeerVerifyData(),
                                               connection.getVerifyData()));
            } else if (legacyRenegotiationMode != 0) {
                // Insecure renegotiation is allowed only with a non-zero legacy mode, and any
                // renegotiation indication from the client contradicts an insecure connection, so
                // it is fatal.
                if (clientHello.cipherSuites.contains(CipherSuite.EMPTY_RENEGOTIATION_INFO) ||
                    clientHello.extensions.get(ExtensionType.RENEGOTIATION_INFO) != null) {
                    connection.fatal((byte) 40, stringTable[40]);
                }
                if (debugStream != null && Debug.isOn(stringTable[2]))
                    System.out.println(stringTable[29]);
            } else {
                // Legacy mode 0 on an insecure connection: the renegotiation is refused.
                if (debugStream != null && Debug.isOn(stringTable[2]))
                    System.out.println(stringTable[19]);
                if (protocolVersion.number >= ProtocolVersion.TLS10.number) {
                    connection.warning((byte) 100);
                    connection.fatal((byte) 40, stringTable[45]);
                } else {
                    connection.fatal((byte) 40, stringTable[45]);
                }
            }
        }

        // The session is rebuilt below, either from a resumable cached session or as a new one.
        session = null;

        // A non-empty session ID asks to resume. It is looked up in the server session cache.
        if (clientHello.sessionId.length() != 0)
        {
            /*
             * Find existing session indicated by the Session ID
             */
            SSLSessionImpl previous = ((SessionContext)
                    sslContext.engineGetServerSessionContext()).findSession(clientHello.sessionId.getId());
            // Unknown session ID during insecure renegotiation. sendHandshakeFailure aborts unless
            // legacy mode is 1.
            if (previous == null) {
                resumed = false;
                if (renegotiating && !supportsRI)
                {
                    if (debugStream != null && Debug.isOn(stringTable[2]))
                        System.out.println(stringTable[34]);
                    sendHandshakeFailure();
                }
            }

            SessionId csid = connection.getSessionId();
            // An insecure renegotiation must reuse the connection's current session ID.
            if (!clientHello.sessionId.equals(csid) && renegotiating && !supportsRI)
            {
                previous = null;
                resumed = false;
                if (debugStream != null && Debug.isOn(stringTable[2]))
                    System.out.println(stringTable[24]);
                sendHandshakeFailure();
            }

            if (previous != null) {
                // Resumption needs a rejoinable session with the same protocol version; when a
                // certificate is required it also needs a peer certificate, and its suite must
                // still be negotiable and offered again.
                resumed = previous.isRejoinable();
                if (resumed && previous.getProtocolVersion() != protocolVersion) {
                    if (renegotiating && !supportsRI && debugStream != null
                            && Debug.isOn(stringTable[2]))
                        System.out.println(stringTable[50]);
                    resumed = false;
                }

                // With client authentication required, a cached session made without a client
                // certificate cannot be resumed.
                if (resumed && clientAuthMode == 2) {
                    try {
                        // throws if the previous session has no peer certificate
                        previous.getPeerPrincipal();
                    } catch (SSLPeerUnverifiedException puve) {
                        if (renegotiating && !supportsRI && debugStream != null
                                && Debug.isOn(stringTable[2]))
                            System.out.println(stringTable[39]);
                        resumed = false;
                    }
                }

                if (resumed) {
                    CipherSuite suite = previous.getSuite();
                    if (isNegotiable(suite) &&
                        clientHello.cipherSuites.contains(suite)) {
                        // Resuming during insecure renegotiation: sendCertAlertIfNeeded aborts
                        // unless legacy mode is 1 or 2.
                        if (renegotiating && !supportsRI) {
                            if (debugStream != null && Debug.isOn(stringTable[2]))
                                System.out.println(stringTable[18]);
                            sendCertAlertIfNeeded();
                        }
                        setCipherSuite(suite);
                    } else {
                        if (renegotiating && !supportsRI && debugStream != null
                                && Debug.isOn(stringTable[2]))
                            System.out.println(stringTable[28]);
                        resumed = false;
                    }
                }

                if (resumed) {
                    session = previous;
                    if (debugStream != null && (Debug.isOn(stringTable[2]) || Debug.isOn(stringTable[44]))) {
                        System.out.println(stringTable[33] + session);
                    }
                } else if (renegotiating && !supportsRI) {
                    if (debugStream != null && Debug.isOn(stringTable[2]))
                        System.out.println(stringTable[23]);
                    sendHandshakeFailure();
                }
            }
        } else if (renegotiating && !supportsRI) {
            if (debugStream != null && Debug.isOn(stringTable[2]))
                System.out.println(stringTable[49]);
            sendHandshakeFailure();
        }

        /*
         * No session to resume: create a new one.
         */
        if (session == null) {
            // The caller can forbid new sessions; without a resumable one the handshake then
            // stops.
            if (!newSessionAllowed) {
                throw new SSLException(stringTable[38]);
            }

            // The client's curve list must be recorded before suite selection, which reads it in
            // selectEcdhCurve and chooseServerCert.
            curveSupport = (EcUtil) clientHello.extensions.get(ExtensionType.EC_ID);

            // TLS 1.2: the client's signature_algorithms are intersected with the local ones. An
            // empty list or an empty intersection aborts. With no extension, the peer algorithms
            // are left as they are.
            if (protocolVersion.number >= ProtocolVersion.TLS12.number) {
                SignatureAlgorithmsExtension signatureAlgorithmsExtension =
                    (SignatureAlgorithmsExtension) clientHello.extensions.get(
                        ExtensionType.SIGNATURE_ALGORITHMS);

                if (signatureAlgorithmsExtension != null) {
                    Collection peerAlgorithms = signatureAlgorithmsExtension.getAlgorithms();

                    if (peerAlgorithms == null || peerAlgorithms.isEmpty())
                        throw new SSLHandshakeException(stringTable[27]);

                    Collection clientSigAlgs =
                        SignatureAlgorithms.getSupported(supportedAlgorithms, peerAlgorithms);
                    if (clientSigAlgs.isEmpty())
                        throw new SSLHandshakeException(stringTable[17]);

                    setPeerSignatureAlgorithms(clientSigAlgs);
                }
            }

            // Delegated mode: suite selection and session creation run later in a
            // DeferredHandshakeTask. Phase 2 makes processTasks wait for it and then send the
            // ServerHello, so nothing is written here.
            if (delegatedMode)
            {
                DeferredHandshakeTask deferredHandshakeTask = new DeferredHandshakeTask(clientHello,
                                                      serverHello,
                                                      supportedVersion);
                tasks.put(stringTable[43], deferredHandshakeTask);
                this.phase = 2;
                if (Debug.isOn(stringTable[13]))
                    Debug.println(Debug.logger, stringTable[32]);
                return;
            }
            // setupSession picks the suite and fills the key fields, raising a fatal alert if no
            // suite fits. The new session then records the suite and signing key.
            setupSession(clientHello, supportedVersion);
            session = new SSLSessionImpl(protocolVersion, cipherSuite,
                    SignatureAlgorithms.getSupported(supportedAlgorithms),
                    sslContext.getSecureRandom(), connection.getPeerHost(), connection.getPeerPort());
            session.setCipherSuite(cipherSuite);
            session.setLocalPrivateKey(localPrivateKey);
        }

        // Runs for both new and resumed sessions: the ServerHello gets the negotiated suite,
        // session ID and compression.
        serverHello.cipherSuite = cipherSuite;
        serverHello.sessionId = session.getSessionIdentifier();
        serverHello.compressionMethod = session.getCompressionMethod();

        if (debugStream != null && Debug.isOn(stringTable[2])) {
            serverHello.print(System.out);
            System.out.println(stringTable[22] + session.getSuite());
        }

        serverHello.send(output);

        // Abbreviated handshake: the server sends ChangeCipherSpec and Finished straight after
        // ServerHello, using the stored master secret. In delegated mode key calculation becomes a
        // MasterSecretTask under entry 48, and phase 3 resumes it.
        if (resumed) {
            if (delegatedMode) {
                Handshaker.MasterSecretTask masterSecretTask =
                    new Handshaker.MasterSecretTask(session.getMasterSecret());
                tasks.put(stringTable[48], masterSecretTask);
                phase = 3;
                if (Debug.isOn(stringTable[13]))
                    Debug.println(Debug.logger, stringTable[37]);
                return;
            }
            calculateKeys(session.getMasterSecret());
            // false leaves state unchanged, so the client's Finished is still expected and
            // verifyFinished does not send a second Finished.
            sendChangeCipherAndFinish(false);
            return;
        }

        // Send the certificate in all non-anonymous cases
        if (keyExchangeType != CipherSuite.KeyExchange.K_DH_ANON
                && keyExchangeType != CipherSuite.KeyExchange.K_ECDH_ANON) {
            // A non-anonymous suite with no chain means suite selection did not set one. This is
            // treated as an internal error rather than a peer alert.
            if (localCertChain == null) {
                throw new RuntimeException(stringTable[26]);
            }
            HandshakeMessage.CertificateMessage certificateMsg =
                new HandshakeMessage.CertificateMessage(localCertChain);
            session.setLocalCertificates(localCertChain);
            if (debugStream != null && Debug.isOn(stringTable[2]))
                certificateMsg.print(System.out);
            certificateMsg.send(output);
        } else if (localCertChain != null) {
            throw new RuntimeException(stringTable[16]);
        }

        HandshakeMessage.KeyExchangeMessage keyExchangeMessage;
        // The ServerKeyExchange depends on the key exchange. Some exchanges send none: plain RSA,
        // fixed ECDH and Kerberos.
        switch (keyExchangeType) {
        case K_RSA:
        case K_RSA_FIPS:
            // Plain RSA sends a ServerKeyExchange only with an ephemeral key. The message is
            // signed with the certificate key, and only after that is localPrivateKey switched to
            // the ephemeral key used to decrypt the premaster.
            if (!ephemeralRsaUsed) {
                keyExchangeMessage = null;
                break;
            }
            try {
                keyExchangeMessage = new HandshakeMessage.RsaKeyExchangeMessage(
                    ephemeralPublicKey,
                    localPrivateKey,
                    clientRandom,
                    serverRandom,
                    sslContext.getSecureRandom());
                localPrivateKey = ephemeralPrivateKey;
            } catch (GeneralSecurityException e) {
                fatal(stringTable[41], e);
                keyExchangeMessage = null;
            }
            break;

        case K_RSA_EXPORT:
            // Export RSA sends no message when no ephemeral key was made and the certificate key
            // is at most 512 bits. For example, a 512-bit certificate key is used directly.
            if (!ephemeralRsaUsed && CryptoUtil.keySize(localCertChain[0].getPublicKey()) <= 512) {
                keyExchangeMessage = null;
                break;
            }
            try {
                keyExchangeMessage = new HandshakeMessage.RsaKeyExchangeMessage(
                    ephemeralPublicKey,
                    localPrivateKey,
                    clientRandom,
                    serverRandom,
                    sslContext.getSecureRandom());
                localPrivateKey = ephemeralPrivateKey;
            } catch (GeneralSecurityException e) {
                fatal(stringTable[41], e);
                keyExchangeMessage = null;
            }
            break;

        // DHE parameters are signed with the certificate key using chosenSignatureAlgorithm, which
        // is null below TLS 1.2.
        case K_DHE_RSA:
        case K_DHE_DSS:
            try {
                keyExchangeMessage = new HandshakeMessage.DhKeyExchangeMessage(
                    dhKeys,
                    localPrivateKey,
                    clientRandom.bytes,
                    serverRandom.bytes,
                    sslContext.getSecureRandom(),
                    chosenSignatureAlgorithm,
                    protocolVersion);
            } catch (GeneralSecurityException e) {
                fatal(stringTable[30], e);
                keyExchangeMessage = null;
            }
            break;

        // Anonymous DH sends unsigned parameters.
        case K_DH_ANON:
            keyExchangeMessage = new HandshakeMessage.DhKeyExchangeMessage(
                dhKeys,
                protocolVersion);
            break;

        // Fixed ECDH: the server's ECDH public key is the certificate key, so there is nothing to
        // send.
        case K_ECDH_RSA:
        case K_ECDH_ECDSA:
            keyExchangeMessage = null;
            break;

        // ECDHE parameters are signed like DHE ones. For anonymous ECDH, localPrivateKey is null
        // because no certificate was chosen.
        case K_ECDHE_RSA:
        case K_ECDHE_ECDSA:
        case K_ECDH_ANON:
            try {
                keyExchangeMessage = new HandshakeMessage.EcdhKeyExchangeMessage(
                    ecdhKeys,
                    localPrivateKey,
                    clientRandom.bytes,
                    serverRandom.bytes,
                    sslContext.getSecureRandom(),
                    chosenSignatureAlgorithm,
                    protocolVersion);
            } catch (GeneralSecurityException e) {
                fatal(stringTable[20], e);
                keyExchangeMessage = null;
            }
            break;

        case K_KRB5:
        case K_KRB5_EXPORT:
            keyExchangeMessage = null;
            break;

        default:
            throw new RuntimeException(stringTable[46]
                + keyExchangeType);
        }

        if (keyExchangeMessage != null)
        {
            if (debugStream != null && Debug.isOn(stringTable[2]))
                keyExchangeMessage.print(System.out);
            keyExchangeMessage.send(output);
        }

        /*
         * Ask for a certificate from the client if necessary.
         */
        if ( (clientAuthMode != 0) &&
             (keyExchangeType != CipherSuite.KeyExchange.K_DH_ANON) &&
             (keyExchangeType != CipherSuite.KeyExchange.K_ECDH_ANON) &&
             (keyExchangeType != CipherSuite.KeyExchange.K_KRB5) &&
             (keyExchangeType != CipherSuite.KeyExchange.K_KRB5_EXPORT) ) {

            Collection clientSigAlgs = null;

            // TLS 1.2 requests list the local signature algorithms, and the handshake hash is told
            // which hashes to keep so that a later CertificateVerify can be checked. An empty list
            // aborts.
            if (protocolVersion.number >= ProtocolVersion.TLS12.number) {
                clientSigAlgs = getLocalSignatureAlgorithms();

                if (clientSigAlgs.isEmpty())
                    throw new SSLHandshakeException(stringTable[35]);

                Set signAlgs = SignatureAlgorithms.toSet(clientSigAlgs);

                if (signAlgs.isEmpty())
                    throw new SSLHandshakeException(stringTable[35]);

                handshakeHash.setAcceptedHashes(signAlgs);
            }

            // The CA names in the request come from the trust manager's accepted issuers.
            X509Certificate[] acceptedIssuers =
                sslContext.getTrustManager().getAcceptedIssuers();

            HandshakeMessage.CertificateRequestMessage certificateRequestMessage =
                new HandshakeMessage.CertificateRequestMessage
                    (acceptedIssuers, keyExchangeType, clientSigAlgs,
                    protocolVersion);
            if (debugStream != null && Debug.isOn(stringTable[2]))
                certificateRequestMessage.print(System.out);
            certificateRequestMessage.send(output);
        } else if (protocolVersion.number >= ProtocolVersion.TLS12.number) {
            // TLS 1.2 without a certificate request: no signature hash needs to be kept.
            handshakeHash.setSignatureAlgorithm(null);
        }

        // Send the server hello done message
        HandshakeMessage.ServerHelloDoneMessage serverHelloDoneMessage =
            new HandshakeMessage.ServerHelloDoneMessage();

        if (debugStream != null && Debug.isOn(stringTable[2]))
            serverHelloDoneMessage.print(System.out);
        serverHelloDoneMessage.send(output);
        // Flushes the whole server flight at once, after ServerHelloDone.
        output.flush();
    }

    /**
     * Two passes over the client's suites, in client order. The first pass tries every key
     * exchange with the configured certificate keys. The second pass retries only RSA, with an
     * ephemeral RSA key, and anonymous DH. Mode 2 skips anonymous suites. The first success
     * returns. For example, with suites ECDHE_ECDSA then RSA and only an RSA key, the first pass
     * fails at ECDHE_ECDSA and succeeds at RSA.
     */
    private void setupSession(
        HandshakeMessage.ClientHelloMessage clientHello, ProtocolVersion sessVersion)
            throws IOException {
        boolean firstPass = true;
        for (int attempts = 0; attempts <= 1; attempts++)
        {
            Iterator it = clientHello.cipherSuites.iterator();
            while (it.hasNext()) {
                CipherSuite cipherSuite = (CipherSuite) it.next();

                if (isSuiteAvailable(cipherSuite, sessVersion) &&
                        (clientAuthMode != 2
                            || (cipherSuite.keyExchange != CipherSuite.KeyExchange.K_DH_ANON
                                && cipherSuite.keyExchange != CipherSuite.KeyExchange.K_ECDH_ANON)) &&
                        tryCipherSuite(cipherSuite, firstPass, sessVersion)) {
                    return;
                }
            }
            firstPass = false;
        }
        // No suite worked on either pass, so the handshake aborts with handshake_failure.
        connection.fatal((byte) 40, stringTable[52]);
    }

    /*
     * Returns true if the cipher suite is successfully negotiated.
     * In which case as a side-effect, the key exchange state has been
     * updated (keys and certificates).
     */
    boolean tryCipherSuite(CipherSuite suite, boolean firstPass, ProtocolVersion version)
        throws IOException {

        if (debugStream != null && Debug.isOn(stringTable[2]))
            debugStream.println(stringTable[82]);

        // A resumed session keeps its stored suite and keys, so no selection happens.
        if (resumed) {
            return true;
        }

        if (!suite.isAvailable()) {
            return false;
        }

        CipherSuite.KeyExchange exchange = suite.keyExchange;
        // Clears key fields left from a suite rejected earlier, so a later success does not mix in
        // stale keys.
        localPrivateKey = null;
        localCertChain = null;
        dhKeys = null;
        ephemeralPrivateKey = null;
        ephemeralPublicKey = null;

        // Peer signature algorithms set in handleClientHello for TLS 1.2. They narrow
        // chosenSignatureAlgorithm.
        Collection clientSigAlgs = getPeerSignatureAlgorithms();

        if (firstPass) {
            if (debugStream != null && Debug.isOn(stringTable[2]))
                debugStream.println(stringTable[86]);

            switch (exchange) {
            case K_RSA:
            case K_RSA_EXPORT:
            case K_DHE_RSA:
            case K_ECDHE_RSA:
                // RSA-certificate suites need an RSA key, entry 71. DHE_RSA sizes its DH group
                // from that key, and ECDHE_RSA also needs a common curve. Under TLS 1.2 both need
                // a signature algorithm matching the key.
                if (chooseServerCert(stringTable[71]) == false)
                    return false;
                if (exchange == CipherSuite.KeyExchange.K_DHE_RSA) {
                    generateDhKey(suite.exportable, localPrivateKey);
                } else if (exchange == CipherSuite.KeyExchange.K_ECDHE_RSA && !selectEcdhCurve()) {
                    return false;
                }
                if ((exchange == CipherSuite.KeyExchange.K_DHE_RSA || exchange == CipherSuite.KeyExchange.K_ECDHE_RSA)
                        && protocolVersion.number >= ProtocolVersion.TLS12.number) {
                    chosenSignatureAlgorithm = SignatureAlgorithms.select(clientSigAlgs, stringTable[71], localPrivateKey);
                    if (chosenSignatureAlgorithm == null)
                        return false;
                }
                break;

            case K_DHE_DSS:
                // DSA-certificate suite, entry 66. The signature algorithm is checked before the
                // DH key is generated, so a failed check costs no key generation.
                if (chooseServerCert(stringTable[66]) == false)
                    return false;

                if (protocolVersion.number >= ProtocolVersion.TLS12.number) {

                    chosenSignatureAlgorithm = SignatureAlgorithms.select(
                        clientSigAlgs, stringTable[66], localPrivateKey);

                    if (chosenSignatureAlgorithm == null) {

                        if (debugStream != null && Debug.isOn(stringTable[2]))
                            System.out.println(stringTable[80] + suite);

                        return false;
                    }
                }

                generateDhKey(suite.exportable, localPrivateKey);
                break;

            case K_DH_ANON:
                // Anonymous DH needs no certificate, so the group size comes only from policy.
                generateDhKey(suite.exportable, null);
                break;

            case K_ECDH_RSA:
                // Fixed ECDH picks the certificate key type by version: entry 73 for TLS 1.2 and
                // later, entry 85 before. The ECDH key pair then comes from that certificate.
                if (protocolVersion.number >= ProtocolVersion.TLS12.number) {
                    if (chooseServerCert(stringTable[73]) == false)
                        return false;
                }
                else {
                    if (chooseServerCert(stringTable[85]) == false)
                        return false;
                }
                initEcdhFromCert();
                break;

            case K_ECDH_ECDSA:
                // Same as ECDH_RSA, except that older versions use the type in entry 83.
                if (protocolVersion.number >= ProtocolVersion.TLS12.number) {
                    if (chooseServerCert(stringTable[73]) == false)
                        return false;
                }
                else {
                    if (chooseServerCert(stringTable[83]) == false)
                        return false;
                }
                initEcdhFromCert();
                break;

            // ECDHE_ECDSA needs an EC certificate, a TLS 1.2 signature algorithm found through
            // entry 81, and a fresh key on a common curve.
            case K_ECDHE_ECDSA:
                if (protocolVersion.number >= ProtocolVersion.TLS12.number) {
                    if (chooseServerCert(stringTable[73]) == false)
                        return false;
                }
                else {
                    if (chooseServerCert(stringTable[83]) == false)
                        return false;
                }

                if (protocolVersion.number >= ProtocolVersion.TLS12.number) {
                    chosenSignatureAlgorithm = SignatureAlgorithms.select(
                        clientSigAlgs, stringTable[81], localPrivateKey);

                    if (chosenSignatureAlgorithm == null) {

                        if (debugStream != null && Debug.isOn(stringTable[2]))
                            System.out.println(stringTable[80] + suite);

                        return false;
                    }
                }

                if (selectEcdhCurve() == false)
                    return false;
                break;

            case K_ECDH_ANON:
                // Anonymous ECDH needs only a common curve.
                if (selectEcdhCurve() == false)
                    return false;
                break;

            default:
                return false;
            }
        } else {
            /*
             * Only RSA and anonymous DH suites are tried on the second pass.
             */
            if (exchange != CipherSuite.KeyExchange.K_RSA
                    && exchange != CipherSuite.KeyExchange.K_RSA_EXPORT
                    && exchange != CipherSuite.KeyExchange.K_DH_ANON) {
                return false;
            }

            if (exchange == CipherSuite.KeyExchange.K_DH_ANON) {
                generateDhKey(suite.exportable, null);
            } else {
                // A certificate key is still chosen for the second pass. The ephemeral RSA pair
                // comes from the context's key pair cache, and its flag makes handleClientHello
                // send the RSA ServerKeyExchange.
                if (chooseServerCert(stringTable[66]) == false)
                    return false;

                if (generateRsaKeyPair(suite.exportable) == false)
                    return false;
                ephemeralRsaUsed = true;
            }
        }

        // Records the suite as negotiated. handleClientHello then reads keyExchangeType to build
        // messages.
        setCipherSuite(suite);
        return true;
    }

    /**
     * Takes a pair from the context's key pair cache, which is keyed by exportability. A null pair
     * rejects the suite.
     */
    private boolean generateRsaKeyPair(boolean isExportable) {
        KeyPair kp = sslContext.getKeyPairCache().getKeyPair
                    (isExportable, sslContext.getSecureRandom());
        if (kp != null) {
            ephemeralPublicKey = kp.getPublic();
            ephemeralPrivateKey = kp.getPrivate();
        } else {
            return false;
        }
        return true;
    }

    /**
     * Exportable suites use 512 bits. Otherwise dhDefault1024 gives 1024, and an explicit
     * dhKeySize gives that size. Matching the certificate rounds the key size to 1024 or 2048: a
     * 1024-bit key gives 1024, and 2048- or 3072-bit keys give 2048. A null key in anonymous
     * suites keeps 1024.
     */
    private void generateDhKey(boolean isExportable, Key key) {
        int keySize = (isExportable ? 512 : 1024);

        if (!isExportable) {
            if (dhDefault1024) {
                keySize = 1024;
            } else if (dhMatchCertKeySize) {
                if (key != null) {
                    keySize = KeyUtil.getKeySize(key);
                    if (keySize <= 1024)
                        keySize = 1024;
                    else
                        keySize = 2048;
                }
            } else {
                if (dhKeySize > 0)
                    keySize = dhKeySize;
            }
        }
        dhKeys = new DhAgreement(keySize, sslContext.getSecureRandom());
    }

    /**
     * Picks an ECDHE curve and makes a fresh EcAgreement on it. Returns false when the result is
     * negative.
     */
    private boolean selectEcdhCurve() {
        int selectedCurve = -1;

        if (curveSupport != null) {
            // With TLS 1.2 and a curve preference set, that preference wins over the client's
            // order. Preference 1 passes 23, and any other non-zero value passes 24.
            if ((protocolVersion.number >= ProtocolVersion.TLS12.number) &&
                    (CurveSettings.preference != 0)) {
                selectedCurve = EcUtil.selectCurve(CurveSettings.preference == 1 ? 23 : 24, supportedAlgorithms);
            } else {
                // Otherwise the client's curves are walked in order, and the first one that is
                // supported and allowed decides. Below TLS 1.2 that hit hands the choice to the
                // extension's own preferred curve. At TLS 1.2 the curve must also be available and
                // permitted, or the walk continues.
                for (int curveId : curveSupport.getCurveIds()) {
                    if (EcUtil.isSupported(curveId)
                            && CryptoUtil.isAllowedCurve(EcUtil.getCurveName(curveId))) {
                        if (protocolVersion.number < ProtocolVersion.TLS12.number) {
                            selectedCurve = curveSupport.getPreferredCurve(supportedAlgorithms);
                            break;
                        }
                        if (EcUtil.isAvailable(curveId, supportedAlgorithms) &&
                                EcUtil.isPermitted(curveId, supportedAlgorithms)) {
                            selectedCurve = curveId;
                            break;
                        }
                    }
                }
            }
        } else {
            // No curve extension: choose from local settings only. Here only preference 2 selects
            // 24, and values other than 1 and 2 use the default curve.
            if (protocolVersion.number >= ProtocolVersion.TLS12.number) {
                if (CurveSettings.preference == 1) {
                    selectedCurve = EcUtil.selectCurve(23, supportedAlgorithms);
                } else if (CurveSettings.preference == 2) {
                    selectedCurve = EcUtil.selectCurve(24, supportedAlgorithms);
                } else {
                    selectedCurve = EcUtil.selectDefaultCurve(supportedAlgorithms);
                }
            }
            else {
                selectedCurve = EcUtil.selectDefaultCurve(supportedAlgorithms);
            }
        }

        if (selectedCurve < 0) {
            return false;
        }
        ecdhKeys = new EcAgreement(selectedCurve, sslContext.getSecureRandom());
        return true;
    }

    /**
     * Static ECDH: the certificate's EC key pair is the agreement key. Call it only after
     * chooseServerCert has set both fields.
     */
    private void initEcdhFromCert() {
        ecdhKeys = new EcAgreement(localPrivateKey, localCertChain[0].getPublicKey());
    }

    // Picks the server key and certificate chain for the given key type.
    private boolean chooseServerCert(String authType) {

        X509ExtendedKeyManager km = sslContext.getX509KeyManager();
        String alias = km.chooseServerAlias(authType, null, null);

        if (alias == null)
            return false;

        PrivateKey key = km.getPrivateKey(alias);

        if (key == null) {
            return false;
        }

        X509Certificate[] certs = km.getCertificateChain(alias);

        if (certs == null || certs.length == 0) {
            return false;
        }

        String keyChainType = authType.split("")[0];
        PublicKey publicKey = certs[0].getPublicKey();

        if (!key.getAlgorithm().equals(keyChainType) ||
                !publicKey.getAlgorithm().equals(keyChainType)) {
            return false;
        }

        // EC keys must use a curve the client supports
        if (keyChainType.equals(stringTable[73])) {
            if (!(publicKey instanceof ECPublicKey)) {
                return false;
            }

            int curveId =
                EcUtil.getCurveId(((ECPublicKey) publicKey).getParams());

            if (!EcUtil.isSupported(curveId))
                return false;

            if (curveSupport != null && !curveSupport.contains(curveId))
                return false;
        }

        // Fields are set only on success, so a rejected alias leaves them null, as tryCipherSuite
        // cleared them.
        localPrivateKey = key;
        localCertChain = certs;
        return true;
    }

    /**
     * The premaster was already decrypted when the RsaClientKeyExchange was built. This only logs
     * and returns it.
     */
    private SecretKey getRsaPremasterSecret(RsaClientKeyExchange keyExchange)
            throws IOException
    {
        if (debugStream != null && Debug.isOn(stringTable[2]))
            keyExchange.print(System.out);

        return keyExchange.preMaster;
    }

    /**
     * Combines the client's DH public value with the server's dhKeys pair.
     */
    private SecretKey computeDhSharedSecret(DhClientKeyExchange keyExchange)
            throws IOException
    {
        if (debugStream != null && Debug.isOn(stringTable[2]))
            keyExchange.print(System.out);

        return dhKeys.getAgreedSecret(keyExchange.getPublicValue(), false);
    }

    /**
     * Combines the client's encoded EC point with ecdhKeys.
     */
    private SecretKey computeEcdhSharedSecret(EcdhClientKeyExchange keyExchange)
            throws IOException
    {
        if (debugStream != null && Debug.isOn(stringTable[2]))
            keyExchange.print(System.out);

        return ecdhKeys.getSharedSecret(keyExchange.getEncodedPoint());
    }

    /**
     * Checks the client's signature over the handshake with the leaf public key stored by
     * processClientCertificate. Failure raises alert 42, bad_certificate.
     */
    private void verifyCertificateVerify(HandshakeMessage.CertificateVerifyMessage certificateVerify)
            throws IOException
    {
        if (debugStream != null && Debug.isOn(stringTable[2]))
            certificateVerify.print(System.out);
        try
        {
            PublicKey publicKey = session.getPeerCertificates()[0].getPublicKey();
            // Immediate check, which needs the master secret derived from the premaster in
            // handleMessage.
            if (!delegatedMode)
            {
                if (!certificateVerify.verify(protocolVersion, handshakeHash,
                    publicKey, session.getMasterSecret()))
                {
                    connection.fatal((byte) 42, stringTable[53]);
                }
            }
            else if (!isTaskDone(stringTable[7]) || !isTaskDone(stringTable[10]))
            {
                // key agreement still pending: verify later
                CertificateVerifyChecker certificateVerifyChecker
                                = new CertificateVerifyChecker(certificateVerify,
                                                               handshakeHash,
                                                               publicKey);
                pendingTasks.put(stringTable[58], certificateVerifyChecker);
                if (Debug.isOn(stringTable[13]))
                    Debug.println(Debug.logger, stringTable[76]);
            }
            else if (!certificateVerify.verify(protocolVersion, handshakeHash,
                    publicKey, session.getMasterSecret()))
            {
                connection.fatal((byte) 42, stringTable[53]);
            }
        }
        catch (GeneralSecurityException e)
        {
            connection.fatal((byte) 42, stringTable[77], e);
        }

        // Cleared even when the check was deferred, so verifyFinished accepts the following
        // Finished. A deferred failure is reported when the checker runs.
        certVerifyPending = false;
    }

    private void verifyFinished(HandshakeMessage.FinishedMessage finishedMessage)
            throws IOException
    {
        if (debugStream != null && Debug.isOn(stringTable[2]))
            finishedMessage.print(System.out);

        // Mode 2 needs a peer certificate. The lookup throws SSLPeerUnverifiedException if the
        // client never sent one.
        if (clientAuthMode == 2) {
            session.getPeerPrincipal();
        }

        // A client certificate followed straight by Finished, without CertificateVerify, is
        // refused.
        if (certVerifyPending) {
            connection.fatal((byte) 40, stringTable[78]);
        }

        // With the master secret ready, the Finished is checked now. The client's verify data is
        // stored for renegotiation before the result is acted on.
        if (session.getMasterSecret() != null) {
            boolean verified;
            if (this.protocolVersion.number != ProtocolVersion.TLS12.number) {
                verified = finishedMessage.verify(handshakeHash, 1, session.getMasterSecret());
            } else {
                verified = finishedMessage.verify(handshakeHash, 1, session.getMasterSecret());
            }

            connection.setPeerVerifyData(finishedMessage.getVerifyData());

            if (!verified)
                connection.fatal((byte) 40, stringTable[56]);
            // Delegated mode stops here. Resumed sessions are complete (phase 20) because the
            // server's Finished went first. Full handshakes go to phase 19, where processTasks
            // sends the server's Finished.
            if (delegatedMode) {
                if (resumed) {
                    this.phase = 20;
                    session.setLastAccessed(System.currentTimeMillis());
                } else {
                    this.phase = 19;
                }
                return;
            }
        } else {
            // No master secret yet: delegated mode parks a FinishedVerifier under entry 54 for
            // phase 19, and otherwise the Finished cannot be checked.
            if (delegatedMode) {
                FinishedVerifier finishedVerifier
                                = new FinishedVerifier(finishedMessage);
                pendingTasks.put(stringTable[54], finishedVerifier);
                this.phase = 19;
                if (Debug.isOn(stringTable[13]))
                    Debug.println(Debug.logger, stringTable[79]);
                return;
            }
            connection.fatal((byte) 40, stringTable[56]);
        }

        // In a full handshake the server's ChangeCipherSpec and Finished come after the client's.
        // In a resumed one they were already sent.
        if (!resumed) {
            input.reset();
            sendChangeCipherAndFinish(true);
        }
        session.setLastAccessed(System.currentTimeMillis());
        // Only new, rejoinable sessions go into the server cache. Resumed sessions are already
        // there.
        if (!resumed && session.isRejoinable()) {
            ((SessionContext) sslContext.engineGetServerSessionContext()).
                putSession(session);
            if (debugStream != null && Debug.isOn(stringTable[44]))
                System.out.println(stringTable[57]
                    + session);
        }
        else if (!resumed && (debugStream != null) && Debug.isOn(stringTable[44])) {
            System.out.println(stringTable[55] + session);
        }
    }

    /*
     * Sends the change cipher spec message, then the Finished message.
     */
    private void sendChangeCipherAndFinish(boolean finishedTag)
            throws IOException
    {
        // Flushes earlier handshake output before ChangeCipherSpec, so the records go out in
        // order.
        output.flush();
        HandshakeMessage.FinishedMessage finishedMessage;

        if (this.protocolVersion.number != ProtocolVersion.TLS12.number) {
            finishedMessage = new HandshakeMessage.FinishedMessage(protocolVersion, handshakeHash,
                2, session.getMasterSecret(), cipherSuite);
        } else {
            finishedMessage = new HandshakeMessage.FinishedMessage(protocolVersion, handshakeHash,
                2, session.getMasterSecret(), cipherSuite);
        }

        // The server's verify data is kept on the connection for the renegotiation_info extension
        // of a later renegotiation.
        connection.setVerifyData(finishedMessage.getVerifyData());
        sendChangeCipherAndFinish(finishedMessage, finishedTag);

        // true moves state to 20, the Finished type, so a further handshake message is refused by
        // the order check.
        if (finishedTag)
            state = 20;
    }

    @Override
    void handshakeAlert(byte alertType) throws SSLProtocolException {
        String message = AlertFactory.alertDescription(alertType);
        if (debugStream != null && Debug.isOn(stringTable[2]))
            System.out.println(stringTable[14] + message);
        // Alert 41, no_certificate, is how an SSL 3.0 client declines a certificate request. It is
        // tolerated only when the certificate is requested but not required.
        if (alertType == 41 && clientAuthMode == 1) {
            return;
        }
        throw new SSLProtocolException(stringTable[15] + message);
    }

    private void processClientCertificate(HandshakeMessage.CertificateMessage mesg)
            throws IOException {

        if (debugStream != null && Debug.isOn(stringTable[2]))
            mesg.print(System.out);

        X509Certificate[] peerChain = mesg.getCertificates();

        // Empty chain: accepted in mode 1. If requireClientCert is set, a renegotiation cannot
        // drop a certificate that the earlier handshake supplied, and an initial handshake records
        // that none was given. Mode 2 ends in handshake_failure.
        if (peerChain.length == 0) {
            if (clientAuthMode == 1) {
                if (requireClientCert) {
                    if (renegotiating) {
                        if (connection.getPeerCertHash() != null) {
                            connection.fatal((byte) 40, stringTable[67]);
                        }
                    } else {
                        connection.setPeerCertHash(null);
                    }
                }
                return;
            }
            connection.fatal((byte) 40, stringTable[63]);
        }

        // The leaf's digest is recorded on the initial handshake, and every renegotiation must
        // present a leaf with an equal digest. The comparison uses MessageDigest.isEqual.
        if (requireClientCert) {
            MessageDigest messageDigest = CryptoUtil.newDigest();
            byte[] digest = null;
            try
            {
                digest = messageDigest.digest(peerChain[0].getEncoded());
            }
            catch (CertificateEncodingException cee)
            {
                connection.fatal((byte) 40, stringTable[74]);
            }
            if (renegotiating)
            {
                // the certificate must match the one of the earlier handshake
                if (connection.getPeerCertHash() == null ||
                        !MessageDigest.isEqual(connection.getPeerCertHash(), digest))
                    connection.fatal((byte) 40, stringTable[69]);
            }
            else
            {
                connection.setPeerCertHash(digest);
            }
        }

        // Delegated mode runs the trust check as a ClientCertTrustTask under entry 64.
        if (delegatedMode) {
            ClientCertTrustTask ccttask = new ClientCertTrustTask(peerChain);
            tasks.put(stringTable[64], ccttask);
            if (Debug.isOn(stringTable[13]))
                Debug.println(Debug.logger, stringTable[75]);
        } else {
            X509TrustManager tm = sslContext.getTrustManager();
            try {
                PublicKey publicKey = peerChain[0].getPublicKey();
                String keyAlgorithm = publicKey.getAlgorithm();
                String keyExchangeString;
                // The authentication type for the trust manager comes from the leaf key's class or
                // algorithm. RSA and DSA keys use the same names as server certificate selection.
                if (publicKey instanceof RSAPublicKey) {
                    keyExchangeString = stringTable[71];
                } else if (publicKey instanceof DSAPublicKey) {
                    keyExchangeString = stringTable[66];
                } else if (keyAlgorithm.equals(stringTable[73])) {
                    keyExchangeString = stringTable[73];
                } else {
                    keyExchangeString = stringTable[70];
                }

                String identificationAlgorithm = connection.getIdentificationAlgorithm();
                // Only an ExtendedTrustManager receives the peer host and identification
                // algorithm. A plain X509TrustManager cannot honour an identification algorithm,
                // so that case is refused. Both get a copy of the chain.
                if (tm instanceof ExtendedTrustManager) {
                    ((ExtendedTrustManager) tm).checkClientTrusted(
                            peerChain != null ? peerChain.clone()
                                : peerChain, keyExchangeString, connection.getPeerHost(), identificationAlgorithm);
                } else {
                    if (identificationAlgorithm != null) {
                        throw new RuntimeException(stringTable[65]);
                    }
                    tm.checkClientTrusted(peerChain != null ? peerChain.clone()
                            : peerChain, keyExchangeString);
                }
            }
            catch (CertificateException e) {
                // Trust failures become alerts: messages containing entry 62 or 72 give 45,
                // certificate_expired; entry 68 gives 44, certificate_revoked; the rest give 46,
                // certificate_unknown.
                String s = e.getMessage();
                if (s != null) {
                    if (s.contains(stringTable[62]) || s.contains(stringTable[72]))
                        connection.fatal((byte) 45, e);
                    if (s.contains(stringTable[68]))
                        connection.fatal((byte) 44, e);
                }
                connection.fatal((byte) 46, e);
            }
        }
        // Recorded before the delegated trust check finishes. From here a CertificateVerify is
        // required before Finished.
        certVerifyPending = true;
        session.setPeerCertificates(peerChain);
    }

    /**
     * Resumes a delegated handshake according to phase. The labelled blocks let phases start
     * partway through the server flight: certificatePhase sends Certificate and ServerKeyExchange,
     * then the code falls into the request block, which sends CertificateRequest and
     * ServerHelloDone.
     */
    @Override
    ProtoSSLEngineResult.Status processTasks()
        throws IOException {

        ProtoSSLEngineResult.Status status = null;

        requestPhase: {
            certificatePhase: {
                switch (phase) {
                case 2:
                    // Phase 2: once the deferred selection task is done, the ServerHello is
                    // completed from the new session and sent. Execution then goes straight on to
                    // the certificate messages.
                    if (isTaskDone(stringTable[43]))
                    {
                        HandshakeMessage.ServerHelloMessage serverHello =
                            ((DeferredHandshakeTask) tasks.get(stringTable[43])).getHelloMessage();
                        serverHello.cipherSuite = cipherSuite;
                        serverHello.sessionId = session.getSessionIdentifier();
                        serverHello.compressionMethod = session.getCompressionMethod();
                        if (Debug.isOn(stringTable[13]))
                        {
                            serverHello.print(System.out);
                            Debug.println(Debug.logger, stringTable[22] + session.getSuite());
                        }
                        serverHello.send(output);
                        this.phase = 11;
                        break certificatePhase;
                    }
                    return ProtoSSLEngineResult.Status.HS_NEED_TASK;

                // Phase 3, resumption: moves to phase 18, where ChangeCipherSpec and Finished are
                // sent once the master secret task has finished.
                case 3:
                    output.flush();
                    this.phase = 18;
                    if (isTaskDone(stringTable[48]))
                    {
                        return ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                    }
                    return ProtoSSLEngineResult.Status.HS_NEED_TASK;

                case 11:
                    break certificatePhase;

                // Phase 12: Certificate and key exchange are already out, and only the request
                // part is left.
                case 12:
                    break requestPhase;

                // Phase 14: with a delegated task pending, control leaves the switch for the
                // ChangeCipherSpec step below. Otherwise client messages are awaited.
                case 14:
                    if (getDelegatedTask() != null)
                    {
                        break;
                    }
                    return ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;

                case 18:
                    break;

                // Phase 19: the deferred CertificateVerify and Finished checks run here, each
                // removed after use, before the server's ChangeCipherSpec and Finished of a full
                // handshake. The session is then cached and the handshake finished.
                case 19:
                {
                    if (resumed)
                    {
                        return ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
                    }
                    if (getDelegatedTask() != null)
                    {
                        return ProtoSSLEngineResult.Status.HS_NEED_TASK;
                    }

                    Object certificateVerifyChecker = pendingTasks.get(stringTable[58]);
                    if (certificateVerifyChecker != null)
                    {
                        boolean isSuccessful = ((CertificateVerifyChecker) certificateVerifyChecker).verify();
                        pendingTasks.remove(stringTable[58]);

                        if (!isSuccessful)
                            connection.fatal((byte) 42, stringTable[53]);
                    }

                    Object finishedVerifier = pendingTasks.get(stringTable[54]);
                    if (finishedVerifier != null)
                    {
                        boolean isSuccessful = ((FinishedVerifier) finishedVerifier).verify();
                        pendingTasks.remove(stringTable[54]);

                        if (!isSuccessful)
                            connection.fatal((byte) 40, stringTable[56]);
                    }

                    input.reset();
                    sendChangeCipherAndFinish(false);
                    session.setLastAccessed(System.currentTimeMillis());
                    if (!resumed && session.isRejoinable()) {
                        ((SessionContext) sslContext.engineGetServerSessionContext()).
                            putSession(session);
                        if (Debug.isOn(stringTable[13])) {
                            Debug.println(Debug.logger, stringTable[57]
                                + session);
                        }
                    }
                    else if (!resumed && Debug.isOn(stringTable[13])) {
                        Debug.println(Debug.logger, stringTable[55] + session);
                    }
                    status = ProtoSSLEngineResult.Status.HS_FINISHED;
                    this.phase = 20;
                    return status;
                }

                default:
                    return status;
                }

                // Change cipher spec and Finished once the master secret task is done
                if (tasks.get(stringTable[48]).getStatus() == 0) {
                    return ProtoSSLEngineResult.Status.HS_NEED_TASK;
                }
                sendChangeCipherAndFinish(true);
                status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                phase = 19;
                return status;
            }

            // Same certificate and ServerKeyExchange logic as in handleClientHello, run on the
            // delegated path.
            if (keyExchangeType != CipherSuite.KeyExchange.K_DH_ANON
                    && keyExchangeType != CipherSuite.KeyExchange.K_ECDH_ANON) {
                if (localCertChain == null) {
                    throw new RuntimeException(stringTable[26]);
                }
                HandshakeMessage.CertificateMessage certificateMsg
                                        = new HandshakeMessage.CertificateMessage(localCertChain);
                session.setLocalCertificates(localCertChain);
                if (Debug.isOn(stringTable[13])) {
                    Debug.print(Debug.logger, "");
                    certificateMsg.print(System.out);
                }
                certificateMsg.send(output);
            } else if (localCertChain != null) {
                throw new RuntimeException(stringTable[16]);
            }

            HandshakeMessage.KeyExchangeMessage keyExchangeMessage;
            switch (keyExchangeType) {
            case K_RSA:
            case K_RSA_FIPS:
                if (!ephemeralRsaUsed) {
                    keyExchangeMessage = null;
                    break;
                }
                try {
                    keyExchangeMessage = new HandshakeMessage.RsaKeyExchangeMessage(
                        ephemeralPublicKey,
                        localPrivateKey,
                        clientRandom,
                        serverRandom,
                        sslContext.getSecureRandom());
                    localPrivateKey = ephemeralPrivateKey;
                } catch (GeneralSecurityException e) {
                    fatal(stringTable[41], e);
                    keyExchangeMessage = null;
                }
                break;

            case K_RSA_EXPORT:
                if (!ephemeralRsaUsed && CryptoUtil.keySize(localCertChain[0].getPublicKey()) <= 512) {
                    keyExchangeMessage = null;
                    break;
                }
                try {
                    keyExchangeMessage = new HandshakeMessage.RsaKeyExchangeMessage(
                        ephemeralPublicKey,
                        localPrivateKey,
                        clientRandom,
                        serverRandom,
                        sslContext.getSecureRandom());
                    localPrivateKey = ephemeralPrivateKey;
                } catch (GeneralSecurityException e) {
                    fatal(stringTable[41], e);
                    keyExchangeMessage = null;
                }
                break;

            case K_DHE_RSA:
            case K_DHE_DSS:
                try {
                    keyExchangeMessage = new HandshakeMessage.DhKeyExchangeMessage(
                        dhKeys,
                        localPrivateKey,
                        clientRandom.bytes,
                        serverRandom.bytes,
                        sslContext.getSecureRandom(),
                        chosenSignatureAlgorithm,
                        this.protocolVersion);
                } catch (GeneralSecurityException e) {
                    fatal(stringTable[30], e);
                    keyExchangeMessage = null;
                }
                break;

            case K_DH_ANON:
                keyExchangeMessage = new HandshakeMessage.DhKeyExchangeMessage(
                    dhKeys,
                    this.protocolVersion);
                break;

            case K_ECDH_RSA:
            case K_ECDH_ECDSA:
                keyExchangeMessage = null;
                break;

            case K_ECDHE_RSA:
            case K_ECDHE_ECDSA:
            case K_ECDH_ANON:
                try {
                    keyExchangeMessage = new HandshakeMessage.EcdhKeyExchangeMessage(
                        ecdhKeys,
                        localPrivateKey,
                        clientRandom.bytes,
                        serverRandom.bytes,
                        sslContext.getSecureRandom(),
                        chosenSignatureAlgorithm,
                        this.protocolVersion);
                } catch (GeneralSecurityException e) {
                    fatal(stringTable[20], e);
                    keyExchangeMessage = null;
                }
                break;

            case K_KRB5:
            case K_KRB5_EXPORT:
                keyExchangeMessage = null;
                break;

            default:
                throw new RuntimeException(stringTable[46]
                    + keyExchangeType);
            }

            if (keyExchangeMessage != null) {
                if (debugStream != null && Debug.isOn(stringTable[2])) {
                    keyExchangeMessage.print(System.out);
                }
                keyExchangeMessage.send(output);
            }

            // Phase 12 lets a later call resume at the request block if the issuers task is not
            // yet done.
            phase = 12;
        }

        // The accepted-issuers task is queued by DeferredHandshakeTask when client authentication
        // applies. Until its status is 1, the flight waits with HS_NEED_TASK.
        if ( (clientAuthMode != 0) &&
             (keyExchangeType != CipherSuite.KeyExchange.K_DH_ANON) &&
             (keyExchangeType != CipherSuite.KeyExchange.K_ECDH_ANON) ) {

            DelegatedTask task = tasks.get(stringTable[59]);

            if (task.getStatus() != 1) {
                return ProtoSSLEngineResult.Status.HS_NEED_TASK;
            }

            Collection clientSigAlgs =
                SignatureAlgorithms.getSupported(supportedAlgorithms);

            HandshakeMessage.CertificateRequestMessage certificateRequestMessage =
                new HandshakeMessage.CertificateRequestMessage
                     (((AcceptedIssuersTask) task).getIssuers(), keyExchangeType, clientSigAlgs,
                      this.protocolVersion);
            if (Debug.isOn(stringTable[13])) {
                Debug.print(Debug.logger, "");
                certificateRequestMessage.print(System.out);
            }
            certificateRequestMessage.send(output);
        }

        // Send the server hello done message
        HandshakeMessage.ServerHelloDoneMessage serverHelloDoneMessage =
            new HandshakeMessage.ServerHelloDoneMessage();

        if (Debug.isOn(stringTable[13])) {
            Debug.print(Debug.logger, "");
            serverHelloDoneMessage.print(System.out);
        }
        serverHelloDoneMessage.send(output);

        output.flush();

        // The server flight is complete. Phase 14 waits for the client's Certificate,
        // ClientKeyExchange, CertificateVerify and Finished.
        phase = 14;
        status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
        return status;
    }

    /**
     * Maps phase to the status the engine acts on. It can have side effects: it may run deferred
     * CertificateVerify or Finished checks and raise fatal alerts.
     */
    @Override
    ProtoSSLEngineResult.Status getHandshakeStatus()
        throws IOException {

        ProtoSSLEngineResult.Status status;

        if (isClosed()) {
            status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
        } else {
            switch (phase)
            {
            // Phase -1: the server has output to produce.
            case -1:
                status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                break;

            case 2:
            case 11:
            case 12:
                // Phases 2, 11 and 12: wait for a pending delegated task, otherwise let
                // processTasks write the next messages.
                if (getDelegatedTask() != null)
                {
                    status = ProtoSSLEngineResult.Status.HS_NEED_TASK;
                }
                else
                {
                    status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                }
                break;

            case 3:
                status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                break;

            case 14:
                if (getDelegatedTask() != null)
                {
                    status = ProtoSSLEngineResult.Status.HS_NEED_TASK;
                    break;
                }
                // Phase 14: keep reading while the last message seen leaves more client messages
                // to come.
                switch (state) {
                case 1:
                case 11:
                case 16:
                    status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
                    break;

                // If a deferred CertificateVerify check is parked, it runs here and is removed,
                // then reading goes on.
                case 15:
                {
                    Object certificateVerifyChecker = pendingTasks.get(stringTable[58]);
                    if (certificateVerifyChecker != null)
                    {
                        boolean isSuccessful = ((CertificateVerifyChecker) certificateVerifyChecker).verify();
                        pendingTasks.remove(stringTable[58]);

                        if (!isSuccessful)
                            connection.fatal((byte) 42, stringTable[53]);
                    }
                    status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
                    break;
                }

                default:
                    status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                    break;
                }
                break;

            case 18:
                if (getDelegatedTask() != null)
                {
                    status = ProtoSSLEngineResult.Status.HS_NEED_TASK;
                }
                else
                {
                    status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                }
                break;

            // Phase 19: resumed handshakes still wait for the client's Finished. Full handshakes
            // first run any parked Finished check and then produce the server's ChangeCipherSpec
            // and Finished.
            case 19:
            {
                if (getDelegatedTask() != null)
                {
                    status = ProtoSSLEngineResult.Status.HS_NEED_TASK;
                    break;
                }

                if (resumed)
                {
                    status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
                    break;
                }

                Object finishedVerifier = pendingTasks.get(stringTable[54]);
                if (finishedVerifier != null)
                {
                    boolean isSuccessful = ((FinishedVerifier) finishedVerifier).verify();
                    pendingTasks.remove(stringTable[54]);

                    if (!isSuccessful)
                        connection.fatal((byte) 40, stringTable[56]);
                }

                status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                break;
            }

            case 20:
                status = ProtoSSLEngineResult.Status.HS_FINISHED;
                break;

            default:
                status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
                break;
            }
        }
        if (Debug.isOn(stringTable[13]))
        {
            Debug.println(Debug.logger, stringTable[61] + status + stringTable[60]
                                          + getPhaseName(phase));
        }
        return status;
    }

    /**
     * Legacy mode 1 only logs and lets the handshake go on. Any other mode aborts with
     * handshake_failure, preceded by a no_renegotiation warning on TLS 1.0 and later.
     */
    private void sendHandshakeFailure() throws IOException {
        if (legacyRenegotiationMode == 1) {
            if (debugStream != null && Debug.isOn(stringTable[2]))
                System.out.println(stringTable[88]);
        } else {
            if (debugStream != null && Debug.isOn(stringTable[2]))
                System.out.println(stringTable[87]);
            if (protocolVersion.number >= ProtocolVersion.TLS10.number) {
                connection.warning((byte) 100);
                connection.fatal((byte) 40, stringTable[1]);
            } else {
                connection.fatal((byte) 40, stringTable[1]);
            }
        }
    }

    /**
     * Like sendHandshakeFailure, but legacy modes 1 and 2 both tolerate the resumption, and only
     * the other modes abort.
     */
    private void sendCertAlertIfNeeded() throws IOException {
        if (legacyRenegotiationMode != 1 && legacyRenegotiationMode != 2) {
            if (debugStream != null && Debug.isOn(stringTable[2]))
                System.out.println(stringTable[0]);
            if (protocolVersion.number >= ProtocolVersion.TLS10.number) {
                connection.warning((byte) 100);
                connection.fatal((byte) 40, stringTable[1]);
            } else {
                connection.fatal((byte) 40, stringTable[1]);
            }
        } else if (debugStream != null && Debug.isOn(stringTable[2])) {
            System.out.println(stringTable[3]);
        }
    }

    // Checks the renegotiation indication sent by the client.
    private boolean checkRenegotiationInfo(
        HandshakeMessage.ClientHelloMessage clientHello) throws IOException {
        // The signalling suite alone counts as support.
        boolean supportsRI = false;

        if (clientHello.cipherSuites.contains(CipherSuite.EMPTY_RENEGOTIATION_INFO)) {
            supportsRI = true;
        }

        RenegotiationExtension renegotiationInfo =
                   (RenegotiationExtension) clientHello.extensions.get(ExtensionType.RENEGOTIATION_INFO);
        if (renegotiationInfo == null) {
            return supportsRI;
        }
        // In an initial handshake the renegotiation_info extension must be empty. Any data in it
        // is fatal.
        if (renegotiationInfo.dataLength == 0) {
            supportsRI = true;
        } else {
            if (debugStream != null && Debug.isOn(stringTable[2]))
                System.out.println(stringTable[89]);
            connection.fatal((byte) 40,
                    stringTable[89]);
        }

        return supportsRI;
    }

    /**
     * Returns the array as is when it is empty or has two or more characters. For exactly one
     * character it flips the two low bits (XOR 3). The loop body runs once because length is at
     * least 1 there.
     */
    private static char[] toMaskedChars(String text) {
        char[] chars = text.toCharArray();
        if (chars.length == 0) {
            return chars;
        }
        int length;
        do {
            length = chars.length;
            if (length >= 2) {
                return chars;
            }
        } while (length == 0);
        chars[0] ^= 3;
        return chars;
    }

    // XORs each character with a five-value repeating mask
    private static String unmask(char[] chars, int mask0, int mask1, int mask2, int mask3, int mask4) {
        if (chars.length == 0) {
            return "";
        }
        int index = 0;
        do {
            int mask;
            switch (index % 5) {
            case 0:
                mask = mask0;
                break;
            case 1:
                mask = mask1;
                break;
            case 2:
                mask = mask2;
                break;
            case 3:
                mask = mask3;
                break;
            default:
                mask = mask4;
                break;
            }
            chars[index] = (char) (chars[index] ^ mask);
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }

    /**
     * Deferred check of the client's Finished for when the master secret was not ready in
     * verifyFinished. As there, the peer's verify data is stored before the result is returned.
     */
    class FinishedVerifier {

        private HandshakeMessage.FinishedMessage finishedMsg;
        static final String tag = unmask("".toCharArray(), 46, 61, 126, 76, 120);

        FinishedVerifier(HandshakeMessage.FinishedMessage finishedMessage) {
            this.finishedMsg = finishedMessage;
        }

        boolean verify()
        {
            connection.setPeerVerifyData(finishedMsg.getVerifyData());

            return finishedMsg.verify(handshakeHash, 1, session.getMasterSecret());
        }
    }

    /**
     * Holds what a delayed CertificateVerify check needs: the digests taken from the handshake
     * hash, a copy of the buffered message bytes, and the leaf public key. The check runs after
     * further messages have been hashed.
     */
    class CertificateVerifyChecker {

        private HandshakeMessage.CertificateVerifyMessage message;
        private MessageDigest md5;
        private MessageDigest sha;
        private byte[] messages;
        private PublicKey publicKey;
        static final String tag = unmask("".toCharArray(), 38, 79, 74, 47, 23);

        CertificateVerifyChecker(HandshakeMessage.CertificateVerifyMessage certificateVerifyMessage,
                                 HandshakeHash handshakeHash,
                                 PublicKey publicKey) {

            this.message   = certificateVerifyMessage;
            this.publicKey = publicKey;

            md5 = handshakeHash.getMd5();
            sha = handshakeHash.getSha();
            byte[] messages = handshakeHash.getMessages();
            if (messages != null) {
                this.messages = new byte[handshakeHash.getMessages().length];
                System.arraycopy(handshakeHash.getMessages(), 0, this.messages, 0,
                        messages.length);
            }
        }

        /**
         * A signature error counts as failure. The caller turns false into a bad_certificate
         * alert.
         */
        boolean verify()
        {
            try {
                return message.verifyWithDigests(protocolVersion, md5, sha, messages,
                     publicKey, session.getMasterSecret());
            } catch (GeneralSecurityException e) {
                return false;
            }
        }
    }

    /**
     * Delegated step that installs an ECDH premaster. status 0 means not yet run and 1 means done,
     * so running it twice has no further effect. The ClientHello version is used, not the stored
     * version field.
     */
    class EcdhKeyTask extends DelegatedTask implements Runnable {

        SecretKey secretKey;
        ProtocolVersion version;
        static final String tag = unmask("".toCharArray(), 21, 25, 28, 57, 38);

        public EcdhKeyTask(SecretKey secretKey, ProtocolVersion version) {
            this.secretKey = secretKey;
            this.version = version;
        }

        @Override
        public void run() {
            if (status == 0) {
                setPreMasterSecret(secretKey, helloVersion);
                status = 1;
            }
        }
    }

    /**
     * The DH counterpart of EcdhKeyTask, with the same status rules.
     */
    class DhKeyTask extends DelegatedTask implements Runnable {

        SecretKey secretKey;
        ProtocolVersion version;
        static final String tag = unmask("".toCharArray(), 62, 84, 18, 108, 26);

        public DhKeyTask(SecretKey secretKey, ProtocolVersion version) {
            this.secretKey = secretKey;
            this.version = version;
        }

        @Override
        public void run() {
            if (status == 0) {
                setPreMasterSecret(secretKey, helloVersion);
                status = 1;
            }
        }
    }

    /**
     * Delegated trust check of the client's chain. On success status becomes 1. On failure the
     * mapped alert is raised through connection.fatal, its IOException is swallowed, status
     * becomes 2, and failure holds an IOException wrapping the trust error.
     */
    class ClientCertTrustTask extends DelegatedTask implements Runnable {

        private X509Certificate[] certificates;
        static final String tag;
        private static final String[] strings;

        static {
            tag = unmask("".toCharArray(), 116, 64, 112, 52, 103);
            String[] table = new String[7];
            for (int index = 0; index < table.length; index++) {
                table[index] = unmask("".toCharArray(), 116, 64, 112, 52, 103);
            }
            strings = table;
        }

        public ClientCertTrustTask(X509Certificate[] certificates) {
            this.certificates = certificates;
        }

        @Override
        public void run() {
            if (status == 0) {
                X509TrustManager tm = sslContext.getTrustManager();
                try {
                    PublicKey publicKey = certificates[0].getPublicKey();
                    String authType;
                    // Authentication type from the leaf key class: RSA, DSA, or the entry for
                    // anything else.
                    if (publicKey instanceof RSAPublicKey) {
                        authType = strings[5];
                    } else if (publicKey instanceof DSAPublicKey) {
                        authType = strings[1];
                    } else {
                        authType = strings[3];
                    }
                    if (tm instanceof ExtendedTrustManager) {
                        ((ExtendedTrustManager) tm).checkClientTrusted(certificates, authType,
                                connection.getPeerHost(), connection.getIdentificationAlgorithm());
                    } else {
                        tm.checkClientTrusted(certificates, authType);
                    }
                    status = 1;
                } catch (CertificateException e) {
                    if (Debug.isOn(strings[6])) {
                        Debug.println(Debug.logger, e.toString());
                    }
                    try {
                        String message = e.getMessage();
                        if (message != null) {
                            if (message.contains(strings[2]) || message.contains(strings[4])) {
                                connection.fatal((byte) 45, e);
                            }
                            if (message.contains(strings[0])) {
                                connection.fatal((byte) 44, e);
                            }
                        }
                        connection.fatal((byte) 46, e);
                    } catch (IOException ignored) {
                        // the failure is reported through the task state below
                    }
                    status = 2;
                    this.failure = (IOException) new IOException(e.getMessage()).initCause(e);
                }
            }
        }
    }

    /**
     * Fetches the trust manager's accepted issuers for the delegated CertificateRequest.
     * getIssuers returns null until run has completed.
     */
    class AcceptedIssuersTask extends DelegatedTask implements Runnable {

        private X509Certificate[] issuers;
        static final String tag = unmask("".toCharArray(), 41, 117, 118, 41, 123);

        @Override
        public void run() {
            if (status == 0) {
                issuers =
                    sslContext.getTrustManager().getAcceptedIssuers();
                status = 1;
            }
        }

        public X509Certificate[] getIssuers()
        {
            return issuers;
        }
    }

    /**
     * Delegated form of suite selection and session creation from handleClientHello. It keeps the
     * ServerHello that processTasks completes and sends once status is 1.
     */
    class DeferredHandshakeTask extends DelegatedTask implements Runnable
    {
        private HandshakeMessage.ClientHelloMessage clientHello;
        private HandshakeMessage.ServerHelloMessage serverHello;
        private ProtocolVersion version;
        static final String tag;
        private static final String issuersTaskKey;

        static {
            issuersTaskKey = unmask("".toCharArray(), 26, 95, 31, 71, 49);
            tag = unmask("".toCharArray(), 26, 95, 31, 71, 49);
        }

        DeferredHandshakeTask(HandshakeMessage.ClientHelloMessage clientHello,
                              HandshakeMessage.ServerHelloMessage serverHello,
                              ProtocolVersion version)
        {
            this.clientHello = clientHello;
            this.serverHello = serverHello;
            this.version     = version;
        }

        @Override
        public void run()
        {
            if (status == 0)
            {
                try {
                    // Any IOException from selection, including a fatal alert when no suite fits,
                    // sets status 2 and keeps the exception as failure.
                    setupSession(clientHello, version);
                    session = new SSLSessionImpl(protocolVersion,
                                   cipherSuite,
                                   SignatureAlgorithms.getSupported(supportedAlgorithms),
                                   sslContext.getSecureRandom(),
                                   connection.getPeerHost(),
                                   connection.getPeerPort());
                    status = 1;
                    // The issuers fetch is queued only when a CertificateRequest will be sent, and
                    // processTasks waits for it before ServerHelloDone.
                    if (clientAuthMode != 0 &&
                          keyExchangeType != CipherSuite.KeyExchange.K_DH_ANON &&
                          keyExchangeType != CipherSuite.KeyExchange.K_ECDH_ANON)
                    {
                        AcceptedIssuersTask acceptedIssuersTask = new AcceptedIssuersTask();
                        tasks.put(issuersTaskKey, acceptedIssuersTask);
                    }
                } catch (IOException e)
                {
                    this.failure = e;
                    status = 2;
                }
            }
        }

        public HandshakeMessage.ServerHelloMessage getHelloMessage()
        {
            return serverHello;
        }
    }
}
