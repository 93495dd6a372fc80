/*
 * Parses a hello's extensions block in order, builds the known types and keeps unknown ones as raw
 * bytes. It writes them back with the 2-byte block length. Parsing refuses truncation, duplicates
 * and any extension whose parser does not consume exactly its declared length.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLProtocolException;

/**
 * The extensions of a hello message, in their order. Those that nothing here
 * reads are kept as their bytes, so a parsed hello loses nothing.
 */
final class Extensions {

    /**
     * Keeps insertion order, which is the wire order on parse and on send.
     */
    private final List<HelloExtension> list = new ArrayList<HelloExtension>();

    Extensions() {
    }

    /*
     * Reads the extensions block: a 2-byte length, then the extensions.
     */
    Extensions(HandshakeInStream in) throws IOException {
        // The block length counts every extension's 4-byte header plus its data.
        int remaining = in.getInt16();
        if (remaining > in.available()) {
            throw new SSLProtocolException("Extensions truncated");
        }
        while (remaining > 0) {
            int id = in.getInt16();
            int length = in.getInt16();
            int before = in.available();
            // The declared length must fit both the stream and what the block has left, counting
            // the 4-byte header just read.
            if (length > before || length + 4 > remaining) {
                throw new SSLProtocolException("Extension truncated");
            }
            ExtensionType type = ExtensionType.valueOf(id);
            // Duplicates are found by id through get, so two raw extensions of the same unknown id
            // are also refused.
            if (get(type) != null) {
                throw new SSLProtocolException("Duplicate extension " + type);
            }
            HelloExtension extension;
            // Only these three types get a parser; they read their own data from the stream.
            if (type == ExtensionType.RENEGOTIATION_INFO) {
                extension = new RenegotiationExtension(in);
            } else if (type == ExtensionType.SIGNATURE_ALGORITHMS) {
                extension = new SignatureAlgorithmsExtension(in);
            } else if (type == ExtensionType.EC_ID) {
                extension = new EcUtil(in);
            } else {
                byte[] data = new byte[length];
                in.read(data, 0, length);
                extension = new RawExtension(type, data);
            }
            // The parser must consume exactly the declared length. For example, a declared 10 with
            // 8 bytes read is refused.
            if (before - in.available() != length) {
                throw new SSLProtocolException("Invalid length of extension " + type);
            }
            list.add(extension);
            // For example, remaining 20 and an extension of length 6 leaves 10.
            remaining -= length + 4;
        }
    }

    HelloExtension get(ExtensionType type) {
        for (HelloExtension extension : list) {
            if (extension.type.id == type.id) {
                return extension;
            }
        }
        return null;
    }

    void add(HelloExtension extension) {
        list.add(extension);
    }

    /**
     * Returns the live list, so changes affect what send writes.
     */
    List<HelloExtension> getExtensions() {
        return list;
    }

    /*
     * The length of the block on the wire; 0 when there are none, as then
     * the block is left out.
     */
    int length() {
        if (list.isEmpty()) {
            return 0;
        }
        // The 2-byte block length plus a 4-byte header and the data for each extension.
        int length = 2;
        for (HelloExtension extension : list) {
            length += 4 + extension.length();
        }
        return length;
    }

    void send(HandshakeOutStream out) throws IOException {
        if (!list.isEmpty()) {
            // The length written excludes its own 2 bytes.
            out.putInt16(length() - 2);
            for (HelloExtension extension : list) {
                extension.send(out);
            }
        }
    }

    void print(PrintStream s) {
        for (HelloExtension extension : list) {
            s.println("Extension " + extension);
        }
    }

    /**
     * An extension kept as its bytes.
     */
    static final class RawExtension extends HelloExtension {

        /**
         * Stored as given and written back unchanged.
         */
        private final byte[] data;

        RawExtension(ExtensionType type, byte[] data) {
            super(type);
            this.data = data;
        }

        @Override
        int length() {
            return data.length;
        }

        @Override
        void sendData(HandshakeOutStream out) {
            out.write(data, 0, data.length);
        }

        @Override
        public String toString() {
            return type + ", " + data.length + " bytes";
        }
    }
}
