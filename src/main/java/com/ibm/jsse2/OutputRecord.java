/*
 * Buffers the plaintext of one outbound record, since it is a ByteArrayOutputStream; encode then
 * turns that buffer, or any bytes passed in, into a finished record. The content type is fixed at
 * construction, and the header version is TLSv1 until setVersion changes it.
 */
package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;

/**
 * The plaintext of one outbound record, with its content type and version.
 * encode() protects it with the MAC and cipher of the write side.
 */
final class OutputRecord extends ByteArrayOutputStream {

    static final int HEADER_SIZE = 5;
    static final int MAX_DATA = 16384;

    private final byte contentType;
    private final SSLEngineImpl engine;
    private ProtocolVersion version = ProtocolVersion.TLS10;

    OutputRecord(byte contentType, SSLEngineImpl engine) {
        // This is only the initial capacity; the stream grows as content is written.
        super(HEADER_SIZE + 64);
        this.contentType = contentType;
        this.engine = engine;
    }

    void setVersion(ProtocolVersion version) {
        this.version = version;
    }

    ProtocolVersion getVersion() {
        return version;
    }

    byte contentType() {
        return contentType;
    }

    /*
     * The record as sent: header, then the content and its MAC, encrypted.
     */
    byte[] encode(Epoch epoch, BulkCipher cipher) {
        return encode(epoch, cipher, buf, 0, count);
    }

    /*
     * A record of this type holding length bytes of data.
     */
    byte[] encode(Epoch epoch, BulkCipher cipher, byte[] data, int offset, int length) {
        byte[] mac = epoch.compute(contentType, data, offset, length);
        // The array is larger than header, content and MAC, so encrypt may write past them in
        // place; only len bytes after the header are copied out.
        byte[] out = new byte[HEADER_SIZE + length + mac.length + 2 * 16 + 256];
        System.arraycopy(data, offset, out, HEADER_SIZE, length);
        System.arraycopy(mac, 0, out, HEADER_SIZE + length, mac.length);
        // Content and MAC are encrypted in place after the header. len is the size written and
        // goes into header bytes 3 and 4; for example, 300 gives 0x01 and 0x2C.
        int len = cipher.encrypt(out, HEADER_SIZE, length + mac.length, contentType);
        out[0] = contentType;
        out[1] = version.major;
        out[2] = version.minor;
        out[3] = (byte) (len >> 8);
        out[4] = (byte) len;
        byte[] record = new byte[HEADER_SIZE + len];
        System.arraycopy(out, 0, record, 0, record.length);
        return record;
    }
}
