/*
 * Builds renegotiation_info in one of two ways: from verify_data (the client's alone, or the
 * client's followed by the server's), or by reading it from a handshake stream. length and
 * sendData then encode it as one length byte followed by the bytes.
 */
package com.ibm.jsse2;

import java.io.IOException;

/**
 * The renegotiation_info extension (RFC 5746): renegotiated_connection is
 * empty on an initial handshake; on a renegotiation it holds the client's
 * verify_data (ClientHello), then the server's (ServerHello).
 */
final class RenegotiationExtension extends HelloExtension {

    static final RenegotiationExtension EMPTY = new RenegotiationExtension(new byte[0]);

    // the length of renegotiated_connection
    final int dataLength;
    private final byte[] renegotiatedConnection;

    RenegotiationExtension(byte[] clientVerifyData) {
        this(clientVerifyData, new byte[0]);
    }

    RenegotiationExtension(byte[] clientVerifyData, byte[] serverVerifyData) {
        super(ExtensionType.RENEGOTIATION_INFO);
        // The client's bytes come first, then the server's.
        renegotiatedConnection = new byte[clientVerifyData.length + serverVerifyData.length];
        System.arraycopy(clientVerifyData, 0, renegotiatedConnection, 0, clientVerifyData.length);
        System.arraycopy(serverVerifyData, 0, renegotiatedConnection,
                clientVerifyData.length, serverVerifyData.length);
        dataLength = renegotiatedConnection.length;
    }

    RenegotiationExtension(HandshakeInStream in) throws IOException {
        super(ExtensionType.RENEGOTIATION_INFO);
        renegotiatedConnection = in.getBytes8();
        dataLength = renegotiatedConnection.length;
    }

    byte[] getRenegotiatedConnection() {
        // Returns a copy, so callers cannot change the extension's bytes.
        return renegotiatedConnection.clone();
    }

    @Override
    int length() {
        // One extra byte for the putBytes8 length prefix: EMPTY gives 1, and 12 bytes from each
        // side give 25.
        return 1 + dataLength;
    }

    @Override
    void sendData(HandshakeOutStream out) {
        out.putBytes8(renegotiatedConnection);
    }

    @Override
    public String toString() {
        return type + ", renegotiated_connection: " + dataLength + " bytes";
    }
}
