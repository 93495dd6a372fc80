/*
 * Parses inbound TLS records for the engine. The caller first asks bytesInCompletePacket whether a
 * whole record is buffered. readRecord then consumes the header and copies out the fragment, and
 * decrypt removes its protection and keeps the plaintext, which available and the read methods
 * drain. contentType, data, pos and count are shared: readRecord resets the plaintext to empty and
 * decrypt replaces it, so reads always see the last record decrypted.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

/**
 * One inbound record: its header is read from the network buffer, its
 * fragment decrypted and its MAC checked; the plaintext is then read from it.
 */
final class InputRecord {

    private static final int HEADER_SIZE = 5;
    // largest fragment: 2^14 plus the most that compression and the cipher may add
    private static final int MAX_FRAGMENT = OutputRecord.MAX_DATA + 2048;

    private final SSLEngineImpl engine;
    private boolean formatChecks;
    private byte contentType;
    private byte[] data = new byte[0];
    private int pos;
    private int count;

    InputRecord(SSLEngineImpl engine) {
        this.engine = engine;
    }

    /*
     * Refuse what is not a TLS record (for example plaintext).
     */
    void enableFormatChecks() {
        formatChecks = true;
    }

    /*
     * The size of the record at the buffer's position, header included, or
     * -1 when not even its header is there.
     */
    int bytesInCompletePacket(ByteBuffer buf) throws IOException {
        if (buf.remaining() < HEADER_SIZE) {
            return -1;
        }
        int p = buf.position();
        byte type = buf.get(p);
        // With checks on, the first byte must be a content type from 20 to 23 and the next byte
        // must be 3; anything else is refused before a length is read.
        if (formatChecks && (type < 20 || type > 23 || buf.get(p + 1) != 3)) {
            throw new SSLException("Unrecognized SSL message, plaintext connection?");
        }
        // Peeks without moving the position. Bytes 3 and 4 hold the big-endian fragment length, so
        // a header 17 03 03 00 20 gives 5 + 32 = 37.
        return HEADER_SIZE + (((buf.get(p + 3) & 0xff) << 8) | (buf.get(p + 4) & 0xff));
    }

    /*
     * Takes one record from the buffer; returns its fragment.
     */
    ByteBuffer readRecord(ByteBuffer buf) throws IOException {
        contentType = buf.get();
        // The two version bytes are read past; this method does not use them.
        buf.get();
        buf.get();
        int length = ((buf.get() & 0xff) << 8) | (buf.get() & 0xff);
        if (length > MAX_FRAGMENT) {
            throw new SSLProtocolException("Record too long: " + length);
        }
        byte[] fragment = new byte[length];
        buf.get(fragment);
        // The previous record's plaintext is dropped, so reads return nothing until decrypt
        // supplies new plaintext.
        data = new byte[0];
        pos = count = 0;
        return ByteBuffer.wrap(fragment);
    }

    /*
     * Decrypts the fragment and checks its MAC; returns the plaintext.
     */
    ByteBuffer decrypt(Epoch epoch, BulkCipher cipher, ByteBuffer fragment)
            throws BadPaddingException {
        byte[] buf = new byte[fragment.remaining()];
        fragment.get(buf);
        int macSize = epoch.macSize();
        // len is taken as the length of content plus MAC, because the MAC is split off its end
        // below.
        int len = cipher.decrypt(buf, 0, buf.length, macSize, contentType);
        if (len < macSize) {
            throw new BadPaddingException("Record shorter than its MAC");
        }
        len -= macSize;
        byte[] mac = epoch.compute(contentType, buf, 0, len);
        byte[] received = new byte[macSize];
        System.arraycopy(buf, len, received, 0, macSize);
        // MessageDigest.isEqual compares the whole arrays; on a mismatch none of this record
        // becomes readable.
        if (!MessageDigest.isEqual(mac, received)) {
            throw new BadPaddingException("bad record MAC");
        }
        // The buffer still holds the MAC after len, but count stops the reads before it.
        data = buf;
        pos = 0;
        count = len;
        return ByteBuffer.wrap(buf, 0, len);
    }

    byte contentType() {
        return contentType;
    }

    int available() {
        return count - pos;
    }

    int read() {
        return (pos < count) ? (data[pos++] & 0xff) : -1;
    }

    /**
     * Copies at most what is left and returns 0, not -1, once the record is drained, unlike
     * read().
     */
    int read(byte[] b, int off, int len) {
        int n = Math.min(len, count - pos);
        System.arraycopy(data, pos, b, off, n);
        pos += n;
        return n;
    }
}
