/*
 * Holds the extension's list of pairs, copied at construction, and converts it to and from the
 * wire vector: a two-byte length followed by two bytes per pair.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.net.ssl.SSLProtocolException;

/**
 * The signature_algorithms extension (RFC 5246 7.4.1.4.1): the signature and
 * hash pairs the client accepts, preferred first.
 */
final class SignatureAlgorithmsExtension extends HelloExtension {

    private final List<SignatureAlgorithms> algorithms;

    SignatureAlgorithmsExtension(Collection<SignatureAlgorithms> algorithms) {
        super(ExtensionType.SIGNATURE_ALGORITHMS);
        this.algorithms = new ArrayList<SignatureAlgorithms>(algorithms);
    }

    SignatureAlgorithmsExtension(HandshakeInStream in) throws IOException {
        super(ExtensionType.SIGNATURE_ALGORITHMS);
        algorithms = readList(in);
    }

    /*
     * Reads supported_signature_algorithms<2..2^16-2>, as in this extension
     * and a CertificateRequest.
     */
    static List<SignatureAlgorithms> readList(HandshakeInStream in) throws IOException {
        int length = in.getInt16();
        // The length counts bytes, two per pair. It must be nonzero, even and within the data
        // left, so 0 or 5 is refused before any pair is read.
        if (length == 0 || (length & 1) != 0 || length > in.available()) {
            throw new SSLProtocolException("Invalid signature algorithms");
        }
        // For example, a length of 6 holds three pairs.
        List<SignatureAlgorithms> list = new ArrayList<SignatureAlgorithms>(length / 2);
        for (int i = 0; i < length; i += 2) {
            // Unknown pairs are kept as their own instances rather than rejected.
            list.add(SignatureAlgorithms.read(in));
        }
        return list;
    }

    static void sendList(HandshakeOutStream out, Collection<SignatureAlgorithms> list) {
        // The length prefix is in bytes, two for each pair.
        out.putInt16(list.size() * 2);
        for (SignatureAlgorithms algorithm : list) {
            algorithm.send(out);
        }
    }

    Collection<SignatureAlgorithms> getAlgorithms() {
        return algorithms;
    }

    @Override
    int length() {
        // This is the vector's two-byte length plus two bytes per pair, so three pairs give 8.
        return 2 + algorithms.size() * 2;
    }

    @Override
    void sendData(HandshakeOutStream out) {
        sendList(out, algorithms);
    }

    @Override
    public String toString() {
        return type + ": " + algorithms;
    }
}
