/*
 * Defines the TLS handshake messages; each writes its own body and, through a parse constructor,
 * reads one from a HandshakeInStream. send() writes the body into a separate buffer first so that
 * its length is known before the type byte and the 3-byte length go out. Parse constructors take
 * an end offset from end() and use checkEnd() to require that a body uses exactly its declared
 * length. Shared helpers choose the signature scheme by protocol version: TLS 1.2 signs the data
 * itself with a negotiated SignatureAndHashAlgorithm, while earlier versions sign an MD5/SHA-1
 * digest with a NONEwith signature. ServerKeyExchange, CertificateVerify and Finished build on
 * these helpers.
 */
package com.ibm.jsse2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.crypto.SecretKey;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;
import javax.security.auth.x500.X500Principal;

/**
 * A handshake message (RFC 5246 7.4): a 1-byte type, a 3-byte length and the
 * body. The nested classes are the messages. Their parse constructors read
 * the body; the handshaker has read the type and the length before.
 */
abstract class HandshakeMessage {

    /**
     * The handshake type byte that send() writes before the body.
     */
    abstract int messageType();

    /**
     * Writes only the body; the type and the length are added by send().
     */
    abstract void sendBody(HandshakeOutStream out) throws IOException;

    abstract void print(PrintStream s) throws IOException;

    void send(HandshakeOutStream out) throws IOException {
        // The body is built in its own buffer because its length has to be written before it.
        HandshakeOutStream body = buffer();
        sendBody(body);
        out.putInt8(messageType());
        // putBytes24 prefixes the 3-byte length. For example, a 38-byte body goes out as the type
        // byte, 00 00 26, then the 38 bytes.
        out.putBytes24(body.toByteArray());
    }

    /*
     * A stream used only as a buffer: never flushed.
     */
    static HandshakeOutStream buffer() {
        // The result is only read back with toByteArray(), so its arguments are null.
        return new HandshakeOutStream(null, null);
    }

    /*
     * The number of bytes that stay in the stream once a body of this
     * length is read.
     */
    static int end(HandshakeInStream in, int length) throws IOException {
        // A negative length, or one beyond the data received, is refused before parsing. Example:
        // with 100 bytes available and length 60, end is 40, and the body is fully read when
        // available() falls to 40.
        if (length < 0 || length > in.available()) {
            throw new SSLProtocolException("Handshake message truncated");
        }
        return in.available() - length;
    }

    static void checkEnd(HandshakeInStream in, int end, String name) throws IOException {
        // A body that used fewer or more bytes than its declared length fails here. Getters check
        // only against the data received, not against the message end.
        if (in.available() != end) {
            throw new SSLProtocolException("Invalid " + name + " message length");
        }
    }

    static byte[] read(HandshakeInStream in, int length) throws IOException {
        byte[] b = new byte[length];
        // in.read copies at most what is available, so a short count means the message ended
        // early.
        if (in.read(b, 0, length) != length) {
            throw new SSLProtocolException("Handshake message truncated");
        }
        return b;
    }

