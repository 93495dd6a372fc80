/*
 * Carries the client's ECDH public point in client_key_exchange, as a 1-byte-length-prefixed
 * uncompressed encoding. The point is built from an EC public key for sending, or read from the
 * stream and later decoded by EcAgreement.getSharedSecret.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;

import javax.net.ssl.SSLProtocolException;

/**
 * client_key_exchange (type 16) for ECDH (RFC 4492 5.7): the client's
 * public point, uncompressed.
 */
final class EcdhClientKeyExchange extends HandshakeMessage {

    private final byte[] encodedPoint;

    EcdhClientKeyExchange(PublicKey key) {
        ECPublicKey ecKey = (ECPublicKey) key;
        // The key must be an ECPublicKey; the encoding width comes from its curve's field size.
        encodedPoint = EcUtil.encodePoint(ecKey.getW(), ecKey.getParams());
    }

    EcdhClientKeyExchange(HandshakeInStream in) throws IOException {
        // A 1-byte length limits the point to 255 bytes; an empty one is refused. The encoding
        // itself is checked only when decoded.
        encodedPoint = in.getBytes8();
        if (encodedPoint.length == 0) {
            throw new SSLProtocolException("Empty ECDH public point");
        }
    }

    byte[] getEncodedPoint() {
        // A copy, so the stored encoding stays as it was sent or read.
        return encodedPoint.clone();
    }

    @Override
    int messageType() {
        return 16;
    }

    @Override
    void sendBody(HandshakeOutStream out) {
        out.putBytes8(encodedPoint);
    }

    @Override
    void print(PrintStream s) {
        s.println("*** ClientKeyExchange, ECDH, " + encodedPoint.length + "-byte point");
    }
}
