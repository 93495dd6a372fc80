/*
 * Buffers outgoing handshake messages in memory, adds them to the shared handshake hash and sends
 * them to the engine as handshake records. Callers build messages with the put helpers, which
 * write big-endian integers and length-prefixed byte arrays. digestNow hashes whatever was written
 * since its last call. flush hashes the rest, cuts the buffer into records of at most
 * OutputRecord.MAX_DATA bytes and then empties it.
 */
package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * The handshake messages to send. Messages are written here; flush() adds
 * them to the handshake hash and hands them to the engine as handshake
 * records.
 */
final class HandshakeOutStream extends ByteArrayOutputStream {

    private final SSLEngineImpl engine;
    private final HandshakeHash handshakeHash;
    /**
     * Records carry TLS 1.0 until setVersion gives another version.
     */
    private ProtocolVersion version = ProtocolVersion.TLS10;
    private int digested;   // bytes before this are in the handshake hash

    HandshakeOutStream(SSLEngineImpl engine, HandshakeHash handshakeHash) {
        this.engine = engine;
        this.handshakeHash = handshakeHash;
    }

    void setVersion(ProtocolVersion version) {
        this.version = version;
    }

    /*
     * Adds the bytes written so far, and not yet hashed, to the handshake hash.
     */
    void digestNow() {
        // Hashing only buf from digested up to count means repeated calls never hash a byte twice.
        if (count > digested) {
            handshakeHash.update(buf, digested, count - digested);
        }
        digested = count;
    }

    @Override
    public void flush() throws IOException {
        digestNow();
        // Each record takes at most MAX_DATA bytes, and the last record takes whatever remains.
        for (int off = 0; off < count; off += OutputRecord.MAX_DATA) {
            OutputRecord record = new OutputRecord((byte) 22, engine);
            record.setVersion(version);
            record.write(buf, off, Math.min(OutputRecord.MAX_DATA, count - off));
            engine.writeRecord(record);
        }
        reset();
        // digested must return to 0 along with count; otherwise the next digestNow would skip the
        // start of the next messages.
        digested = 0;
    }

    void putInt8(int i) {
        write(i);
    }

    void putInt16(int i) {
        // write(int) keeps only the low 8 bits, so 0x1234 goes out as 0x12 and then 0x34.
        write(i >> 8);
        write(i);
    }

    void putInt24(int i) {
        write(i >> 16);
        write(i >> 8);
        write(i);
    }

    void putBytes8(byte[] b) {
        // The prefix comes before the bytes, so a reader learns the length first.
        putInt8(b.length);
        write(b, 0, b.length);
    }

    void putBytes16(byte[] b) {
        putInt16(b.length);
        write(b, 0, b.length);
    }

    void putBytes24(byte[] b) {
        putInt24(b.length);
        write(b, 0, b.length);
    }
}
