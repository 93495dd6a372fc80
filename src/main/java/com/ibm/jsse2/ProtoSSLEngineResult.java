/*
 * Holds only the nested status enum; the private constructor prevents instances.
 */
package com.ibm.jsse2;

/**
 * The handshake status that a handshaker in delegated-task mode reports.
 */
final class ProtoSSLEngineResult {

    private ProtoSSLEngineResult() {
    }

    enum Status {
        OK,
        HS_NEED_WRAP,
        HS_NEED_UNWRAP,
        HS_NEED_TASK,
        HS_FINISHED
    }
}
