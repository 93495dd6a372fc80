/*
 * Hashes the bytes of one handshake's messages into MD5, SHA-1 and an optional PRF digest. It also
 * buffers the raw bytes until it is told that no CertificateVerify needs them. Setting the PRF
 * hash later replays the buffered bytes into the new digest. The Finished hash is taken from
 * clones, so hashing can continue afterwards.
 */
package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Set;

/**
 * The running hash of the handshake messages of one handshake. It keeps the
 * MD5 and SHA-1 digests (TLS 1.0 and 1.1), the digest of the suite's PRF hash
 * (TLS 1.2), and the messages themselves while a TLS 1.2 CertificateVerify may
 * still have to sign or check them.
 */
final class HandshakeHash {

    private MessageDigest md5;
    private MessageDigest sha;
    private MessageDigest prfHash;
    /**
     * Null once no CertificateVerify needs the messages; update then stops buffering.
     */
    private ByteArrayOutputStream data = new ByteArrayOutputStream();
    private ProtocolVersion version;
    private String certVerifyHash;
    private Set acceptedHashes;

    HandshakeHash() {
        md5 = newDigest("MD5");
        sha = newDigest("SHA-1");
    }

    private static MessageDigest newDigest(String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            // The digests are required, so a missing one is an unchecked failure.
            throw new RuntimeException("Digest not available: " + algorithm, e);
        }
    }

    void update(byte[] b, int off, int len) {
        md5.update(b, off, len);
        sha.update(b, off, len);
        if (prfHash != null) {
            prfHash.update(b, off, len);
        }
        // Bytes are buffered only while data is non-null.
        if (data != null) {
            data.write(b, off, len);
        }
    }

    /*
     * Starts over: what was hashed so far is not part of the handshake.
     */
    void reset() {
        md5.reset();
        sha.reset();
        if (prfHash != null) {
            prfHash.reset();
        }
        // A fresh buffer is made even when buffering had stopped, so buffering resumes.
        data = new ByteArrayOutputStream();
    }

    void setVersion(ProtocolVersion version) {
        this.version = version;
    }

    /*
     * The hash of the suite's PRF (TLS 1.2); it digests all messages so far.
     */
    void setPrfHashAlgorithm(String algorithm) {
        prfHash = newDigest(algorithm);
        // The new digest is fed the buffered messages so it covers the handshake so far; when
        // buffering has already stopped it starts empty.
        if (data != null) {
            prfHash.update(data.toByteArray());
        }
    }

    /*
     * The hash the client signs in its TLS 1.2 CertificateVerify; null when
     * it sends none, and the messages need not be kept any longer.
     */
    void setCertVerifyHash(String algorithm) {
        certVerifyHash = algorithm;
        if (algorithm == null) {
            // Dropping the buffer frees the messages; getMessages then returns null.
            data = null;
        }
    }

    String getCertVerifyHash() {
        return certVerifyHash;
    }

    /*
     * The hash algorithms the server accepts in the client's TLS 1.2
     * CertificateVerify.
     */
    void setAcceptedHashes(Set hashAlgorithms) {
        acceptedHashes = hashAlgorithms;
    }

    boolean isAccepted(String hashAlgorithm) {
        // With no set given, every hash is accepted.
        return acceptedHashes == null || acceptedHashes.contains(hashAlgorithm);
    }

    /*
     * The server expects no CertificateVerify when it is given null.
     */
    void setSignatureAlgorithm(SignatureAlgorithms algorithm) {
        if (algorithm == null) {
            // A non-null algorithm changes nothing here.
            acceptedHashes = null;
            data = null;
        }
    }

    MessageDigest getMd5() {
        // Clones, so using the returned digest does not disturb the running hash.
        return copy(md5);
    }

    MessageDigest getSha() {
        return copy(sha);
    }

    /*
     * The handshake messages so far, for a TLS 1.2 CertificateVerify.
     */
    byte[] getMessages() {
        return (data == null) ? null : data.toByteArray();
    }

    /*
     * The hash that the Finished message of this version covers.
     */
    byte[] getFinishedHash() {
        // From TLS 1.2 on, SHA-256 is used when no PRF hash was set.
        if (version != null && version.number >= ProtocolVersion.TLS12.number) {
            if (prfHash == null) {
                setPrfHashAlgorithm("SHA-256");
            }
            return copy(prfHash).digest();
        }
        // Before TLS 1.2 the hash is the MD5 value (16 bytes) then the SHA-1 value (20 bytes), 36
        // bytes in all.
        byte[] m = copy(md5).digest();
        byte[] s = copy(sha).digest();
        byte[] out = new byte[m.length + s.length];
        System.arraycopy(m, 0, out, 0, m.length);
        System.arraycopy(s, 0, out, m.length, s.length);
        return out;
    }

    private static MessageDigest copy(MessageDigest md) {
        try {
            // digest() resets a digest, so the running one is cloned before finishing.
            return (MessageDigest) md.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }
}
