/*
 * Runs the client side of an SSL/TLS handshake. getKickstartMessage builds the ClientHello, and
 * handleMessage then takes each server handshake message by its type number: ServerHello fixes the
 * version, suite and session; Certificate and ServerKeyExchange supply the server keys;
 * CertificateRequest records client authentication; ServerHelloDone triggers the client's reply;
 * Finished completes the exchange. The messages share state through the key fields, the
 * agreements, certRequest, serverKeyExchanged and the inherited session and handshakeHash. In
 * delegated mode, slow steps are stored as inner DelegatedTask objects in the tasks map,
 * processTasks moves the phase from 14 through 16 and 15 to 20 as they finish, and
 * getHandshakeStatus tells the engine whether to wrap, unwrap or run a task.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AccessController;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PrivilegedAction;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECParameterSpec;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.crypto.SecretKey;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

import com.ibm.jsse2.HandshakeMessage.CertificateMessage;
import com.ibm.jsse2.HandshakeMessage.CertificateRequestMessage;
import com.ibm.jsse2.HandshakeMessage.CertificateVerifyMessage;
import com.ibm.jsse2.HandshakeMessage.HelloRequest;
import com.ibm.jsse2.HandshakeMessage.ClientHelloMessage;
import com.ibm.jsse2.HandshakeMessage.DhKeyExchangeMessage;
import com.ibm.jsse2.HandshakeMessage.EcdhKeyExchangeMessage;
import com.ibm.jsse2.HandshakeMessage.FinishedMessage;
import com.ibm.jsse2.HandshakeMessage.RsaKeyExchangeMessage;
import com.ibm.jsse2.HandshakeMessage.ServerHelloDoneMessage;
import com.ibm.jsse2.HandshakeMessage.ServerHelloMessage;

final class ClientHandshaker extends Handshaker
{
    /**
     * Public key of the leaf certificate in the server chain, set in the Certificate branch of
     * handleMessage; RSA key exchange and static ECDH use it as the encryption or agreement key.
     */
    private PublicKey serverPublicKey;
    /**
     * Key from the ServerKeyExchange: a temporary RSA key in processRsaKeyExchange or the server's
     * ECDHE key in processEcKeyExchange. It is used instead of serverPublicKey once
     * serverKeyExchanged is true.
     */
    private PublicKey ephemeralPublicKey;
    /**
     * Server DH public value from the ServerKeyExchange; getAgreedSecret combines it with
     * dhAgreement to form the premaster secret.
     */
    private BigInteger serverDhPublic;
    /**
     * Client DH key pair over the server's modulus and base. processDhKeyExchange creates it
     * directly, or DhKeyTask creates it in delegated mode; both ClientKeyExchange paths read it.
     */
    private DhAgreement dhAgreement;
    /**
     * Client EC key pair. PremasterTask uses the EC branch whenever this is non-null, so it
     * decides between EC and DH agreement there.
     */
    private EcAgreement ecAgreement;
    private EcUtil ecParams;
    protected int lastStatus = -1;
    /**
     * Non-null only after a CertificateRequest has arrived; processServerHelloDone and
     * processTasks send a client Certificate only in that case.
     */
    private CertificateRequestMessage certRequest;
    /**
     * Cleared by each ServerHello and set by a ServerKeyExchange. It chooses the ephemeral RSA key
     * over the certificate key, and the "K_RSA" auth type name for export suites that received no
     * ServerKeyExchange.
     */
    private boolean serverKeyExchanged;
    /**
     * Version put in the ClientHello. It can differ from the negotiated protocolVersion and is
     * passed to RsaClientKeyExchange.
     */
    private ProtocolVersion helloVersion;
    private static final boolean debugEnabled;
    /**
     * Read once under doPrivileged. When true, getKickstartMessage skips saving the previous
     * server chain during renegotiation.
     */
    private static boolean debugOutput;
    /**
     * Peer chain of the cached session, copied in getKickstartMessage during renegotiation.
     */
    private X509Certificate[] serverCertChain = null;
    /**
     * Fixed at construction. It selects the renegotiation_info checks in serverHello and whether
     * leaf-certificate hashes are compared or only stored.
     */
    private boolean renegotiating;
    /**
     * Extensions from our own ClientHello, kept so checkSignatureAlgorithms can test the server
     * chain against the signature_algorithms list we offered.
     */
    private Extensions requestExtensions;
    /**
     * Filled by the static initializer with 89 entries; the methods index it for exception texts,
     * alert texts, task keys and Debug.isOn topics.
     */
    private static final String[] s;
    
    static {
        // Each of the 89 entries is produced by unmask over mask's output with the same five keys.
        // Being static, the table is ready before any handshake method runs.
        String[] table = new String[89];
        for (int index = 0; index < table.length; index++) {
            table[index] = unmask(mask(""), 16, 105, 30, 41, 78);
        }
        s = table;
        // Defaults to false when the property is absent.
        debugEnabled = Debug.getBooleanProperty(unmask(mask(""), 16, 105, 30, 41, 78), false);
        // The property read runs inside doPrivileged so it still succeeds when a security manager
        // limits the calling code.
        debugOutput = (Boolean)AccessController.doPrivileged(new PrivilegedAction() {
            private static final String property = unmask("".toCharArray(), 110, 49, 93, 63, 94);
            
            @Override
            public Object run() {
                return Debug.getBooleanProperty(property, false);
            }
        });
        // Prints only when a debug stream exists, the s[1] topic is on and verifyCertChanges is
        // off; debugOutput picks which of the two lines is printed.
        if (ClientHandshaker.debugStream != null && Debug.isOn(ClientHandshaker.s[1]) && !ClientHandshaker.verifyCertChanges) {
            if (debugOutput) {
                System.out.println(unmask(mask(""), 16, 105, 30, 41, 78));
            }
            else {
                System.out.println(unmask(mask(""), 16, 105, 30, 41, 78));
            }
        }
    }
    
    /**
     * Keeps only the renegotiating flag; the engine, context and protocol list go to Handshaker
     * with two true flags.
     */
    ClientHandshaker(final SSLEngineImpl engine, final ContextParameters context, final ProtocolList protocols, final ProtocolVersion version, final boolean initial, final boolean renegotiating) {
        super(engine, context, protocols, true, true);
        this.renegotiating = renegotiating;
    }
    
    /**
     * Dispatches one incoming handshake message and enforces order: every type except HelloRequest
     * (0) must be higher than state, the highest type accepted so far. For example, after
     * ServerHello (2) and Certificate (11) state is 11, so a repeated ServerHello (2) is rejected
     * while ServerHelloDone (14) passes. A resumed session sets state to 19, which leaves only
     * Finished (20) acceptable.
     */
    @Override
    void handleMessage(final byte type, final int length) throws IOException {
        // The type != 0 exception lets a HelloRequest arrive at any point.
        if (this.state >= type && type != 0) {
            throw new SSLProtocolException(ClientHandshaker.s[82] + type);
        }
        switch (type) {
            case 0: {
                this.handleHelloRequest(new HelloRequest(this.input));
                break;
            }
            case 2: {
                this.serverHello(new ServerHelloMessage(this.input, length));
                break;
            }
            case 11: {
                // Anonymous and Kerberos suites send no server certificate, so receiving one
                // raises alert 10 (unexpected_message in TLS).
                if (this.keyExchangeType == CipherSuite.KeyExchange.K_DH_ANON || this.keyExchangeType == CipherSuite.KeyExchange.K_ECDH_ANON || this.keyExchangeType == CipherSuite.KeyExchange.K_KRB5 || this.keyExchangeType == CipherSuite.KeyExchange.K_KRB5_EXPORT) {
                    this.connection.fatal((byte)10, ClientHandshaker.s[78]);
                }
                // In delegated mode the chain is checked for shape here, but trust validation is
                // deferred to a CertVerifyTask stored under s[76]; processTasks waits for that key
                // in phase 14.
                if (this.delegatedMode) {
                    final CertificateMessage certificateMessage = new CertificateMessage(this.input);
                    final X509Certificate[] certificates = certificateMessage.getCertificates();
                    if (ClientHandshaker.debugStream != null && Debug.isOn(ClientHandshaker.s[1])) {
                        certificateMessage.print(System.out);
                    }
                    // An empty chain is fatal with alert 42 (bad_certificate), before
                    // certificates[0] is read below.
                    if (certificates.length == 0) {
                        this.connection.fatal((byte)42, ClientHandshaker.s[47]);
                    }
                    // Only exactly TLS 1.2 (== rather than >=) checks each certificate's signature
                    // algorithm against the ones we offered.
                    if (this.protocolVersion.number == ProtocolVersion.TLS12.number && !this.checkSignatureAlgorithms(certificates)) {
                        this.connection.fatal((byte)42, ClientHandshaker.s[50]);
                    }
                    final CertVerifyTask certVerifyTask = new CertVerifyTask(certificates);
                    this.tasks.put(ClientHandshaker.s[76], certVerifyTask);
                    // With verifyCertChanges on, the leaf certificate's digest must stay the same
                    // across renegotiation. The first handshake stores it, and a later one with no
                    // stored hash or a different digest is fatal with alert 40.
                    if (ClientHandshaker.verifyCertChanges) {
                        final MessageDigest md = CryptoUtil.newDigest();
                        byte[] digest = null;
                        try {
                            digest = md.digest(certificates[0].getEncoded());
                        }
                        catch (CertificateEncodingException ex) {
                            this.connection.fatal((byte)40, ClientHandshaker.s[48]);
                        }
                        if (this.renegotiating) {
                            if (this.connection.getPeerCertHash() == null || !MessageDigest.isEqual(this.connection.getPeerCertHash(), digest)) {
                                this.connection.fatal((byte)40, ClientHandshaker.s[51]);
                            }
                        }
                        else {
                            this.connection.setPeerCertHash(digest);
                        }
                    }
                    // The chain reaches the session before the deferred trust check has run.
                    this.session.setPeerCertificates(certificates);
                    this.serverPublicKey = certificates[0].getPublicKey();
                    if (Debug.isOn(ClientHandshaker.s[5])) {
                        Debug.println(Debug.logger, ClientHandshaker.s[86]);
                    }
                    break;
                }
                // Synchronous path: processCertificate validates the chain and stores it in the
                // session, and the leaf key is then read back from there.
                this.processCertificate(new CertificateMessage(this.input));
                this.serverPublicKey = this.session.getPeerCertificates()[0].getPublicKey();
                break;
            }
            case 12: {
                // Set before parsing, so every later choice between ephemeral and certificate keys
                // sees that a ServerKeyExchange arrived.
                this.serverKeyExchanged = true;
                switch (this.keyExchangeType) {
                    // Fixed DH and ECDH suites carry the server key in the certificate, so a
                    // ServerKeyExchange here is a protocol error.
                    case K_DH_RSA:
                    case K_DH_DSS:
                    case K_ECDH_ECDSA:
                    case K_ECDH_RSA: {
                        throw new SSLProtocolException(ClientHandshaker.s[79] + this.keyExchangeType);
                    }
                    case K_ECDH_ANON:
                    case K_ECDHE_ECDSA:
                    case K_ECDHE_RSA: {
                        try {
                            // The message is parsed with the certificate key, both hello randoms,
                            // our signature algorithms and the version. Any
                            // GeneralSecurityException from it ends the handshake through fatal.
                            this.processEcKeyExchange(new EcdhKeyExchangeMessage(this.input, this.serverPublicKey, this.clientRandom.bytes, this.serverRandom.bytes, this.getLocalSignatureAlgorithms(), this.protocolVersion));
                            break;
                        }
                        catch (GeneralSecurityException ex2) {
                            this.fatal(ClientHandshaker.s[83], ex2);
                            break;
                        }
                    }
                    case K_DHE_RSA:
                    case K_DHE_DSS: {
                        try {
                            // The DHE message also receives the record length and the suite's
                            // exportable flag.
                            this.processDhKeyExchange(new DhKeyExchangeMessage(this.input, this.serverPublicKey, this.clientRandom.bytes, this.serverRandom.bytes, length, this.getLocalSignatureAlgorithms(), this.protocolVersion, this.cipherSuite.exportable));
                            break;
                        }
                        catch (GeneralSecurityException ex3) {
                            this.fatal(ClientHandshaker.s[83], ex3);
                            break;
                        }
                    }
                    case K_DH_ANON: {
                        try {
                            // Anonymous DH has no certificate, so no server key or randoms are
                            // passed.
                            this.processDhKeyExchange(new DhKeyExchangeMessage(this.input, this.protocolVersion, this.cipherSuite.exportable));
                            break;
                        }
                        catch (GeneralSecurityException ex4) {
                            this.fatal(ClientHandshaker.s[83], ex4);
                            break;
                        }
                    }
                    case K_KRB5:
                    case K_KRB5_EXPORT: {
                        throw new SSLProtocolException(ClientHandshaker.s[75]);
                    }
                    case K_RSA:
                    case K_RSA_FIPS:
                    case K_RSA_EXPORT: {
                        try {
                            // RSA suites only reach this point with a temporary key;
                            // processRsaKeyExchange checks it against the certificate key.
                            this.processRsaKeyExchange(new RsaKeyExchangeMessage(this.input, this.serverPublicKey));
                            break;
                        }
                        catch (GeneralSecurityException ex5) {
                            this.fatal(ClientHandshaker.s[83], ex5);
                            break;
                        }
                    }
                    default: {
                        throw new SSLProtocolException(ClientHandshaker.s[84] + this.keyExchangeType);
                    }
                }
                break;
            }
            case 13: {
                // Anonymous suites may not ask for client authentication, so a CertificateRequest
                // for them fails the handshake.
                if (this.keyExchangeType == CipherSuite.KeyExchange.K_DH_ANON || this.keyExchangeType == CipherSuite.KeyExchange.K_ECDH_ANON) {
                    throw new SSLHandshakeException(ClientHandshaker.s[80]);
                }
                this.certRequest = new CertificateRequestMessage(this.input, this.protocolVersion);
                // From TLS 1.2 on, the request must list signature algorithms, and getSupported
                // must find some of them in supportedAlgorithms. The result is stored on both the
                // handshaker and the session, where CertificateVerify later selects from it.
                if (this.protocolVersion.number >= ProtocolVersion.TLS12.number) {
                    final Collection requested = this.certRequest.getSignatureAlgorithms();
                    if (requested == null || requested.isEmpty()) {
                        throw new SSLHandshakeException(ClientHandshaker.s[77]);
                    }
                    final Collection supported = SignatureAlgorithms.getSupported(this.supportedAlgorithms, requested);
                    if (supported.isEmpty()) {
                        throw new SSLHandshakeException(ClientHandshaker.s[85]);
                    }
                    this.setPeerSignatureAlgorithms(supported);
                    this.session.setPeerSignatureAlgorithms(supported);
                    break;
                }
                break;
            }
            case 14: {
                this.processServerHelloDone(new ServerHelloDoneMessage(this.input));
                break;
            }
            case 20: {
                this.processFinished(new FinishedMessage(this.protocolVersion, this.input, this.cipherSuite));
                break;
            }
            default: {
                throw new SSLProtocolException(ClientHandshaker.s[81] + type);
            }
        }
        // state only rises, so a HelloRequest (type 0) handled mid-handshake never lowers it.
        if (this.state < type) {
            this.state = type;
        }
    }
    
    /**
     * Starts a fresh handshake with kickstart only while state is below 1. Otherwise the request
     * is just printed when debugging is on.
     */
    private void handleHelloRequest(final HelloRequest helloRequest) throws IOException {
        if (ClientHandshaker.debugStream != null && Debug.isOn(ClientHandshaker.s[1])) {
            helloRequest.print(System.out);
        }
        if (this.state < 1) {
            this.kickstart();
        }
    }
    
    /**
     * Applies the server's choices in this order: anonymous-suite trust check, version, server
     * random, cipher suite and PRF hash, compression, renegotiation_info, then resumption or a new
     * session. The version goes into handshakeHash before the TLS 1.2 PRF hash is set from the
     * suite.
     */
    private void serverHello(final ServerHelloMessage serverHelloMessage) throws IOException {
        this.serverKeyExchanged = false;
        if (ClientHandshaker.debugStream != null && Debug.isOn(ClientHandshaker.s[1])) {
            serverHelloMessage.print(System.out);
        }
        // Anonymous suites bring no certificate, so the trust manager is asked up front with a
        // null chain and the key exchange name. A DummyX509TrustManager refuses anonymous suites
        // outright, and both exception types from checkServerTrusted produce the same
        // SSLHandshakeException.
        if (serverHelloMessage.cipherSuite.keyExchange == CipherSuite.KeyExchange.K_DH_ANON || serverHelloMessage.cipherSuite.keyExchange == CipherSuite.KeyExchange.K_ECDH_ANON) {
            final X509TrustManager trustManager = this.sslContext.getTrustManager();
            if (trustManager instanceof DummyX509TrustManager) {
                throw new SSLHandshakeException(ClientHandshaker.s[43] + serverHelloMessage.cipherSuite);
            }
            final String name = serverHelloMessage.cipherSuite.keyExchange.name;
            if (!this.delegatedMode) {
                try {
                    trustManager.checkServerTrusted(null, name);
                }
                catch (IllegalArgumentException ex) {
                    throw new SSLHandshakeException(ClientHandshaker.s[36] + trustManager.getClass().getName() + ClientHandshaker.s[30] + serverHelloMessage.cipherSuite);
                }
                catch (CertificateException ex2) {
                    throw new SSLHandshakeException(ClientHandshaker.s[36] + trustManager.getClass().getName() + ClientHandshaker.s[30] + serverHelloMessage.cipherSuite);
                }
            }
            // With verifyCertChanges on, a renegotiation onto an anonymous suite after a
            // certificate handshake (stored hash non-null) is fatal. A first anonymous handshake
            // stores a null hash, so any later certificate handshake fails the hash comparison.
            if (ClientHandshaker.verifyCertChanges) {
                if (this.renegotiating) {
                    if (this.connection.getPeerCertHash() != null) {
                        this.connection.fatal((byte)40, ClientHandshaker.s[24]);
                    }
                }
                else {
                    this.connection.setPeerCertHash(null);
                }
            }
        }
        final ProtocolVersion version = serverHelloMessage.protocolVersion;
        if (!this.isNegotiable(version)) {
            throw new SSLHandshakeException(ClientHandshaker.s[39] + version + ClientHandshaker.s[32] + ClientHandshaker.s[27]);
        }
        this.handshakeHash.setVersion(version);
        this.setVersion(version);
        this.serverRandom = serverHelloMessage.random;
        // A suite we did not offer, or cannot negotiate, gets alert 47 (illegal_parameter).
        if (!this.isNegotiable(serverHelloMessage.cipherSuite)) {
            this.connection.fatal((byte)47, ClientHandshaker.s[42] + serverHelloMessage.cipherSuite);
        }
        this.setCipherSuite(serverHelloMessage.cipherSuite);
        if (this.protocolVersion.number >= ProtocolVersion.TLS12.number) {
            this.handshakeHash.setPrfHashAlgorithm(this.cipherSuite.prf.getHashAlgorithm());
        }
        // Only compression method 0 (none) is accepted.
        if (serverHelloMessage.compressionMethod != 0) {
            this.connection.fatal((byte)47, ClientHandshaker.s[35] + serverHelloMessage.compressionMethod);
        }
        // On a first handshake, the server's renegotiation_info decides whether later
        // renegotiation counts as secure. When it is absent, modes 1 and 3 abort with alert 40,
        // while other modes only print a debug note.
        if (!this.renegotiating) {
            final boolean secure = this.checkRenegotiationInfo(serverHelloMessage);
            this.connection.setSecureRenegotiation(secure);
            if (!secure) {
                if (this.secureRenegotiationMode == 1 || this.secureRenegotiationMode == 3) {
                    this.connection.fatal((byte)40, ClientHandshaker.s[29]);
                }
                else if (ClientHandshaker.debugStream != null && Debug.isOn(ClientHandshaker.s[1])) {
                    System.out.println(ClientHandshaker.s[23]);
                }
            }
        }
        else if (this.connection.isSecureRenegotiation()) {
            this.verifyRenegotiation(serverHelloMessage);
        }
        else if (this.legacyRenegotiationMode == 1) {
            if (serverHelloMessage.extensions.get(ExtensionType.RENEGOTIATION_INFO) != null) {
                this.connection.fatal((byte)40, ClientHandshaker.s[38]);
            }
            if (ClientHandshaker.debugStream != null && Debug.isOn(ClientHandshaker.s[1])) {
                System.out.println(ClientHandshaker.s[31]);
            }
        }
        else {
            if (ClientHandshaker.debugStream != null && Debug.isOn(ClientHandshaker.s[1])) {
                System.out.println(ClientHandshaker.s[26]);
            }
            // Any other insecure renegotiation is refused. TLS 1.0 and later first send warning
            // 100 (no_renegotiation) and then alert 40; SSL 3.0 gets only alert 40.
            if (this.protocolVersion.number >= ProtocolVersion.TLS10.number) {
                this.connection.warning((byte)100);
                this.connection.fatal((byte)40, ClientHandshaker.s[41]);
            }
            else {
                this.connection.fatal((byte)40, ClientHandshaker.s[41]);
            }
        }
        // The server resumes our cached session by echoing its id. The suite and version must then
        // equal the cached ones. state is set to 19, so the next accepted message is the server's
        // Finished, and keys come from the saved master secret, either now or through a
        // MasterSecretTask in delegated mode.
        if (this.session != null) {
            if (this.session.getSessionIdentifier().equals(serverHelloMessage.sessionId)) {
                final CipherSuite suite = this.session.getSuite();
                if (this.cipherSuite != suite) {
                    throw new SSLProtocolException(ClientHandshaker.s[34]);
                }
                final ProtocolVersion sessionVersion = this.session.getProtocolVersion();
                if (this.protocolVersion != sessionVersion) {
                    throw new SSLProtocolException(ClientHandshaker.s[28]);
                }
                this.resumed = true;
                this.state = 19;
                if (this.delegatedMode) {
                    final MasterSecretTask masterSecretTask = new MasterSecretTask(this.session.getMasterSecret());
                    this.tasks.put(ClientHandshaker.s[22], masterSecretTask);
                    this.phase = 19;
                    if (Debug.isOn(ClientHandshaker.s[5])) {
                        Debug.println(Debug.logger, ClientHandshaker.s[37]);
                    }
                }
                else {
                    this.calculateKeys(this.session.getMasterSecret());
                }
                if (ClientHandshaker.debugStream != null && Debug.isOn(ClientHandshaker.s[19])) {
                    System.out.println(ClientHandshaker.s[25] + this.session);
                }
                return;
            }
            // A different id means the cached session is dropped; when new sessions are not
            // allowed, this is an SSLException.
            this.session = null;
            if (!this.newSessionAllowed) {
                throw new SSLException(ClientHandshaker.s[40]);
            }
        }
        // New session keyed by the server's id and the peer host and port; its keys are filled in
        // later by the key exchange.
        this.session = new SSLSessionImpl(this.protocolVersion, this.cipherSuite, this.getLocalSignatureAlgorithms(), serverHelloMessage.sessionId, this.connection.getPeerHost(), this.connection.getPeerPort());
        if (ClientHandshaker.debugStream != null && Debug.isOn(ClientHandshaker.s[1])) {
            System.out.println(ClientHandshaker.s[33] + this.cipherSuite);
        }
    }
    
    /**
     * Checks the temporary RSA key with verify against the certificate key and both randoms; a
     * failed check is fatal with alert 40. The key is then kept for encrypting the premaster
     * secret.
     */
    private void processRsaKeyExchange(final RsaKeyExchangeMessage rsaKeyExchangeMessage) throws IOException, GeneralSecurityException {
        if (ClientHandshaker.debugStream != null && Debug.isOn(ClientHandshaker.s[1])) {
            rsaKeyExchangeMessage.print(System.out);
        }
        if (!rsaKeyExchangeMessage.verify(this.serverPublicKey, this.clientRandom, this.serverRandom)) {
            this.connection.fatal((byte)40, ClientHandshaker.s[56]);
        }
        this.ephemeralPublicKey = rsaKeyExchangeMessage.getPublicKey();
    }
    
    /**
     * Stores the server's DH public value in both modes. Generating the client key pair over the
     * server's modulus and base is immediate when synchronous and deferred to DhKeyTask when
     * delegated.
     */
    private void processDhKeyExchange(final DhKeyExchangeMessage dhKeyExchangeMessage) throws IOException {
        if (ClientHandshaker.debugStream != null && Debug.isOn(ClientHandshaker.s[1])) {
            dhKeyExchangeMessage.print(System.out);
        }
        if (this.delegatedMode) {
            final DhKeyTask dhKeyTask = new DhKeyTask(dhKeyExchangeMessage.getModulus(), dhKeyExchangeMessage.getBase());
            this.tasks.put(ClientHandshaker.s[57], dhKeyTask);
            this.serverDhPublic = dhKeyExchangeMessage.getServerPublicKey();
            if (Debug.isOn(ClientHandshaker.s[5])) {
                Debug.println(Debug.logger, ClientHandshaker.s[58]);
            }
        }
        else {
            this.dhAgreement = new DhAgreement(dhKeyExchangeMessage.getModulus(), dhKeyExchangeMessage.getBase(), this.sslContext.getSecureRandom());
            this.serverDhPublic = dhKeyExchangeMessage.getServerPublicKey();
        }
    }
    
    /**
     * Keeps the server's ephemeral EC key. The client key pair on the same curve is generated at
     * once, or later by EcKeyTask in delegated mode.
     */
    private void processEcKeyExchange(final EcdhKeyExchangeMessage ecdhKeyExchangeMessage) throws IOException {
        if (ClientHandshaker.debugStream != null && Debug.isOn(ClientHandshaker.s[1])) {
            ecdhKeyExchangeMessage.print(System.out);
        }
        final ECPublicKey ecPublicKey = ecdhKeyExchangeMessage.getPublicKey();
        if (this.delegatedMode) {
            final EcKeyTask ecKeyTask = new EcKeyTask(ecPublicKey.getParams(), this.sslContext.getSecureRandom());
            this.tasks.put(ClientHandshaker.s[55], ecKeyTask);
            this.ephemeralPublicKey = ecPublicKey;
            if (Debug.isOn(ClientHandshaker.s[5])) {
                Debug.println(Debug.logger, ClientHandshaker.s[54]);
            }
        }
        else {
            this.ecAgreement = new EcAgreement(ecPublicKey.getParams(), this.sslContext.getSecureRandom());
            this.ephemeralPublicKey = ecPublicKey;
        }
    }
    
    /**
     * Answers ServerHelloDone. The client sends a Certificate if one was requested, then
     * ClientKeyExchange, CertificateVerify when a private key was chosen, and finally
     * ChangeCipherSpec and Finished. In delegated mode it only queues the client-auth and
     * premaster tasks, sets phase 14 and returns, leaving the sending to processTasks.
     */
    private void processServerHelloDone(final ServerHelloDoneMessage serverHelloDoneMessage) throws IOException {
        if (ClientHandshaker.debugStream != null && Debug.isOn(ClientHandshaker.s[1])) {
            serverHelloDoneMessage.print(System.out);
        }
        this.input.reset();
        PrivateKey privateKey = null;
        if (this.certRequest != null) {
            final X509ExtendedKeyManager keyManager = this.sslContext.getX509KeyManager();
            if (ClientHandshaker.debugStream != null && Debug.isOn(ClientHandshaker.s[1])) {
                System.out.println(ClientHandshaker.s[17] + keyManager.getClass().getName());
            }
            final ArrayList<String> list = new ArrayList<String>(4);
            // TLS certificate type 1 (rsa_sign) and 2 (dss_sign) become key type names, while 64
            // (ecdsa_sign) and every other code are dropped, so an ECDSA-only request yields no
            // key types. Duplicates are skipped; types {1, 64, 1} give a one-entry list.
            for (int i = 0; i < this.certRequest.types.length; ++i) {
                String keyType = null;
                switch (this.certRequest.types[i]) {
                    case 1: {
                        keyType = ClientHandshaker.s[12];
                        break;
                    }
                    case 2: {
                        keyType = ClientHandshaker.s[7];
                        break;
                    }
                    case 64: {
                        keyType = null;
                        break;
                    }
                    default: {
                        keyType = null;
                        break;
                    }
                }
                if (keyType != null && !list.contains(keyType)) {
                    list.add(keyType);
                }
            }
            String alias = null;
            final int size = list.size();
            // With no usable key type, no alias is chosen and no ClientAuthTask is stored, so the
            // client answers with an empty Certificate or, on SSL 3.0, a warning.
            if (size != 0) {
                final String[] array = list.toArray(new String[size]);
                if (this.delegatedMode) {
                    ClientAuthTask clientAuthTask = null;
                    try {
                        clientAuthTask = new ClientAuthTask(array, this.certRequest.getAuthorities());
                    }
                    catch (IOException ex) {
                        if (Debug.isOn(ClientHandshaker.s[5])) {
                            Debug.print(Debug.logger, ex.toString());
                            ex.printStackTrace();
                        }
                    }
                    if (clientAuthTask != null) {
                        this.tasks.put(ClientHandshaker.s[2], clientAuthTask);
                    }
                }
                else {
                    alias = keyManager.chooseClientAlias(array, this.certRequest.getAuthorities(), null);
                }
            }
            CertificateMessage certificateMessage = null;
            if (!this.delegatedMode) {
                if (alias != null) {
                    final X509Certificate[] certificateChain = keyManager.getCertificateChain(alias);
                    // A chain is used only if it is non-empty and its leaf has a public key. Only
                    // then is the private key fetched, which later enables CertificateVerify.
                    if (certificateChain != null && certificateChain.length != 0 && certificateChain[0].getPublicKey() != null) {
                        certificateMessage = new CertificateMessage(certificateChain);
                        privateKey = keyManager.getPrivateKey(alias);
                        this.session.setLocalPrivateKey(privateKey);
                        this.session.setLocalCertificates(certificateChain);
                    }
                }
                if (certificateMessage == null) {
                    // Without a usable chain, TLS 1.0 and later send an empty Certificate, while
                    // SSL 3.0 sends warning 41 (no_certificate) instead.
                    if (this.protocolVersion.number >= ProtocolVersion.TLS10.number) {
                        certificateMessage = new CertificateMessage(new X509Certificate[0]);
                    }
                    else {
                        this.connection.warning((byte)41);
                    }
                }
                if (certificateMessage != null) {
                    if (ClientHandshaker.debugStream != null && Debug.isOn(ClientHandshaker.s[1])) {
                        certificateMessage.print(System.out);
                    }
                    certificateMessage.send(this.output);
                }
            }
        }
        // PremasterTask's constructor already builds the RSA ClientKeyExchange for RSA suites.
        // Phase 14 makes processTasks wait for the queued tasks.
        if (this.delegatedMode) {
            final PremasterTask premasterTask = new PremasterTask();
            this.tasks.put(ClientHandshaker.s[14], premasterTask);
            this.phase = 14;
            if (Debug.isOn(ClientHandshaker.s[5])) {
                Debug.println(Debug.logger, ClientHandshaker.s[9]);
            }
            return;
        }
        HandshakeMessage keyExchangeMessage = null;
        switch (this.keyExchangeType) {
            case K_DH_RSA:
            // Fixed DH suites send a ClientKeyExchange with no public value.
            case K_DH_DSS: {
                keyExchangeMessage = new DhClientKeyExchange();
                break;
            }
            case K_DHE_RSA:
            case K_DHE_DSS:
            case K_DH_ANON: {
                // Ephemeral DH needs the agreement made from the ServerKeyExchange; a null value
                // means the server skipped that message.
                if (this.dhAgreement == null) {
                    throw new SSLProtocolException(ClientHandshaker.s[11]);
                }
                keyExchangeMessage = new DhClientKeyExchange(this.dhAgreement.getPublicKey());
                break;
            }
            // Static ECDH has no ServerKeyExchange, so the client key pair is generated here on
            // the curve of the server certificate's EC key.
            case K_ECDH_ECDSA:
            case K_ECDH_RSA: {
                if (this.serverPublicKey == null) {
                    throw new SSLProtocolException(ClientHandshaker.s[4]);
                }
                if (!(this.serverPublicKey instanceof ECPublicKey)) {
                    throw new SSLProtocolException(ClientHandshaker.s[0]);
                }
                final ECParameterSpec params = ((ECPublicKey)this.serverPublicKey).getParams();
                this.ecAgreement = new EcAgreement(params, this.sslContext.getSecureRandom());
                keyExchangeMessage = new EcdhClientKeyExchange(this.ecAgreement.getPublicKey());
                break;
            }
            case K_ECDHE_ECDSA:
            case K_ECDHE_RSA:
            case K_ECDH_ANON: {
                if (this.ecAgreement == null) {
                    throw new SSLProtocolException(ClientHandshaker.s[6]);
                }
                keyExchangeMessage = new EcdhClientKeyExchange(this.ecAgreement.getPublicKey());
                break;
            }
            case K_RSA:
            case K_RSA_FIPS:
            case K_RSA_EXPORT: {
                if (this.serverPublicKey == null) {
                    throw new SSLProtocolException(ClientHandshaker.s[4]);
                }
                PublicKey publicKey;
                // K_RSA and K_RSA_FIPS encrypt to the temporary key only if a ServerKeyExchange
                // came. For K_RSA_EXPORT, an RSA certificate key of at most 512 bits is used
                // directly, and a larger one requires the temporary key: a 1024-bit certificate
                // key with no ServerKeyExchange fails here.
                if (this.keyExchangeType == CipherSuite.KeyExchange.K_RSA || this.keyExchangeType == CipherSuite.KeyExchange.K_RSA_FIPS) {
                    publicKey = (this.serverKeyExchanged ? this.ephemeralPublicKey : this.serverPublicKey);
                }
                else if (this.serverPublicKey instanceof RSAPublicKey && CryptoUtil.keySize(this.serverPublicKey) <= 512) {
                    publicKey = this.serverPublicKey;
                }
                else {
                    if (this.ephemeralPublicKey == null) {
                        throw new SSLProtocolException(ClientHandshaker.s[16]);
                    }
                    publicKey = this.ephemeralPublicKey;
                }
                keyExchangeMessage = new RsaClientKeyExchange(this.protocolVersion, this.helloVersion, this.sslContext.getSecureRandom(), publicKey);
                break;
            }
            default: {
                throw new RuntimeException(ClientHandshaker.s[13] + this.keyExchangeType);
            }
        }
        if (ClientHandshaker.debugStream != null && Debug.isOn(ClientHandshaker.s[1])) {
            keyExchangeMessage.print(System.out);
        }
        // After the send, digestNow and flush run before CertificateVerify is built from
        // handshakeHash.
        keyExchangeMessage.send(this.output);
        this.output.digestNow();
        this.output.flush();
        SecretKey preMaster = null;
        // The premaster secret comes from the DH agreement with the server's public value, the
        // ECDH agreement with the certificate key (static) or the ephemeral key (ECDHE), or the
        // random secret that RsaClientKeyExchange generated and encrypted.
        switch (this.keyExchangeType) {
            case K_DHE_RSA:
            case K_DHE_DSS:
            case K_DH_ANON: {
                preMaster = this.dhAgreement.getAgreedSecret(this.serverDhPublic, true);
                break;
            }
            case K_ECDH_ECDSA:
            case K_ECDH_RSA: {
                preMaster = this.ecAgreement.getAgreedSecret(this.serverPublicKey);
                break;
            }
            case K_ECDHE_ECDSA:
            case K_ECDHE_RSA:
            case K_ECDH_ANON: {
                preMaster = this.ecAgreement.getAgreedSecret(this.ephemeralPublicKey);
                break;
            }
            case K_RSA:
            case K_RSA_FIPS:
            case K_RSA_EXPORT: {
                preMaster = ((RsaClientKeyExchange)keyExchangeMessage).preMaster;
                break;
            }
            default: {
                throw new IOException(ClientHandshaker.s[8] + this.keyExchangeType);
            }
        }
        // Set before CertificateVerify and Finished are built, since both take the session master
        // secret.
        this.setPreMasterSecret(preMaster, null);
        // CertificateVerify is sent only when a client private key was chosen. For TLS 1.2, the
        // signature algorithm is picked from the peer's allowed list to fit the key, and its hash
        // must have a non-empty name. Without a client key, TLS 1.2 clears the verify hash
        // instead.
        if (privateKey != null) {
            CertificateVerifyMessage certificateVerifyMessage = null;
            try {
                SignatureAlgorithms signatureAlgorithm = null;
                if (this.protocolVersion.number >= ProtocolVersion.TLS12.number) {
                    signatureAlgorithm = SignatureAlgorithms.select(this.getPeerSignatureAlgorithms(), privateKey.getAlgorithm(), privateKey);
                    if (signatureAlgorithm == null) {
                        throw new SSLHandshakeException(ClientHandshaker.s[3]);
                    }
                    final String hashName = SignatureAlgorithms.getHashName(signatureAlgorithm);
                    if (hashName == null || hashName.length() == 0) {
                        throw new SSLHandshakeException(ClientHandshaker.s[15]);
                    }
                    this.handshakeHash.setCertVerifyHash(hashName);
                }
                certificateVerifyMessage = new CertificateVerifyMessage(this.protocolVersion, this.handshakeHash, privateKey, this.session.getMasterSecret(), this.sslContext.getSecureRandom(), signatureAlgorithm);
            }
            catch (GeneralSecurityException ex3) {
                // A signing failure raises alert 40, with the exception as cause.
                this.connection.fatal((byte)40, ClientHandshaker.s[10], ex3);
            }
            if (ClientHandshaker.debugStream != null && Debug.isOn(ClientHandshaker.s[1])) {
                certificateVerifyMessage.print(System.out);
            }
            certificateVerifyMessage.send(this.output);
            this.output.digestNow();
        }
        else if (this.protocolVersion.number >= ProtocolVersion.TLS12.number) {
            this.handshakeHash.setCertVerifyHash(null);
        }
        this.sendFinished(false);
    }
    
    /**
     * Checks the server's Finished against handshakeHash and the master secret. The verify data is
     * stored on the connection before the result is checked, and a mismatch raises alert 47. On
     * resumption the server finishes first, so the client now sends its own ChangeCipherSpec and
     * Finished and ends in phase 20. A full new handshake instead caches the session in the client
     * session context when it is rejoinable.
     */
    private void processFinished(final FinishedMessage finishedMessage) throws IOException {
        if (ClientHandshaker.debugStream != null && Debug.isOn(ClientHandshaker.s[1])) {
            finishedMessage.print(System.out);
        }
        final boolean verified = finishedMessage.verify(this.handshakeHash, 2, this.session.getMasterSecret());
        this.connection.setPeerVerifyData(finishedMessage.getVerifyData());
        if (!verified) {
            this.connection.fatal((byte)47, ClientHandshaker.s[21]);
        }
        if (this.resumed) {
            this.input.reset();
            this.sendFinished(true);
            this.phase = 20;
        }
        this.session.setLastAccessed(System.currentTimeMillis());
        if (!this.resumed) {
            if (this.session.isRejoinable()) {
                if (ClientHandshaker.debugStream != null && Debug.isOn(ClientHandshaker.s[19])) {
                    System.out.println(ClientHandshaker.s[18]);
                }
                ((SessionContext)this.sslContext.engineGetClientSessionContext()).putSession(this.session);
            }
            else if (ClientHandshaker.debugStream != null && Debug.isOn(ClientHandshaker.s[19])) {
                System.out.println(ClientHandshaker.s[20] + this.session);
            }
        }
    }
    
    /**
     * Builds the client Finished, saves its verify data on the connection for the renegotiation
     * extension of a later ClientHello, and sends it after ChangeCipherSpec. Setting state to 19
     * leaves only the server's Finished (20) acceptable afterwards.
     */
    private void sendFinished(final boolean b) throws IOException {
        final FinishedMessage finishedMessage = new FinishedMessage(this.protocolVersion, this.handshakeHash, 1, this.session.getMasterSecret(), this.cipherSuite);
        this.connection.setVerifyData(finishedMessage.getVerifyData());
        this.sendChangeCipherAndFinish(finishedMessage, b);
        this.state = 19;
    }
    
    /**
     * Builds the ClientHello. It looks up a cached session by peer host and port and resumes it
     * only when the session is rejoinable and both its suite and the current version can be
     * negotiated. It then adjusts the suite list for resume-only and renegotiation cases, requires
     * at least one negotiable suite, and adds the renegotiation_info extension as needed. The
     * hello's random and extensions are kept for later checks.
     */
    @Override
    HandshakeMessage getKickstartMessage() throws SSLException {
        SessionId sessionId = SSLSessionImpl.nullSession.getSessionIdentifier();
        CipherSuiteList suites = this.getActiveCipherSuites();
        this.helloVersion = this.protocolVersion;
        this.session = ((SessionContext)this.sslContext.engineGetClientSessionContext()).get(this.connection.getPeerHost(), this.connection.getPeerPort());
        if (ClientHandshaker.debugStream != null && Debug.isOn(ClientHandshaker.s[19])) {
            if (this.session != null) {
                System.out.println(ClientHandshaker.s[69] + this.session + (this.session.isRejoinable() ? "" : ClientHandshaker.s[73]));
            }
            else {
                System.out.println(ClientHandshaker.s[71]);
            }
        }
        if (this.session != null) {
            // During renegotiation the previous server chain is saved; a session without a
            // verified peer simply leaves it null.
            if (!ClientHandshaker.debugOutput && this.renegotiating) {
                try {
                    this.serverCertChain = (X509Certificate[])this.session.getPeerCertificates();
                }
                catch (SSLPeerUnverifiedException ex) {}
            }
            if (this.session.isRejoinable()) {
                final CipherSuite suite = this.session.getSuite();
                // The version tested and advertised is the handshaker's current one, not the
                // version stored in the session.
                final ProtocolVersion version = this.protocolVersion;
                if (!this.isNegotiable(suite)) {
                    if (ClientHandshaker.debugStream != null && Debug.isOn(ClientHandshaker.s[19])) {
                        System.out.println(ClientHandshaker.s[68]);
                    }
                    this.session = null;
                }
                if (this.session != null && !this.isNegotiable(version)) {
                    if (ClientHandshaker.debugStream != null && Debug.isOn(ClientHandshaker.s[19])) {
                        System.out.println(ClientHandshaker.s[66]);
                    }
                    this.session = null;
                }
                if (this.session != null) {
                    if (ClientHandshaker.debugStream != null && (Debug.isOn(ClientHandshaker.s[1]) || Debug.isOn(ClientHandshaker.s[19]))) {
                        System.out.println(ClientHandshaker.s[72] + this.session);
                    }
                    sessionId = this.session.getSessionIdentifier();
                    this.helloVersion = version;
                    this.setVersion(this.helloVersion);
                }
                // When new sessions are forbidden, the hello offers only the cached suite, plus
                // the empty renegotiation_info suite on a first handshake if it was in the list.
                // For example, [A, B, SCSV] with cached suite B becomes [B, SCSV].
                if (!this.newSessionAllowed) {
                    if (this.session == null) {
                        throw new SSLException(ClientHandshaker.s[70]);
                    }
                    final ArrayList<CipherSuite> resumeSuites = new ArrayList<CipherSuite>(2);
                    resumeSuites.add(suite);
                    if (!this.renegotiating && suites.contains(CipherSuite.EMPTY_RENEGOTIATION_INFO)) {
                        resumeSuites.add(CipherSuite.EMPTY_RENEGOTIATION_INFO);
                    }
                    suites = new CipherSuiteList(resumeSuites);
                }
            }
            else {
                this.session = null;
            }
        }
        if (this.session == null && !this.newSessionAllowed) {
            throw new SSLHandshakeException(ClientHandshaker.s[67]);
        }
        // A renegotiating hello carries the real renegotiation_info extension, so the empty
        // renegotiation_info suite is removed; [A, SCSV, B] becomes [A, B].
        if (this.renegotiating && suites.contains(CipherSuite.EMPTY_RENEGOTIATION_INFO)) {
            final ArrayList<CipherSuite> remaining = new ArrayList<CipherSuite>(suites.size() - 1);
            for (final CipherSuite cipherSuite : suites.getSuites()) {
                if (cipherSuite != CipherSuite.EMPTY_RENEGOTIATION_INFO) {
                    remaining.add(cipherSuite);
                }
            }
            suites = new CipherSuiteList(remaining);
        }
        boolean found = false;
        final Iterator<CipherSuite> iterator = suites.getSuites().iterator();
        while (iterator.hasNext()) {
            if (this.isNegotiable(iterator.next())) {
                found = true;
                break;
            }
        }
        if (!found) {
            throw new SSLHandshakeException(ClientHandshaker.s[74]);
        }
        // Provider modes 1 and 2 restrict the suite list before it goes into the hello.
        if (ProviderSettings.mode == 1 || ProviderSettings.mode == 2) {
            suites.restrict();
        }
        final ClientHelloMessage clientHelloMessage = new ClientHelloMessage(this.sslContext.getSecureRandom(), this.helloVersion, sessionId, suites);
        this.requestExtensions = clientHelloMessage.extensions;
        this.clientRandom = clientHelloMessage.random;
        // A renegotiation carries our previous Finished verify data. A first handshake adds the
        // empty extension only when the signalling suite is not already in the list, so exactly
        // one of the two is sent.
        if (this.renegotiating) {
            clientHelloMessage.extensions.add(new RenegotiationExtension(this.connection.getVerifyData()));
        }
        else if (!suites.contains(CipherSuite.EMPTY_RENEGOTIATION_INFO)) {
            clientHelloMessage.extensions.add(RenegotiationExtension.EMPTY);
        }
        return clientHelloMessage;
    }
    
    /**
     * Any alert received during the handshake ends it: the description is printed when debugging
     * and thrown in an SSLProtocolException, so this never returns normally.
     */
    @Override
    void handshakeAlert(final byte b) throws SSLProtocolException {
        final String description = AlertFactory.alertDescription(b);
        if (ClientHandshaker.debugStream != null && Debug.isOn(ClientHandshaker.s[1])) {
            System.out.println(ClientHandshaker.s[64] + description);
        }
        throw new SSLProtocolException(ClientHandshaker.s[65] + description);
    }
    
    /**
     * Synchronous counterpart of CertVerifyTask. It rejects empty chains, checks signature
     * algorithms on TLS 1.2, asks the trust manager to validate the chain, maps a refusal to an
     * alert, applies the leaf-hash rule and stores the chain in the session.
     */
    private void processCertificate(final CertificateMessage certificateMessage) throws IOException {
        if (ClientHandshaker.debugStream != null && Debug.isOn(ClientHandshaker.s[1])) {
            certificateMessage.print(System.out);
        }
        final X509Certificate[] certificates = certificateMessage.getCertificates();
        if (certificates.length == 0) {
            this.connection.fatal((byte)42, ClientHandshaker.s[47]);
        }
        if (this.protocolVersion.number == ProtocolVersion.TLS12.number && !this.checkSignatureAlgorithms(certificates)) {
            this.connection.fatal((byte)42, ClientHandshaker.s[50]);
        }
        final X509TrustManager trustManager = this.sslContext.getTrustManager();
        try {
            String name;
            // An export RSA suite with no ServerKeyExchange is validated as plain K_RSA, because
            // the certificate key itself will encrypt the premaster secret.
            if (this.keyExchangeType == CipherSuite.KeyExchange.K_RSA_EXPORT && !this.serverKeyExchanged) {
                name = CipherSuite.KeyExchange.K_RSA.name;
            }
            else {
                name = this.keyExchangeType.name;
            }
            final String identificationAlgorithm = this.connection.getIdentificationAlgorithm();
            // Only an ExtendedTrustManager receives the peer host and the identification
            // algorithm. With a plain X509TrustManager a set identification algorithm cannot be
            // honoured, so it becomes a RuntimeException. Both paths pass a cloned array, so the
            // trust manager cannot modify the chain kept here.
            if (trustManager instanceof ExtendedTrustManager) {
                ((ExtendedTrustManager)trustManager).checkServerTrusted(certificates.clone(), name, this.connection.getPeerHost(), identificationAlgorithm);
            }
            else {
                if (identificationAlgorithm != null) {
                    throw new RuntimeException(ClientHandshaker.s[53]);
                }
                trustManager.checkServerTrusted((certificates != null) ? certificates.clone() : certificates, name);
            }
        }
        catch (CertificateException ex) {
            // The exception text selects alert 45 (certificate_expired) or 44
            // (certificate_revoked); 46 (certificate_unknown) is the fallback, and it is also used
            // when the message is null.
            final String message = ex.getMessage();
            if (message != null) {
                if (message.contains(ClientHandshaker.s[49]) || message.contains(ClientHandshaker.s[52])) {
                    this.connection.fatal((byte)45, ex);
                }
                if (message.contains(ClientHandshaker.s[46])) {
                    this.connection.fatal((byte)44, ex);
                }
            }
            this.connection.fatal((byte)46, ex);
        }
        // Same leaf-digest rule as the delegated branch of handleMessage: stored on a first
        // handshake, compared on renegotiation.
        if (ClientHandshaker.verifyCertChanges) {
            final MessageDigest md = CryptoUtil.newDigest();
            byte[] digest = null;
            try {
                digest = md.digest(certificates[0].getEncoded());
            }
            catch (CertificateEncodingException ex2) {
                this.connection.fatal((byte)40, ClientHandshaker.s[48]);
            }
            if (this.renegotiating) {
                if (this.connection.getPeerCertHash() == null || !MessageDigest.isEqual(this.connection.getPeerCertHash(), digest)) {
                    this.connection.fatal((byte)40, ClientHandshaker.s[51]);
                }
            }
            else {
                this.connection.setPeerCertHash(digest);
            }
        }
        this.session.setPeerCertificates(certificates);
    }
    
    /**
     * First-handshake test of the server's renegotiation_info. Absent returns false (insecure).
     * Present and empty returns true. Any data is fatal with alert 40, since there is no earlier
     * Finished for it to match.
     */
    private boolean checkRenegotiationInfo(final ServerHelloMessage serverHelloMessage) throws IOException {
        boolean b = false;
        final RenegotiationExtension renegotiationExtension = (RenegotiationExtension)serverHelloMessage.extensions.get(ExtensionType.RENEGOTIATION_INFO);
        if (renegotiationExtension == null) {
            return b;
        }
        if (renegotiationExtension.dataLength == 0) {
            b = true;
        }
        else {
            if (ClientHandshaker.debugStream != null && Debug.isOn(ClientHandshaker.s[1])) {
                System.out.println(ClientHandshaker.s[63]);
            }
            this.connection.fatal((byte)40, ClientHandshaker.s[63]);
        }
        return b;
    }
    
    /**
     * Advances delegated mode by phase. Phase 14 waits for all five task keys, then sends
     * Certificate and ClientKeyExchange and moves to 16. Phase 16 sends CertificateVerify when the
     * client-auth task found a key, then moves to 15. Phase 15 waits for the premaster task, then
     * sends Finished and moves to 20. Task status 0 means pending, 1 done and 2 failed.
     */
    @Override
    ProtoSSLEngineResult.Status processTasks() throws IOException {
        switch (this.phase) {
            case 14: {
                if (this.isTaskDone(ClientHandshaker.s[76]) && this.isTaskDone(ClientHandshaker.s[57]) && this.isTaskDone(ClientHandshaker.s[55]) && this.isTaskDone(ClientHandshaker.s[2]) && this.isTaskDone(ClientHandshaker.s[88])) {
                    CertificateMessage certificateMessage = null;
                    // A client-auth task with no chain leads to an empty Certificate on TLS 1.0
                    // and later, or warning 41 on SSL 3.0, as in the synchronous path.
                    if (this.certRequest != null) {
                        final ClientAuthTask clientAuthTask = (ClientAuthTask)this.tasks.get(ClientHandshaker.s[2]);
                        final X509Certificate[] certificates = clientAuthTask.getCertificateChain();
                        if (certificates != null) {
                            certificateMessage = new CertificateMessage(certificates);
                            this.session.setLocalCertificates(certificates);
                        }
                        else if (this.protocolVersion.number >= ProtocolVersion.TLS10.number) {
                            certificateMessage = new CertificateMessage(new X509Certificate[0]);
                        }
                        else {
                            this.connection.warning((byte)41);
                        }
                    }
                    HandshakeMessage keyExchangeMessage = null;
                    // RSA reuses the message PremasterTask already built. DHE and ECDHE read the
                    // agreements written by the key tasks. Static ECDH generates its key pair here
                    // on the server certificate's curve.
                    if (this.keyExchangeType == CipherSuite.KeyExchange.K_RSA || this.keyExchangeType == CipherSuite.KeyExchange.K_RSA_FIPS || this.keyExchangeType == CipherSuite.KeyExchange.K_RSA_EXPORT) {
                        final PremasterTask premasterTask = (PremasterTask)this.tasks.get(ClientHandshaker.s[14]);
                        keyExchangeMessage = premasterTask.getKeyExchange();
                    }
                    else if (this.keyExchangeType == CipherSuite.KeyExchange.K_DHE_RSA || this.keyExchangeType == CipherSuite.KeyExchange.K_DHE_DSS || this.keyExchangeType == CipherSuite.KeyExchange.K_DH_ANON) {
                        final DhKeyTask dhKeyTask = (DhKeyTask)this.tasks.get(ClientHandshaker.s[57]);
                        keyExchangeMessage = new DhClientKeyExchange(this.dhAgreement.getPublicKey());
                    }
                    else if (this.keyExchangeType == CipherSuite.KeyExchange.K_DH_RSA || this.keyExchangeType == CipherSuite.KeyExchange.K_DH_DSS) {
                        keyExchangeMessage = new DhClientKeyExchange();
                    }
                    else if (this.keyExchangeType == CipherSuite.KeyExchange.K_ECDHE_RSA || this.keyExchangeType == CipherSuite.KeyExchange.K_ECDHE_ECDSA || this.keyExchangeType == CipherSuite.KeyExchange.K_ECDH_ANON) {
                        final EcKeyTask ecKeyTask = (EcKeyTask)this.tasks.get(ClientHandshaker.s[55]);
                        keyExchangeMessage = new EcdhClientKeyExchange(this.ecAgreement.getPublicKey());
                    }
                    else if (this.keyExchangeType == CipherSuite.KeyExchange.K_ECDH_RSA || this.keyExchangeType == CipherSuite.KeyExchange.K_ECDH_ECDSA) {
                        this.ecAgreement = new EcAgreement(((ECPublicKey)this.serverPublicKey).getParams(), this.sslContext.getSecureRandom());
                        keyExchangeMessage = new EcdhClientKeyExchange(this.ecAgreement.getPublicKey());
                    }
                    else {
                        throw new RuntimeException(ClientHandshaker.s[13] + this.keyExchangeType);
                    }
                    if (certificateMessage != null) {
                        if (ClientHandshaker.debugStream != null && Debug.isOn(ClientHandshaker.s[1])) {
                            certificateMessage.print(System.out);
                        }
                        certificateMessage.send(this.output);
                    }
                    if (ClientHandshaker.debugStream != null && Debug.isOn(ClientHandshaker.s[1])) {
                        keyExchangeMessage.print(System.out);
                    }
                    keyExchangeMessage.send(this.output);
                    this.output.digestNow();
                    this.output.flush();
                    // Returning HS_NEED_WRAP lets the engine send what was written; the next call
                    // continues at phase 16.
                    this.phase = 16;
                    return ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                }
                return ProtoSSLEngineResult.Status.HS_NEED_TASK;
            }
            case 16: {
                final ClientAuthTask clientAuthTask = (ClientAuthTask)this.tasks.get(ClientHandshaker.s[2]);
                if (clientAuthTask != null) {
                    final PrivateKey privateKey = clientAuthTask.getPrivateKey();
                    clientAuthTask.getSigAlgName();
                    // Without a private key, no CertificateVerify is sent and control falls
                    // through into phase 15 in the same call.
                    if (privateKey != null) {
                        CertificateVerifyMessage certificateVerifyMessage = null;
                        try {
                            SignatureAlgorithms signatureAlgorithm = null;
                            if (this.protocolVersion.number >= ProtocolVersion.TLS12.number) {
                                signatureAlgorithm = SignatureAlgorithms.select(this.getPeerSignatureAlgorithms(), privateKey.getAlgorithm(), privateKey);
                                if (signatureAlgorithm == null) {
                                    throw new SSLHandshakeException(ClientHandshaker.s[3]);
                                }
                                this.handshakeHash.setCertVerifyHash(SignatureAlgorithms.getHashName(signatureAlgorithm));
                            }
                            certificateVerifyMessage = new CertificateVerifyMessage(this.protocolVersion, this.handshakeHash, privateKey, this.session.getMasterSecret(), this.sslContext.getSecureRandom(), signatureAlgorithm);
                        }
                        catch (GeneralSecurityException ex) {
                            if (Debug.isOn(ClientHandshaker.s[5])) {
                                Debug.print(Debug.logger, ex.toString());
                                ex.printStackTrace();
                            }
                            this.connection.fatal((byte)40, ClientHandshaker.s[10], ex);
                        }
                        if (ClientHandshaker.debugStream != null && Debug.isOn(ClientHandshaker.s[1])) {
                            certificateVerifyMessage.print(System.out);
                        }
                        certificateVerifyMessage.send(this.output);
                        this.output.digestNow();
                        this.output.flush();
                        this.phase = 15;
                        return ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                    }
                }
                this.phase = 15;
            }
            case 15: {
                final PremasterTask premasterTask = (PremasterTask)this.tasks.get(ClientHandshaker.s[14]);
                // Status 0 keeps asking for the task to run, 1 sends Finished and finishes, and 2
                // turns the task's failure into an SSLException.
                switch (premasterTask.getStatus()) {
                    case 0: {
                        return ProtoSSLEngineResult.Status.HS_NEED_TASK;
                    }
                    case 1: {
                        this.sendFinished(false);
                        this.phase = 20;
                        return ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                    }
                    case 2: {
                        throw new SSLException(ClientHandshaker.s[87]);
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 19: {
                break;
            }
            case 20: {
                return ProtoSSLEngineResult.Status.OK;
            }
            default: {
                return ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
            }
        }
        // a resumed session may still be deriving its keys
        final DelegatedTask delegatedTask = this.tasks.get(ClientHandshaker.s[22]);
        if (delegatedTask != null && delegatedTask.getStatus() == 0) {
            return ProtoSSLEngineResult.Status.HS_NEED_TASK;
        }
        return ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
    }
    
    /**
     * Reports what the engine must do next. Pending unwrap comes first, then any waiting delegated
     * task, and only then the phase: -1 and 14 to 16 need a wrap, 20 is finished, and 19 and
     * everything else wait for input.
     */
    @Override
    ProtoSSLEngineResult.Status getHandshakeStatus() {
        ProtoSSLEngineResult.Status status;
        if (this.needsUnwrap()) {
            status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
        }
        else if (this.getDelegatedTask() != null) {
            status = ProtoSSLEngineResult.Status.HS_NEED_TASK;
        }
        else {
            switch (this.phase) {
                case -1: {
                    status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                    break;
                }
                case 14:
                case 15:
                case 16: {
                    status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                    break;
                }
                case 20: {
                    status = ProtoSSLEngineResult.Status.HS_FINISHED;
                    break;
                }
                case 19: {
                    status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
                    break;
                }
                default: {
                    status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
                    break;
                }
            }
        }
        if (Debug.isOn(ClientHandshaker.s[5])) {
            Debug.println(Debug.logger, ClientHandshaker.s[44] + status + ClientHandshaker.s[45] + this.getPhaseName(this.phase));
        }
        return status;
    }
    
    /**
     * Returns false if some certificate in the chain uses a signature algorithm we did not offer.
     * It returns true when our hello carried no extensions, no signature_algorithms extension, or
     * a null list. Names are compared ignoring case: with chain [SHA256withRSA, SHA1withRSA] and
     * only SHA256withRSA offered, the second entry fails and the caller raises alert 42.
     */
    private boolean checkSignatureAlgorithms(final X509Certificate[] array) {
        if (ClientHandshaker.debugStream != null && Debug.isOn(ClientHandshaker.s[1])) {
            ClientHandshaker.debugStream.println(ClientHandshaker.s[60]);
        }
        if (this.requestExtensions != null && !this.requestExtensions.getExtensions().isEmpty()) {
            final SignatureAlgorithmsExtension signatureAlgorithmsExtension = (SignatureAlgorithmsExtension)this.requestExtensions.get(ExtensionType.SIGNATURE_ALGORITHMS);
            if (signatureAlgorithmsExtension == null) {
                return true;
            }
            final Collection algorithms = signatureAlgorithmsExtension.getAlgorithms();
            if (algorithms == null) {
                return true;
            }
            for (int i = 0; i < array.length; ++i) {
                final String sigAlgName = array[i].getSigAlgName();
                boolean found = false;
                final Iterator<SignatureAlgorithms> iterator = (Iterator<SignatureAlgorithms>)algorithms.iterator();
                while (iterator.hasNext()) {
                    if (iterator.next().getName().equalsIgnoreCase(sigAlgName)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    if (ClientHandshaker.debugStream != null && Debug.isOn(ClientHandshaker.s[1])) {
                        ClientHandshaker.debugStream.println(ClientHandshaker.s[62]);
                        ClientHandshaker.debugStream.println(ClientHandshaker.s[59] + sigAlgName + ClientHandshaker.s[61]);
                    }
                    return false;
                }
            }
            return true;
        }
        return true;
    }
    
    // single-character strings get an extra mask on their only character
    private static char[] mask(final String text) {
        // The array is changed in place and returned. Empty arrays and arrays of two or more
        // characters come back unchanged, and the loop runs only once because length is never 0 at
        // that point.
        final char[] chars = text.toCharArray();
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
        chars[0] ^= 0x4e;
        return chars;
    }
    
    // xors each character with one of five keys, chosen by its position
    private static String unmask(final char[] chars, final int key0, final int key1, final int key2, final int key3, final int key4) {
        // The key is chosen by index % 5, so positions 0, 5 and 10 use key0 and position 7 uses
        // key2. The array is overwritten in place, and interning makes equal results share one
        // String instance.
        if (chars.length == 0) {
            return "";
        }
        int index = 0;
        do {
            int key;
            switch (index % 5) {
                case 0: {
                    key = key0;
                    break;
                }
                case 1: {
                    key = key1;
                    break;
                }
                case 2: {
                    key = key2;
                    break;
                }
                case 3: {
                    key = key3;
                    break;
                }
                default: {
                    key = key4;
                    break;
                }
            }
            chars[index] = (char)(chars[index] ^ key);
            ++index;
        } while (index < chars.length);
        return new String(chars).intern();
    }
    
    /**
     * Trust check of the server chain, run off the handshake thread in delegated mode.
     * handleMessage stores it under s[76], and processTasks phase 14 waits until it is done.
     */
    class CertVerifyTask extends DelegatedTask implements Runnable
    {
        private X509Certificate[] certChain;
        /**
         * Null unless setAuthType is called; run then derives it from the suite.
         */
        private String authType;
        static final String text1;
        static final String text2;
        private static final String[] decoded;
        
        static {
            text2 = unmask("".toCharArray(), 48, 59, 17, 113, 45);
            text1 = unmask("".toCharArray(), 48, 59, 17, 113, 45);
            String[] decodedParts = new String[4];
            for (int index = 0; index < decodedParts.length; index++) {
                decodedParts[index] = unmask("".toCharArray(), 48, 59, 17, 113, 45);
            }
            decoded = decodedParts;
        }
        
        CertVerifyTask(X509Certificate[] cc) {
            this.certChain = cc;
        }
        
        void setAuthType(final String authType) {
            this.authType = authType;
        }
        
        /**
         * Runs at most once per task, since it only acts while status is 0. Success sets status 1.
         * A CertificateException picks an alert the same way processCertificate does, then records
         * the failure and sets status 2.
         */
        @Override
        public void run() {
            if (this.status == 0) {
                final X509TrustManager trustManager = ClientHandshaker.this.sslContext.getTrustManager();
                // The auth type is worked out at run time, so for K_RSA_EXPORT it reflects whether
                // a ServerKeyExchange had arrived by then.
                if (this.authType == null) {
                    if (ClientHandshaker.this.keyExchangeType == CipherSuite.KeyExchange.K_RSA_EXPORT && !ClientHandshaker.this.serverKeyExchanged) {
                        this.authType = CipherSuite.KeyExchange.K_RSA.name;
                    }
                    else {
                        this.authType = ClientHandshaker.this.keyExchangeType.name;
                    }
                }
                try {
                    if (trustManager instanceof ExtendedTrustManager) {
                        ((ExtendedTrustManager)trustManager).checkServerTrusted(this.certChain, this.authType, ClientHandshaker.this.connection.getPeerHost(), ClientHandshaker.this.connection.getIdentificationAlgorithm());
                    }
                    else {
                        trustManager.checkServerTrusted(this.certChain, this.authType);
                    }
                    this.status = 1;
                }
                catch (CertificateException ex) {
                    if (Debug.isOn(CertVerifyTask.decoded[1])) {
                        Debug.print(Debug.logger, ex.toString());
                        ex.printStackTrace();
                    }
                    // An IOException from fatal is caught and only logged, so run() still records
                    // the failure and sets status 2 instead of throwing.
                    try {
                        final String message = ex.getMessage();
                        if (message != null) {
                            if (message.contains(CertVerifyTask.decoded[3]) || message.contains(CertVerifyTask.decoded[0])) {
                                ClientHandshaker.this.connection.fatal((byte)45, ex);
                            }
                            if (message.contains(CertVerifyTask.decoded[2])) {
                                ClientHandshaker.this.connection.fatal((byte)44, ex);
                            }
                        }
                        ClientHandshaker.this.connection.fatal((byte)46, ex);
                    }
                    catch (IOException ex2) {
                        if (Debug.isOn(CertVerifyTask.decoded[1])) {
                            Debug.print(Debug.logger, ex2.toString());
                            ex2.printStackTrace();
                        }
                    }
                    this.failure = (IOException)new IOException(ex.getMessage()).initCause(ex);
                    this.status = 2;
                }
            }
        }
    }
    
    /**
     * Builds the client DH agreement in delegated mode and writes it to dhAgreement, which
     * processTasks phase 14 and PremasterTask read afterwards.
     */
    class DhKeyTask extends DelegatedTask implements Runnable
    {
        BigInteger modulus;
        BigInteger base;
        boolean done;
        static final String text;
        
        static {
            text = unmask("".toCharArray(), 10, 116, 97, 103, 35);
        }
        
        DhKeyTask(final BigInteger modulus, final BigInteger base) {
            this.modulus = modulus;
            this.base = base;
        }
        
        @Override
        public void run() {
            if (this.status == 0) {
                ClientHandshaker.this.dhAgreement = new DhAgreement(this.modulus, this.base, ClientHandshaker.this.sslContext.getSecureRandom());
                this.status = 1;
            }
        }
    }
    
    /**
     * Builds the client EC agreement on the server's curve in delegated mode and writes it to
     * ecAgreement, whose presence makes PremasterTask take the EC branch.
     */
    class EcKeyTask extends DelegatedTask implements Runnable
    {
        ECParameterSpec ecSpec;
        SecureRandom random;
        boolean done;
        static final String text;
        
        static {
            text = unmask("".toCharArray(), 79, 101, 36, 25, 113);
        }
        
        EcKeyTask(final ECParameterSpec ecSpec, final SecureRandom random) {
            this.ecSpec = ecSpec;
            this.random = random;
        }
        
        @Override
        public void run() {
            if (this.status == 0) {
                ClientHandshaker.this.ecAgreement = new EcAgreement(this.ecSpec, this.random);
                this.status = 1;
            }
        }
    }
    
    /**
     * Produces the premaster secret in delegated mode. RSA suites prepare their ClientKeyExchange
     * in the constructor. Other suites compute the secret in run() from the agreement created by a
     * key task.
     */
    class PremasterTask extends DelegatedTask implements Runnable
    {
        /**
         * Null for non-RSA suites, which makes run() use an agreement instead.
         */
        HandshakeMessage keyExchange;
        static final String text;
        private static final String[] decoded;
        
        static {
            text = unmask("".toCharArray(), 120, 1, 3, 25, 98);
            String[] decodedParts = new String[2];
            for (int index = 0; index < decodedParts.length; index++) {
                decodedParts[index] = unmask("".toCharArray(), 120, 1, 3, 25, 98);
            }
            decoded = decodedParts;
        }
        
        PremasterTask() throws IOException {
            if (ClientHandshaker.this.keyExchangeType == CipherSuite.KeyExchange.K_RSA || ClientHandshaker.this.keyExchangeType == CipherSuite.KeyExchange.K_RSA_FIPS || ClientHandshaker.this.keyExchangeType == CipherSuite.KeyExchange.K_RSA_EXPORT) {
                // The temporary RSA key is used only when a ServerKeyExchange arrived; otherwise
                // the certificate key is used.
                final PublicKey publicKey = ClientHandshaker.this.serverKeyExchanged ? ClientHandshaker.this.ephemeralPublicKey : ClientHandshaker.this.serverPublicKey;
                this.keyExchange = new RsaClientKeyExchange(ClientHandshaker.this.protocolVersion, ClientHandshaker.this.range.helloVersion, ClientHandshaker.this.sslContext.getSecureRandom(), publicKey);
            }
        }
        
        HandshakeMessage getKeyExchange() {
            return this.keyExchange;
        }
        
        /**
         * For RSA the secret is the one generated inside the prepared message. An IOException from
         * the agreement records the failure with status 2. A non-null secret is handed to
         * setPreMasterSecret and status becomes 1, which lets processTasks phase 15 send Finished.
         */
        @Override
        public void run() {
            if (this.status == 0) {
                SecretKey preMaster = null;
                if (this.keyExchange != null) {
                    preMaster = ((RsaClientKeyExchange)this.keyExchange).preMaster;
                }
                else {
                    try {
                        // an EC agreement for the ECDH suites, else the DH one
                        preMaster = (ClientHandshaker.this.ecAgreement != null)
                                ? ClientHandshaker.this.ecAgreement.getAgreedSecret(ClientHandshaker.this.serverKeyExchanged ? ClientHandshaker.this.ephemeralPublicKey : ClientHandshaker.this.serverPublicKey)
                                : ClientHandshaker.this.dhAgreement.getAgreedSecret(ClientHandshaker.this.serverDhPublic, true);
                    }
                    catch (IOException ex) {
                        this.failure = (IOException)new IOException(ex.getMessage()).initCause(ex);
                        this.status = 2;
                        if (ClientHandshaker.debugStream != null && Debug.isOn(PremasterTask.decoded[0])) {
                            Debug.print(Debug.logger, PremasterTask.decoded[1]);
                        }
                    }
                }
                if (preMaster != null) {
                    ClientHandshaker.this.setPreMasterSecret(preMaster, null);
                    this.status = 1;
                }
            }
        }
    }
    
    /**
     * Chooses the client certificate in delegated mode, using the key types and issuers from the
     * CertificateRequest. processTasks reads the chain in phase 14 and the private key in phase
     * 16.
     */
    class ClientAuthTask extends DelegatedTask implements Runnable
    {
        private X509Certificate[] certChain;
        private PrivateKey privateKey;
        private String[] keyTypes;
        private X500Principal[] issuers;
        static final String text;
        private boolean preferredFound;
        private String sigAlgName;
        private static final String[] decoded;
        
        static {
            text = unmask("".toCharArray(), 68, 61, 59, 84, 112);
            String[] decodedParts = new String[4];
            for (int index = 0; index < decodedParts.length; index++) {
                decodedParts[index] = unmask("".toCharArray(), 68, 61, 59, 84, 112);
            }
            decoded = decodedParts;
        }
        
        ClientAuthTask(final String[] keyTypes, final X500Principal[] issuers) {
            this.keyTypes = keyTypes;
            this.issuers = issuers;
        }
        
        @Override
        public void run() {
            // Status becomes 1 even when no alias is found; the chain and key then stay null, and
            // the client sends an empty Certificate and no CertificateVerify.
            if (this.status == 0) {
                final X509ExtendedKeyManager keyManager = ClientHandshaker.this.sslContext.getX509KeyManager();
                final String aliasName = keyManager.chooseClientAlias(this.keyTypes, this.issuers, null);
                if (aliasName != null) {
                    this.certChain = keyManager.getCertificateChain(aliasName);
                    final PublicKey publicKey = this.certChain[0].getPublicKey();
                    if (publicKey instanceof ECPublicKey) {
                        // the curve check result is not used
                        EcUtil.isSupported(EcUtil.getCurveId(((ECPublicKey)publicKey).getParams()));
                        // The name is upper-cased before the contains checks. The scan stops at
                        // type 64 when the name contains decoded[0], without marking a preference.
                        // It sets preferredFound at type 66 with decoded[0] or at type 65 with
                        // decoded[2].
                        this.sigAlgName = this.certChain[0].getSigAlgName().toUpperCase();
                        for (int n = 0; n < ClientHandshaker.this.certRequest.types.length && (ClientHandshaker.this.certRequest.types[n] != 64 || !this.sigAlgName.contains(ClientAuthTask.decoded[0])); ++n) {
                            if (ClientHandshaker.this.certRequest.types[n] == 66 && this.sigAlgName.contains(ClientAuthTask.decoded[0])) {
                                this.preferredFound = true;
                                break;
                            }
                            if (ClientHandshaker.this.certRequest.types[n] == 65 && this.sigAlgName.contains(ClientAuthTask.decoded[2])) {
                                this.preferredFound = true;
                                break;
                            }
                        }
                        if (this.preferredFound && ClientHandshaker.debugStream != null && Debug.isOn(ClientAuthTask.decoded[3])) {
                            System.out.println(ClientAuthTask.decoded[1]);
                        }
                    }
                    // The private key is also stored in the session.
                    this.privateKey = keyManager.getPrivateKey(aliasName);
                    ClientHandshaker.this.session.setLocalPrivateKey(this.privateKey);
                }
                this.status = 1;
            }
        }
        
        /**
         * Null when no alias was chosen; processTasks then skips CertificateVerify.
         */
        public PrivateKey getPrivateKey() {
            return this.privateKey;
        }
        
        public X509Certificate[] getCertificateChain() {
            return this.certChain;
        }
        
        /**
         * True only for an EC client key whose signature algorithm matched a type 65 or 66 entry
         * in the request.
         */
        public boolean isPreferred() {
            return this.preferredFound;
        }
        
        /**
         * Set only for EC client keys, in upper case; null otherwise.
         */
        public String getSigAlgName() {
            return this.sigAlgName;
        }
    }
}
