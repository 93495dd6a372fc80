/*
 * Computes the record MACs of one direction with a running sequence number. It also reports when
 * that number nears or reaches its end. A fresh epoch starts at sequence 0, and each compute call
 * uses the current number and then advances it.
 */
package com.ibm.jsse2;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

/**
 * The MAC and sequence number of one direction of a connection, from one
 * ChangeCipherSpec to the next (RFC 5246 6.2.3.1).
 */
final class Epoch {

    /**
     * Shared epoch with no MAC, used before any keys are set; its sequence never advances because
     * compute returns early.
     */
    static final Epoch NULL = new Epoch();

    // renegotiate when the sequence number gets this far, close at the end
    private static final long HUGE = 0xFFFFFF0000000000L;

    private final Mac mac;
    private final ProtocolVersion version;
    private long sequence;

    private Epoch() {
        mac = null;
        version = ProtocolVersion.NONE;
    }

    Epoch(CipherSuite.MacAlg macAlg, SecretKey key, ProtocolVersion version)
            throws GeneralSecurityException {
        this.version = version;
        // A MAC size of 0 means the suite has no MAC, so no Mac is created.
        if (macAlg.size == 0) {
            mac = null;
        } else {
            mac = Mac.getInstance(macAlg.name);
            mac.init(key);
        }
    }

    int macSize() {
        return (mac == null) ? 0 : mac.getMacLength();
    }

    /*
     * The MAC of the next record of this direction.
     */
    byte[] compute(byte contentType, byte[] buf, int offset, int length) {
        if (mac == null) {
            return new byte[0];
        }
        // The MAC input header is the 8-byte big-endian sequence number, the content type, the
        // major and minor version, and the 2-byte length, followed by the record data.
        byte[] header = new byte[13];
        for (int i = 0; i < 8; i++) {
            header[i] = (byte) (sequence >>> (56 - 8 * i));
        }
        header[8] = contentType;
        header[9] = version.major;
        header[10] = version.minor;
        header[11] = (byte) (length >> 8);
        header[12] = (byte) length;
        // Advanced after the header is built, so the first record uses sequence 0.
        sequence++;
        mac.update(header);
        mac.update(buf, offset, length);
        return mac.doFinal();
    }

    boolean seqNumOverflow() {
        // -1L is all ones, the largest unsigned value, so the next record would wrap.
        return mac != null && sequence == -1L;
    }

    boolean seqNumIsHuge() {
        // Compared as unsigned so values past Long.MAX_VALUE count as larger.
        return mac != null && Long.compareUnsigned(sequence, HUGE) >= 0;
    }

    void dispose() {
        if (mac != null) {
            mac.reset();
        }
    }
}
