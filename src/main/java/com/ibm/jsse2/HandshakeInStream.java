/*
 * Buffers the plaintext of received handshake records so that messages can be parsed from it, and
 * feeds the parsed bytes into the handshake hash on request. Three indices split buf: bytes before
 * digested are already hashed, bytes from digested to pos are read but not yet hashed, and bytes
 * from pos to count are waiting to be read. The handshaker appends records, reads a message with
 * the getters, then calls reset() to hash it or ignore() to leave it out. mark() and rewind() let
 * a partly read message be read again from its start.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.InputStream;

import javax.net.ssl.SSLProtocolException;

/**
 * The handshake messages received from the peer. Record data is appended as
 * it arrives; messages are read from it with the getters below. The bytes
 * read are added to the handshake hash when reset() is called.
 */
final class HandshakeInStream extends InputStream {

    private final HandshakeHash handshakeHash;

    private byte[] buf = new byte[1024];
    private int pos;        // next byte to read
    private int count;      // end of the data received
    private int digested;   // bytes before this are in the handshake hash
    private int markPos;

    HandshakeInStream(HandshakeHash handshakeHash) {
        this.handshakeHash = handshakeHash;
    }

    /*
     * Appends the plaintext of a handshake record.
     */
    void incomingRecord(InputRecord record) {
        byte[] data = new byte[record.available()];
        int n = record.read(data, 0, data.length);
        append(data, 0, n);
    }

    void append(byte[] data, int off, int len) {
        // Once every byte has been read and hashed, the indices go back to 0 so the space is
        // reused; while unread or unhashed bytes remain, they must keep their offsets.
        if (pos == count && digested == count) {
            pos = count = digested = markPos = 0;
        }
        if (count + len > buf.length) {
            // The buffer doubles, or grows to exactly the needed size if that is larger. Example:
            // 1024 bytes, count 1000 and len 3000 give max(2048, 4000) = 4000; it never shrinks.
            byte[] bigger = new byte[Math.max(buf.length * 2, count + len)];
            System.arraycopy(buf, 0, bigger, 0, count);
            buf = bigger;
        }
        System.arraycopy(data, off, buf, count, len);
        count += len;
    }

    /*
     * Adds the bytes read so far, and not yet hashed, to the handshake hash.
     */
    @Override
    public void reset() {
        if (pos > digested) {
            handshakeHash.update(buf, digested, pos - digested);
        }
        // Moving digested up to pos means each byte is hashed at most once, however often reset()
        // is called.
        digested = pos;
    }

    /*
     * Drops the bytes read so far from the handshake hash (a HelloRequest
     * is not part of it).
     */
    void ignore() {
        digested = pos;
    }

    @Override
    public void mark(int readLimit) {
        markPos = pos;
    }

    void rewind() {
        pos = markPos;
    }

    @Override
    public int available() {
        return count - pos;
    }

    @Override
    public int read() {
        return (pos < count) ? (buf[pos++] & 0xff) : -1;
    }

    @Override
    public int read(byte[] b, int off, int len) {
        int n = Math.min(len, count - pos);
        System.arraycopy(buf, pos, b, off, n);
        pos += n;
        return n;
    }

    @Override
    public long skip(long n) {
        int k = (int) Math.min(n, count - pos);
        pos += k;
        return k;
    }

    int getInt8() throws IOException {
        int b = read();
        if (b < 0) {
            throw new SSLProtocolException("Handshake message truncated");
        }
        return b;
    }

    int getInt16() throws IOException {
        // Java evaluates the operands left to right, so the first byte is the high one: 0x01, 0x02
        // gives 258.
        return (getInt8() << 8) | getInt8();
    }

    int getInt24() throws IOException {
        return (getInt8() << 16) | (getInt8() << 8) | getInt8();
    }

    byte[] getBytes8() throws IOException {
        return getBytes(getInt8());
    }

    byte[] getBytes16() throws IOException {
        return getBytes(getInt16());
    }

    byte[] getBytes24() throws IOException {
        return getBytes(getInt24());
    }

    private byte[] getBytes(int len) throws IOException {
        // The length is checked against the data received before the array is allocated, so a
        // large declared length fails without allocating.
        if (len > available()) {
            throw new SSLProtocolException("Handshake message truncated");
        }
        byte[] b = new byte[len];
        read(b, 0, len);
        return b;
    }
}
