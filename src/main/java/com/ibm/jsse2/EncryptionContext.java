/*
 * Pairs a protocol version with a cipher suite for a connection.
 */
package com.ibm.jsse2;

/**
 * The protection in force for a session's connection: its protocol version
 * and cipher suite.
 */
final class EncryptionContext {

    final ProtocolVersion protocolVersion;
    final CipherSuite cipherSuite;

    /**
     * Both are stored as given and never change.
     */
    EncryptionContext(ProtocolVersion protocolVersion, CipherSuite cipherSuite) {
        this.protocolVersion = protocolVersion;
        this.cipherSuite = cipherSuite;
    }
}