    /*
     * An unsigned big-endian value without leading zero bytes.
     */
    static byte[] toBytes(BigInteger value) {
        // toByteArray is two's complement and adds a leading 0x00 when the top bit is set: 255
        // gives 00 ff, which becomes ff. The length check keeps a zero value as a single 00 byte.
        byte[] b = value.toByteArray();
        if (b.length > 1 && b[0] == 0) {
            byte[] shorter = new byte[b.length - 1];
            System.arraycopy(b, 1, shorter, 0, shorter.length);
            return shorter;
        }
        return b;
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            // Two lowercase hex digits per byte, with no separators; masking with 0xff keeps
            // negative bytes from printing as ffffff...
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    /*
     * TLS 1.0 and 1.1 sign a digest: RSA the MD5 and SHA-1 hashes,
     * DSA and ECDSA the SHA-1 hash.
     */
    static Signature legacySignature(String keyAlgorithm) throws NoSuchAlgorithmException {
        // Any other key algorithm has no legacy signature and fails with NoSuchAlgorithmException.
        switch (keyAlgorithm) {
            case "RSA":
                return Signature.getInstance("NONEwithRSA");
            case "DSA":
                return Signature.getInstance("NONEwithDSA");
            case "EC":
                return Signature.getInstance("NONEwithECDSA");
            default:
                throw new NoSuchAlgorithmException("No signature for " + keyAlgorithm + " keys");
        }
    }

    static byte[] legacyDigest(String keyAlgorithm, MessageDigest md5, MessageDigest sha) {
        // digest() finishes and resets each MessageDigest. RSA gets the 16-byte MD5 followed by
        // the 20-byte SHA-1, 36 bytes in all; DSA and EC get only the 20-byte SHA-1.
        byte[] s = sha.digest();
        if (!keyAlgorithm.equals("RSA")) {
            return s;
        }
        byte[] m = md5.digest();
        byte[] both = new byte[m.length + s.length];
        System.arraycopy(m, 0, both, 0, m.length);
        System.arraycopy(s, 0, both, m.length, s.length);
        return both;
    }

    /*
     * The SignatureAndHashAlgorithm of a TLS 1.2 signature, refused when it
     * is not one of ours (null: any supported one).
     */
    static SignatureAlgorithms readAlgorithm(HandshakeInStream in,
            Collection localAlgorithms) throws IOException {
        SignatureAlgorithms algorithm = SignatureAlgorithms.read(in);
        // A null hash name marks an algorithm not supported here; when localAlgorithms is given,
        // the algorithm must also be in it.
        if (SignatureAlgorithms.getHashName(algorithm) == null
                || (localAlgorithms != null && !localAlgorithms.contains(algorithm))) {
            throw new SSLHandshakeException("Unsupported signature algorithm: " + algorithm);
        }
        return algorithm;
    }

    /**
     * hello_request (type 0): empty.
     */
    static final class HelloRequest extends HandshakeMessage {

        HelloRequest() {
        }

        /**
         * The body is empty, so nothing is read.
         */
        HelloRequest(HandshakeInStream in) throws IOException {
        }

        @Override
        int messageType() {
            return 0;
        }

        @Override
        void sendBody(HandshakeOutStream out) {
        }

        @Override
        void print(PrintStream s) {
            s.println("*** HelloRequest (empty)");
        }
    }

    /**
     * client_hello (type 1).
     */
    static final class ClientHelloMessage extends HandshakeMessage {

        ProtocolVersion protocolVersion;
        HandshakeRandom random;
        SessionId sessionId;
        CipherSuiteList cipherSuites;
        byte[] compressionMethods;
        Extensions extensions;

        /*
         * A new hello: null compression only; for TLS 1.2 our signature
         * algorithms, and our curves when an EC suite is offered.
         */
        ClientHelloMessage(SecureRandom secureRandom, ProtocolVersion protocolVersion,
                SessionId sessionId, CipherSuiteList cipherSuites) {
            this.protocolVersion = protocolVersion;
            random = new HandshakeRandom(secureRandom);
            // A null session id becomes a zero-length one, which is sent as a single length byte
            // of 0.
            this.sessionId = (sessionId != null) ? sessionId : new SessionId(new byte[0]);
            this.cipherSuites = (cipherSuites != null) ? cipherSuites
                    : new CipherSuiteList(Collections.<CipherSuite>emptyList());
            compressionMethods = new byte[] {0};
            extensions = new Extensions();
            // Versions are compared by their number field, so this covers TLS 1.2 and any later
            // number.
            if (protocolVersion.number >= ProtocolVersion.TLS12.number) {
                extensions.add(new SignatureAlgorithmsExtension(SignatureAlgorithms.getSupported(null)));
            }
            int[] curves = EcUtil.getSupportedCurves();
            // The curve extensions are added once, for the first EC suite found, and only if some
            // curve is supported; otherwise no EC extension is sent.
            for (CipherSuite suite : this.cipherSuites.getSuites()) {
                if (suite.keyExchange != null && suite.keyExchange.isEC() && curves.length > 0) {
                    extensions.add(new EcUtil(curves));
                    extensions.add(new Extensions.RawExtension(
                            ExtensionType.EC_POINT_FORMATS, new byte[] {1, 0}));
                    break;
                }
            }
        }

        ClientHelloMessage(HandshakeInStream in, int messageLength) throws IOException {
            // end must be taken before any field is read, because it is measured from the bytes
            // available now.
            int end = end(in, messageLength);
            // Operands are evaluated left to right, so the first byte read is the major version
            // and the second the minor.
            protocolVersion = ProtocolVersion.valueOf(in.getInt8(), in.getInt8());
            random = new HandshakeRandom(in);
            byte[] id = in.getBytes8();
            // Session ids are at most 32 bytes.
            if (id.length > 32) {
                throw new SSLProtocolException("Invalid session id length " + id.length);
            }
            sessionId = new SessionId(id);
            cipherSuites = new CipherSuiteList(in);
            if (cipherSuites.size() == 0) {
                throw new SSLProtocolException("No cipher suites in ClientHello");
            }
            compressionMethods = in.getBytes8();
            boolean nullCompression = false;
            // The method may appear anywhere in the list; one 0 entry is enough.
            for (byte method : compressionMethods) {
                nullCompression |= (method == 0);
            }
            if (!nullCompression) {
                throw new SSLProtocolException("No null compression in ClientHello");
            }
            // Extensions are optional. When the fields already reach end, an empty set is used so
            // that sendBody and print still work.
            extensions = (in.available() > end) ? new Extensions(in) : new Extensions();
            checkEnd(in, end, "ClientHello");
        }

        @Override
        int messageType() {
            return 1;
        }

        @Override
        void sendBody(HandshakeOutStream out) throws IOException {
            // Fields are written in the same order the parse constructor reads them.
            out.putInt8(protocolVersion.major);
            out.putInt8(protocolVersion.minor);
            random.send(out);
            out.putBytes8(sessionId.getId());
            cipherSuites.send(out);
            out.putBytes8(compressionMethods);
            extensions.send(out);
        }

        @Override
        void print(PrintStream s) {
            s.println("*** ClientHello, " + protocolVersion);
            random.print(s);
            s.println("Session ID: " + sessionId);
            s.println("Cipher Suites: " + cipherSuites);
            s.println("Compression Methods: " + hex(compressionMethods));
            extensions.print(s);
            s.println("***");
        }
    }

    /**
     * server_hello (type 2). The server fills in the fields.
     */
    static final class ServerHelloMessage extends HandshakeMessage {

        ProtocolVersion protocolVersion;
        HandshakeRandom random;
        SessionId sessionId;
        CipherSuite cipherSuite;
        byte compressionMethod;
        /**
         * Starts empty so that a hello without extensions can still be sent and printed.
         */
        Extensions extensions = new Extensions();

        /**
         * The caller sets every field except extensions before send(); sendBody dereferences all
         * of them.
         */
        ServerHelloMessage() {
        }

        ServerHelloMessage(HandshakeInStream in, int messageLength) throws IOException {
            int end = end(in, messageLength);
            protocolVersion = ProtocolVersion.valueOf(in.getInt8(), in.getInt8());
            random = new HandshakeRandom(in);
            byte[] id = in.getBytes8();
            if (id.length > 32) {
                throw new SSLProtocolException("Invalid session id length " + id.length);
            }
            sessionId = new SessionId(id);
            // The two bytes are the high and low halves of the suite id, the same value that
            // sendBody writes with putInt16.
            cipherSuite = CipherSuite.valueOf(in.getInt8(), in.getInt8());
            compressionMethod = (byte) in.getInt8();
            if (in.available() > end) {
                extensions = new Extensions(in);
            }
            checkEnd(in, end, "ServerHello");
        }

        @Override
        int messageType() {
            return 2;
        }

        @Override
        void sendBody(HandshakeOutStream out) throws IOException {
            out.putInt8(protocolVersion.major);
            out.putInt8(protocolVersion.minor);
            random.send(out);
            out.putBytes8(sessionId.getId());
            out.putInt16(cipherSuite.id);
            out.putInt8(compressionMethod);
            extensions.send(out);
        }

        @Override
        void print(PrintStream s) {
            s.println("*** ServerHello, " + protocolVersion);
            random.print(s);
            s.println("Session ID: " + sessionId);
            s.println("Cipher Suite: " + cipherSuite);
            s.println("Compression Method: " + compressionMethod);
            extensions.print(s);
            s.println("***");
        }
    }

    /**
     * certificate (type 11): a chain, leaf first.
     */
    static final class CertificateMessage extends HandshakeMessage {

        private final X509Certificate[] chain;

        CertificateMessage(X509Certificate[] chain) {
            // The array is copied, so later changes to the caller's array do not change the
            // message.
            this.chain = chain.clone();
        }

        CertificateMessage(HandshakeInStream in) throws IOException {
            // The 3-byte length of the whole certificate_list gives end; each entry then carries
            // its own 3-byte length.
            int end = end(in, in.getInt24());
            List<X509Certificate> list = new ArrayList<X509Certificate>();
            try {
                CertificateFactory factory = CertificateFactory.getInstance("X.509");
                // An entry that runs past end is still read in full; checkEnd then refuses the
                // message. An empty list yields a zero-length chain.
                while (in.available() > end) {
                    list.add((X509Certificate) factory.generateCertificate(
                            new ByteArrayInputStream(in.getBytes24())));
                }
            } catch (CertificateException e) {
                // A certificate that does not parse is reported as a protocol error, keeping the
                // parser's exception as the cause.
                throw (IOException) new SSLProtocolException("Invalid certificate").initCause(e);
            }
            checkEnd(in, end, "Certificate");
            chain = list.toArray(new X509Certificate[0]);
        }

        X509Certificate[] getCertificates() {
            // A copy is returned, so callers cannot change the chain the message holds.
            return chain.clone();
        }

        @Override
        int messageType() {
            return 11;
        }

        @Override
        void sendBody(HandshakeOutStream out) throws IOException {
            // The entries are collected first because their total length precedes them.
            HandshakeOutStream list = buffer();
            try {
                for (X509Certificate certificate : chain) {
                    list.putBytes24(certificate.getEncoded());
                }
            } catch (CertificateEncodingException e) {
                throw (IOException) new SSLHandshakeException("Could not encode certificate").initCause(e);
            }
            out.putBytes24(list.toByteArray());
        }

        @Override
        void print(PrintStream s) {
            s.println("*** Certificate chain, " + chain.length + " certificates");
            for (int i = 0; i < chain.length; i++) {
                s.println("[" + i + "] " + chain[i].getSubjectX500Principal());
            }
            s.println("***");
        }
    }

    /**
     * certificate_request (type 13): certificate types 1 rsa_sign, 2 dss_sign,
     * 64 ecdsa_sign; for TLS 1.2 the signature algorithms; the accepted
     * issuers.
     */
    static final class CertificateRequestMessage extends HandshakeMessage {

        byte[] types;
        private final ProtocolVersion protocolVersion;
        private final Collection<SignatureAlgorithms> algorithms;
        private final List<byte[]> authorities = new ArrayList<byte[]>();

        CertificateRequestMessage(X509Certificate[] issuers, CipherSuite.KeyExchange keyExchange,
                Collection algorithms, ProtocolVersion protocolVersion) {
            this.protocolVersion = protocolVersion;
            // ecdsa_sign (64) is offered only when at least one curve is supported.
            types = (EcUtil.getSupportedCurves().length > 0)
                    ? new byte[] {1, 2, 64} : new byte[] {1, 2};
            // For TLS 1.2 a null list is replaced by every supported algorithm. Before TLS 1.2 the
            // argument is kept as given, and it is never sent.
            this.algorithms = (algorithms != null || protocolVersion.number < ProtocolVersion.TLS12.number)
                    ? algorithms : SignatureAlgorithms.getSupported(null);
            // A null issuers array leaves the authority list empty; each name is stored in its
            // encoded form.
            for (int i = 0; issuers != null && i < issuers.length; i++) {
                authorities.add(issuers[i].getSubjectX500Principal().getEncoded());
            }
        }

        CertificateRequestMessage(HandshakeInStream in, ProtocolVersion protocolVersion)
                throws IOException {
            this.protocolVersion = protocolVersion;
            types = in.getBytes8();
            // The list must name at least one certificate type.
            if (types.length == 0) {
                throw new SSLProtocolException("No certificate types in CertificateRequest");
            }
            // Only TLS 1.2 carries the signature-algorithm list, and it comes between the types
            // and the authorities.
            algorithms = (protocolVersion.number >= ProtocolVersion.TLS12.number)
                    ? SignatureAlgorithmsExtension.readList(in) : null;
            int end = end(in, in.getInt16());
            while (in.available() > end) {
                // Names are kept as raw bytes; they are decoded only in getAuthorities().
                authorities.add(in.getBytes16());
            }
            checkEnd(in, end, "CertificateRequest");
        }

        /*
         * The peer's signature algorithms (TLS 1.2; null before).
         */
        Collection getSignatureAlgorithms() {
            return algorithms;
        }

        X500Principal[] getAuthorities() throws IOException {
            X500Principal[] principals = new X500Principal[authorities.size()];
            for (int i = 0; i < principals.length; i++) {
                try {
                    // Names are decoded on each call, so a malformed name fails here and not while
                    // parsing.
                    principals[i] = new X500Principal(authorities.get(i));
                } catch (IllegalArgumentException e) {
                    throw (IOException) new SSLProtocolException("Invalid issuer name").initCause(e);
                }
            }
            return principals;
        }

        @Override
        int messageType() {
            return 13;
        }

        @Override
        void sendBody(HandshakeOutStream out) {
            out.putBytes8(types);
            // This mirrors the parse order: types, then the algorithm list for TLS 1.2 only, then
            // the names.
            if (protocolVersion.number >= ProtocolVersion.TLS12.number) {
                SignatureAlgorithmsExtension.sendList(out, algorithms);
            }
            HandshakeOutStream names = buffer();
            for (byte[] name : authorities) {
                names.putBytes16(name);
            }
            out.putBytes16(names.toByteArray());
        }

        @Override
        void print(PrintStream s) throws IOException {
            s.println("*** CertificateRequest");
            s.println("Certificate types: " + hex(types));
            if (algorithms != null) {
                s.println("Signature algorithms: " + algorithms);
            }
            // Printing decodes the names, so a malformed name makes print throw.
            for (X500Principal principal : getAuthorities()) {
                s.println("Issuer: " + principal);
            }
            s.println("***");
        }
    }

    /**
     * certificate_verify (type 15): the client's signature over the handshake
     * messages so far.
     */
    static final class CertificateVerifyMessage extends HandshakeMessage {

        private final ProtocolVersion protocolVersion;
        private SignatureAlgorithms algorithm;
        private final byte[] signature;
        /**
         * This is set only by the parse constructor; when it is null, verification does not check
         * the algorithm against a local list.
         */
        private Collection localAlgorithms;

        CertificateVerifyMessage(ProtocolVersion protocolVersion, HandshakeHash handshakeHash,
                PrivateKey key, SecretKey masterSecret, SecureRandom random,
                SignatureAlgorithms algorithm) throws GeneralSecurityException {
            this.protocolVersion = protocolVersion;
            this.algorithm = algorithm;
            Signature s;
            if (protocolVersion.number >= ProtocolVersion.TLS12.number) {
                // TLS 1.2 signs the buffered handshake messages themselves; a null from
                // getMessages() means none are available to sign.
                byte[] messages = handshakeHash.getMessages();
                if (SignatureAlgorithms.getHashName(algorithm) == null || messages == null) {
                    throw new SignatureException("No signature algorithm or messages to sign");
                }
                s = Signature.getInstance(algorithm.getName());
                s.initSign(key, random);
                s.update(messages);
            } else {
                // Before TLS 1.2 the key's own algorithm selects the legacy signature and digest;
                // the algorithm argument is not used on this path.
                s = legacySignature(key.getAlgorithm());
                s.initSign(key, random);
                s.update(legacyDigest(key.getAlgorithm(), handshakeHash.getMd5(),
                        handshakeHash.getSha()));
            }
            signature = s.sign();
        }

        /*
         * A received one; verify accepts only the local algorithms.
         */
        CertificateVerifyMessage(HandshakeInStream in, Collection localAlgorithms,
                ProtocolVersion protocolVersion) throws IOException {
            this.protocolVersion = protocolVersion;
            this.localAlgorithms = localAlgorithms;
            if (protocolVersion.number >= ProtocolVersion.TLS12.number) {
                // Only TLS 1.2 sends the algorithm; before that it stays null.
                algorithm = SignatureAlgorithms.read(in);
            }
            signature = in.getBytes16();
        }

        boolean verify(ProtocolVersion protocolVersion, HandshakeHash handshakeHash,
                PublicKey key, SecretKey masterSecret) throws GeneralSecurityException {
            // For TLS 1.2, the hash of the algorithm the peer used must be one that handshakeHash
            // accepts; otherwise verification stops with an exception instead of returning false.
            if (protocolVersion.number >= ProtocolVersion.TLS12.number
                    && !handshakeHash.isAccepted(SignatureAlgorithms.getHashName(algorithm))) {
                throw new SignatureException("Hash not requested: " + algorithm);
            }
            // The digests and message bytes come from handshakeHash at the time of the call, so
            // they cover the messages hashed so far.
            return verifyWithDigests(protocolVersion, handshakeHash.getMd5(),
                    handshakeHash.getSha(), handshakeHash.getMessages(), key, masterSecret);
        }

        /*
         * Verifies against MD5 and SHA-1 digests of the messages (TLS 1.0,
         * 1.1) or the messages themselves (TLS 1.2). The master secret only
         * served SSL 3.0.
         */
        boolean verifyWithDigests(ProtocolVersion protocolVersion, MessageDigest md5,
                MessageDigest sha, byte[] messages, PublicKey key, SecretKey masterSecret)
                throws GeneralSecurityException {
            Signature s;
            if (protocolVersion.number >= ProtocolVersion.TLS12.number) {
                // TLS 1.2 needs the buffered messages, a supported algorithm and, when a local
                // list was given, an algorithm from that list.
                if (messages == null || SignatureAlgorithms.getHashName(algorithm) == null
                        || (localAlgorithms != null && !localAlgorithms.contains(algorithm))) {
                    throw new SignatureException("Unsupported signature algorithm: " + algorithm);
                }
                s = Signature.getInstance(algorithm.getName());
                s.initVerify(key);
                s.update(messages);
            } else {
                s = legacySignature(key.getAlgorithm());
                s.initVerify(key);
                // The MD5 and SHA-1 passed in are finished and reset by legacyDigest.
                s.update(legacyDigest(key.getAlgorithm(), md5, sha));
            }
            return s.verify(signature);
        }

        @Override
        int messageType() {
            return 15;
        }

        @Override
        void sendBody(HandshakeOutStream out) {
            if (protocolVersion.number >= ProtocolVersion.TLS12.number) {
                // For TLS 1.2 algorithm must be set, or this throws NullPointerException.
                algorithm.send(out);
            }
            out.putBytes16(signature);
        }

        @Override
        void print(PrintStream s) {
            s.println("*** CertificateVerify" + (algorithm != null ? ", " + algorithm : ""));
        }
    }

    /**
     * server_hello_done (type 14): empty.
     */
    static final class ServerHelloDoneMessage extends HandshakeMessage {

        ServerHelloDoneMessage() {
        }

        ServerHelloDoneMessage(HandshakeInStream in) throws IOException {
        }

        @Override
        int messageType() {
            return 14;
        }

        @Override
        void sendBody(HandshakeOutStream out) {
        }

        @Override
        void print(PrintStream s) {
            s.println("*** ServerHelloDone");
        }
    }

    /**
     * finished (type 20): verify_data = PRF(master_secret, finished_label,
     * hash of the handshake messages)[0..11]; sender 1 is the client, 2 the
     * server.
     */
    static final class FinishedMessage extends HandshakeMessage {

        private final ProtocolVersion protocolVersion;
        private final CipherSuite cipherSuite;
        private final byte[] verifyData;

        FinishedMessage(ProtocolVersion protocolVersion, HandshakeHash handshakeHash,
                int sender, SecretKey masterSecret, CipherSuite cipherSuite) {
            this.protocolVersion = protocolVersion;
            this.cipherSuite = cipherSuite;
            verifyData = compute(handshakeHash, sender, masterSecret);
        }

        FinishedMessage(ProtocolVersion protocolVersion, HandshakeInStream in,
                CipherSuite cipherSuite) throws IOException {
            this.protocolVersion = protocolVersion;
            this.cipherSuite = cipherSuite;
            // verify_data is always 12 bytes here; a shorter remainder throws.
            verifyData = read(in, 12);
        }

        private byte[] compute(HandshakeHash handshakeHash, int sender, SecretKey masterSecret) {
            // sender 1 selects the client label and any other value the server label. The PRF
            // depends on the version and the suite's prf, and its output is cut to 12 bytes.
            return Prf.compute(protocolVersion, cipherSuite.prf, masterSecret.getEncoded(),
                    (sender == 1) ? "client finished" : "server finished",
                    handshakeHash.getFinishedHash(), 12);
        }

        boolean verify(HandshakeHash handshakeHash, int sender, SecretKey masterSecret) {
            // A null master secret gives false instead of an exception. The expected value is
            // recomputed from handshakeHash as it stands at the call.
            return masterSecret != null && MessageDigest.isEqual(verifyData,
                    compute(handshakeHash, sender, masterSecret));
        }

        byte[] getVerifyData() {
            // A copy is returned, so the stored value cannot be changed.
            return verifyData.clone();
        }

        @Override
        int messageType() {
            return 20;
        }

        @Override
        void sendBody(HandshakeOutStream out) {
            // Written without a length prefix; the message length already gives its size.
            out.write(verifyData, 0, verifyData.length);
        }

        @Override
        void print(PrintStream s) {
            s.println("*** Finished, verify_data: " + hex(verifyData));
        }
    }

    /**
     * server_key_exchange (type 12). Signed over client_random +
     * server_random + params: TLS 1.0 and 1.1 as legacySignature says,
     * TLS 1.2 with the SignatureAndHashAlgorithm sent before the signature.
     */
    abstract static class KeyExchangeMessage extends HandshakeMessage {

        @Override
        int messageType() {
            return 12;
        }

        /**
         * signParams and verifyParams share newSignature and update, so both sides feed the same
         * bytes in the same order.
         */
        static byte[] signParams(ProtocolVersion protocolVersion, SignatureAlgorithms algorithm,
                PrivateKey key, SecureRandom random, byte[] clientRandom, byte[] serverRandom,
                byte[] params) throws GeneralSecurityException {
            Signature s = newSignature(protocolVersion, algorithm, key.getAlgorithm());
            s.initSign(key, random);
            update(s, protocolVersion, key.getAlgorithm(), clientRandom, serverRandom, params);
            return s.sign();
        }

        static boolean verifyParams(ProtocolVersion protocolVersion, SignatureAlgorithms algorithm,
                PublicKey key, byte[] clientRandom, byte[] serverRandom, byte[] params,
                byte[] signature) throws GeneralSecurityException {
            Signature s = newSignature(protocolVersion, algorithm, key.getAlgorithm());
            s.initVerify(key);
            update(s, protocolVersion, key.getAlgorithm(), clientRandom, serverRandom, params);
            return s.verify(signature);
        }

        private static Signature newSignature(ProtocolVersion protocolVersion,
                SignatureAlgorithms algorithm, String keyAlgorithm) throws GeneralSecurityException {
            // Before TLS 1.2 the algorithm argument is ignored and may be null.
            if (protocolVersion.number < ProtocolVersion.TLS12.number) {
                return legacySignature(keyAlgorithm);
            }
            if (SignatureAlgorithms.getHashName(algorithm) == null) {
                throw new SignatureException("No signature algorithm");
            }
            return Signature.getInstance(algorithm.getName());
        }

        private static void update(Signature s, ProtocolVersion protocolVersion, String keyAlgorithm,
                byte[] clientRandom, byte[] serverRandom, byte[] params)
                throws GeneralSecurityException {
            // TLS 1.2 passes the three arrays straight to the signature, which hashes them itself.
            if (protocolVersion.number >= ProtocolVersion.TLS12.number) {
                s.update(clientRandom);
                s.update(serverRandom);
                s.update(params);
                return;
            }
            // Fresh digests are made on each call and fed client random, server random, then
            // params; legacyDigest decides which of the two are signed.
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            for (byte[] b : new byte[][] {clientRandom, serverRandom, params}) {
                md5.update(b);
                sha.update(b);
            }
            s.update(legacyDigest(keyAlgorithm, md5, sha));
        }
    }

    /**
     * ServerKeyExchange for ephemeral Diffie-Hellman: p, g, Ys; signed
     * except for DH_anon.
     */
    static final class DhKeyExchangeMessage extends KeyExchangeMessage {

        private final ProtocolVersion protocolVersion;
        private final byte[] p;
        private final byte[] g;
        private final byte[] ys;
        private SignatureAlgorithms algorithm;
        private byte[] signature;

        /*
         * A signed one from the server; a bad signature is refused.
         */
        DhKeyExchangeMessage(HandshakeInStream in, PublicKey serverKey, byte[] clientRandom,
                byte[] serverRandom, int messageLength, Collection localAlgorithms,
                ProtocolVersion protocolVersion, boolean exportable)
                throws IOException, GeneralSecurityException {
            // end is computed before the fields are read; the anonymous constructor below does not
            // use it.
            int end = end(in, messageLength);
            this.protocolVersion = protocolVersion;
            p = in.getBytes16();
            g = in.getBytes16();
            ys = in.getBytes16();
            if (protocolVersion.number >= ProtocolVersion.TLS12.number) {
                // The algorithm comes between the parameters and the signature, and only in TLS
                // 1.2.
                algorithm = readAlgorithm(in, localAlgorithms);
            }
            signature = in.getBytes16();
            // The length is checked first, then the values, then the signature, so a malformed
            // message fails before any signature work.
            checkEnd(in, end, "ServerKeyExchange");
            checkValues();
            // params() re-encodes p, g and Ys with their 2-byte lengths, which gives the same
            // bytes the server signed.
            if (!verifyParams(protocolVersion, algorithm, serverKey, clientRandom, serverRandom,
                    params(), signature)) {
                throw new SignatureException("Invalid ServerKeyExchange signature");
            }
        }

        /*
         * An anonymous one from the server.
         */
        DhKeyExchangeMessage(HandshakeInStream in, ProtocolVersion protocolVersion,
                boolean exportable) throws IOException, GeneralSecurityException {
            // The signature and the algorithm stay null, which sendBody and print treat as
            // anonymous.
            this.protocolVersion = protocolVersion;
            p = in.getBytes16();
            g = in.getBytes16();
            ys = in.getBytes16();
            checkValues();
        }

        DhKeyExchangeMessage(DhAgreement dh, PrivateKey key, byte[] clientRandom,
                byte[] serverRandom, SecureRandom random, SignatureAlgorithms algorithm,
                ProtocolVersion protocolVersion) throws GeneralSecurityException {
            // The unsigned constructor fills p, g and Ys first, because params() needs them for
            // the signature.
            this(dh, protocolVersion);
            this.algorithm = algorithm;
            signature = signParams(protocolVersion, algorithm, key, random, clientRandom,
                    serverRandom, params());
        }

        DhKeyExchangeMessage(DhAgreement dh, ProtocolVersion protocolVersion) {
            this.protocolVersion = protocolVersion;
            // toBytes drops the sign byte, so each value goes out as an unsigned big-endian
            // number.
            p = toBytes(dh.getModulus());
            g = toBytes(dh.getBase());
            ys = toBytes(dh.getPublicKey());
        }

        private void checkValues() throws IOException {
            // Only empty values are refused; the values themselves are not checked here.
            if (p.length == 0 || g.length == 0 || ys.length == 0) {
                throw new SSLProtocolException("Empty DH parameter");
            }
        }

        private byte[] params() {
            HandshakeOutStream out = buffer();
            out.putBytes16(p);
            out.putBytes16(g);
            out.putBytes16(ys);
            return out.toByteArray();
        }

        BigInteger getModulus() {
            // Signum 1 reads the bytes as unsigned: ff gives 255, not -1.
            return new BigInteger(1, p);
        }

        BigInteger getBase() {
            return new BigInteger(1, g);
        }

        BigInteger getServerPublicKey() {
            return new BigInteger(1, ys);
        }

        @Override
        void sendBody(HandshakeOutStream out) {
            byte[] params = params();
            out.write(params, 0, params.length);
            // A null signature means anonymous: nothing follows the parameters.
            if (signature != null) {
                if (protocolVersion.number >= ProtocolVersion.TLS12.number) {
                    algorithm.send(out);
                }
                out.putBytes16(signature);
            }
        }

        @Override
        void print(PrintStream s) {
            // The group size is taken from the byte length of p: 256 bytes prints as a 2048-bit
            // group.
            s.println("*** Diffie-Hellman ServerKeyExchange, " + (p.length * 8) + "-bit group"
                    + (signature == null ? ", anonymous" : algorithm != null ? ", " + algorithm : ""));
        }
    }

    /**
     * ServerKeyExchange for ECDH (RFC 4492 5.4): a named curve and the
     * server's point; unsigned for ECDH_anon.
     */
    static final class EcdhKeyExchangeMessage extends KeyExchangeMessage {

        private final ProtocolVersion protocolVersion;
        private final int curveId;
        private final byte[] point;
        private final ECPublicKey publicKey;
        private SignatureAlgorithms algorithm;
        private byte[] signature;

        /*
         * One from the server: signed unless serverKey is null (ECDH_anon);
         * a bad signature is refused.
         */
        EcdhKeyExchangeMessage(HandshakeInStream in, PublicKey serverKey, byte[] clientRandom,
                byte[] serverRandom, Collection localAlgorithms, ProtocolVersion protocolVersion)
                throws IOException, GeneralSecurityException {
            this.protocolVersion = protocolVersion;
            // Only the named-curve form (type 3 in RFC 4492) with an id that EcUtil supports is
            // accepted.
            int curveType = in.getInt8();
            curveId = in.getInt16();
            if (curveType != 3 || !EcUtil.isSupported(curveId)) {
                throw new SSLHandshakeException("Unsupported curve: type " + curveType
                        + ", id " + curveId);
            }
            // The point has a 1-byte length and is decoded against the parameters of the named
            // curve.
            point = in.getBytes8();
            publicKey = EcUtil.decodePoint(point, EcUtil.getParameterSpec(curveId));
            // With no server key, no algorithm or signature is read and both stay null.
            if (serverKey != null) {
                if (protocolVersion.number >= ProtocolVersion.TLS12.number) {
                    algorithm = readAlgorithm(in, localAlgorithms);
                }
                signature = in.getBytes16();
                // params() re-encodes the curve type, the id and the point exactly as they were
                // read, so the signed bytes are reproduced.
                if (!verifyParams(protocolVersion, algorithm, serverKey, clientRandom,
                        serverRandom, params(), signature)) {
                    throw new SignatureException("Invalid ServerKeyExchange signature");
                }
            }
        }

        /*
         * The server's; signed unless key is null (ECDH_anon).
         */
        EcdhKeyExchangeMessage(EcAgreement ec, PrivateKey key, byte[] clientRandom,
                byte[] serverRandom, SecureRandom random, SignatureAlgorithms algorithm,
                ProtocolVersion protocolVersion) throws GeneralSecurityException {
            this.protocolVersion = protocolVersion;
            publicKey = (ECPublicKey) ec.getPublicKey();
            curveId = ec.getCurveId();
            // The point is encoded from the agreement's public key, so the point and publicKey
            // always describe the same key.
            point = EcUtil.encodePoint(publicKey.getW(), publicKey.getParams());
            if (key != null) {
                this.algorithm = algorithm;
                signature = signParams(protocolVersion, algorithm, key, random, clientRandom,
                        serverRandom, params());
            }
        }

        private byte[] params() {
            HandshakeOutStream out = buffer();
            // Type 3 is the only curve form this class writes or accepts.
            out.putInt8(3);
            out.putInt16(curveId);
            out.putBytes8(point);
            return out.toByteArray();
        }

        ECPublicKey getPublicKey() {
            return publicKey;
        }

        @Override
        void sendBody(HandshakeOutStream out) {
            byte[] params = params();
            out.write(params, 0, params.length);
            if (signature != null) {
                if (protocolVersion.number >= ProtocolVersion.TLS12.number) {
                    algorithm.send(out);
                }
                out.putBytes16(signature);
            }
        }

        @Override
        void print(PrintStream s) {
            s.println("*** ECDH ServerKeyExchange, " + EcUtil.getCurveName(curveId)
                    + (signature == null ? ", anonymous" : algorithm != null ? ", " + algorithm : ""));
        }
    }

    /**
     * ServerKeyExchange for an ephemeral RSA key: modulus and exponent,
     * signed with the certificate key as in TLS 1.0.
     */
    static final class RsaKeyExchangeMessage extends KeyExchangeMessage {

        private final byte[] modulus;
        private final byte[] exponent;
        private final byte[] signature;
        private final PublicKey publicKey;

        /*
         * One from the server; verify() checks its signature.
         */
        RsaKeyExchangeMessage(HandshakeInStream in, PublicKey serverKey)
                throws IOException, GeneralSecurityException {
            // The signature is only stored here; it is checked when verify() is called.
            modulus = in.getBytes16();
            exponent = in.getBytes16();
            signature = in.getBytes16();
            // The modulus and exponent are read as unsigned numbers to build the ephemeral public
            // key.
            publicKey = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
                    new BigInteger(1, modulus), new BigInteger(1, exponent)));
        }

