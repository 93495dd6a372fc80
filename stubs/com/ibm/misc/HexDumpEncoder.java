/*
 * Stand-in for the outside class com.ibm.misc.HexDumpEncoder: writes a hex
 * dump of bytes, 16 a line: offset, the bytes in hex, then the bytes as
 * printable characters.
 */
package com.ibm.misc;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class HexDumpEncoder {

    public HexDumpEncoder() {
    }

    public void encodeBuffer(byte[] data, OutputStream out)
            throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int line = 0; line < data.length; line += 16) {
            sb.append(String.format("%04X: ", line));
            int end = Math.min(line + 16, data.length);
            for (int i = line; i < line + 16; i++) {
                sb.append(i < end ? String.format("%02X ", data[i] & 0xff)
                        : "   ");
            }
            sb.append(' ');
            for (int i = line; i < end; i++) {
                int c = data[i] & 0xff;
                sb.append(c >= 0x20 && c < 0x7f ? (char) c : '.');
            }
            sb.append('\n');
        }
        out.write(sb.toString().getBytes(StandardCharsets.US_ASCII));
    }

    /*
     * Dumps the bytes from the buffer's position to its limit; the
     * position moves to the limit.
     */
    public void encodeBuffer(ByteBuffer buffer, OutputStream out)
            throws IOException {
        byte[] data = new byte[buffer.remaining()];
        buffer.get(data);
        encodeBuffer(data, out);
    }
}
