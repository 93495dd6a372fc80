/*
 * Holds the 32-byte random of a hello message, either generated here or read from a received
 * hello, and can write it out or print it as hex.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.security.SecureRandom;

import javax.net.ssl.SSLProtocolException;

/**
 * The random of a hello message (RFC 5246 7.4.1.2): 4 bytes of time
 * (seconds since 1970) and 28 random bytes.
 */
final class HandshakeRandom {

    final byte[] bytes = new byte[32];

    HandshakeRandom(SecureRandom random) {
        random.nextBytes(bytes);
        long seconds = System.currentTimeMillis() / 1000;
        for (int i = 0; i < 4; i++) {
            // The low 32 bits of the seconds overwrite the first four random bytes in big-endian
            // order, so 0x12345678 becomes 12 34 56 78.
            bytes[i] = (byte) (seconds >> (24 - 8 * i));
        }
    }

    HandshakeRandom(HandshakeInStream in) throws IOException {
        // Checking the length first turns a short message into an SSLProtocolException instead of
        // a partial read.
        if (in.available() < bytes.length) {
            throw new SSLProtocolException("Handshake message truncated");
        }
        in.read(bytes, 0, bytes.length);
    }

    void send(HandshakeOutStream out) {
        out.write(bytes, 0, bytes.length);
    }

    void print(PrintStream s) {
        StringBuilder sb = new StringBuilder("Random: ");
        for (byte b : bytes) {
            // Masking with 0xff keeps negative bytes to two hex digits.
            sb.append(String.format("%02x", b & 0xff));
        }
        s.println(sb);
    }
}