        RsaKeyExchangeMessage(PublicKey ephemeralKey, PrivateKey key, HandshakeRandom clientRandom,
                HandshakeRandom serverRandom, SecureRandom random) throws GeneralSecurityException {
            RSAPublicKeySpec spec = KeyFactory.getInstance("RSA").getKeySpec(ephemeralKey,
                    RSAPublicKeySpec.class);
            publicKey = ephemeralKey;
            modulus = toBytes(spec.getModulus());
            exponent = toBytes(spec.getPublicExponent());
            // Always signed the TLS 1.0 way with no algorithm; for an RSA key this is the MD5 and
            // SHA-1 concatenation.
            signature = signParams(ProtocolVersion.TLS10, null, key, random, clientRandom.bytes,
                    serverRandom.bytes, params());
        }

        private byte[] params() {
            HandshakeOutStream out = buffer();
            out.putBytes16(modulus);
            out.putBytes16(exponent);
            return out.toByteArray();
        }

        boolean verify(PublicKey serverKey, HandshakeRandom clientRandom,
                HandshakeRandom serverRandom) throws GeneralSecurityException {
            // This matches the signing side: TLS 1.0 rules, no algorithm, and the same re-encoded
            // modulus and exponent.
            return verifyParams(ProtocolVersion.TLS10, null, serverKey, clientRandom.bytes,
                    serverRandom.bytes, params(), signature);
        }

        PublicKey getPublicKey() {
            return publicKey;
        }

        @Override
        void sendBody(HandshakeOutStream out) {
            byte[] params = params();
            out.write(params, 0, params.length);
            out.putBytes16(signature);
        }

        @Override
        void print(PrintStream s) {
            // The size is taken from the byte length: a 64-byte modulus prints as 512-bit.
            s.println("*** RSA ServerKeyExchange, " + (modulus.length * 8) + "-bit modulus");
        }
    }
}
