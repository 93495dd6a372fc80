/*
 * Carries the client's Diffie-Hellman public value in client_key_exchange. It is built from a
 * BigInteger for sending, or parsed from the handshake stream. A null value means the implicit
 * form, and then the body is empty.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;

import javax.net.ssl.SSLProtocolException;

/**
 * client_key_exchange (type 16) for Diffie-Hellman: the client's public
 * value Yc, or nothing when it is implicit in the client certificate.
 */
final class DhClientKeyExchange extends HandshakeMessage {

    // null when implicit
    private final BigInteger publicValue;

    DhClientKeyExchange() {
        publicValue = null;
    }

    DhClientKeyExchange(BigInteger publicValue) {
        this.publicValue = publicValue;
    }

    /**
     * The value has a 2-byte length prefix; an empty one is refused, so a parsed message always
     * has a non-null value.
     */
    DhClientKeyExchange(HandshakeInStream in) throws IOException {
        byte[] y = in.getBytes16();
        if (y.length == 0) {
            throw new SSLProtocolException("Empty DH public value");
        }
        // Sign 1 reads the bytes as an unsigned magnitude, so a leading 0x80 byte still gives a
        // positive value.
        publicValue = new BigInteger(1, y);
    }

    BigInteger getPublicValue() {
        return publicValue;
    }

    @Override
    int messageType() {
        return 16;
    }

    @Override
    void sendBody(HandshakeOutStream out) {
        // The implicit form writes nothing, which leaves the message body empty.
        if (publicValue != null) {
            out.putBytes16(toBytes(publicValue));
        }
    }

    @Override
    void print(PrintStream s) {
        s.println("*** ClientKeyExchange, DH" + (publicValue == null ? ", implicit" : ""));
    }
}
