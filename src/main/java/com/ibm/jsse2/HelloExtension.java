/*
 * Base of the hello extensions: each subclass supplies its extension_data and that data's length,
 * and send writes the two-byte type id, then the length, then the data.
 */
package com.ibm.jsse2;

import java.io.IOException;

/**
 * A hello extension (RFC 5246 7.4.1.4): a type and its extension_data.
 */
abstract class HelloExtension {

    final ExtensionType type;

    HelloExtension(ExtensionType type) {
        this.type = type;
    }

    /*
     * The length of the extension_data.
     */
    abstract int length();

    abstract void sendData(HandshakeOutStream out) throws IOException;

    void send(HandshakeOutStream out) throws IOException {
        out.putInt16(type.id);
        out.putInt16(length());
        sendData(out);
    }

    @Override
    public abstract String toString();
}
