/*
 * Base for a handshake step run as a delegated task, with its status and any failure read back by
 * the engine.
 */
package com.ibm.jsse2;

import java.io.IOException;

/**
 * A step of a handshake that can run apart, as a delegated task of the
 * engine. status: 0 pending, 1 done, 2 failed (failure holds why).
 */
abstract class DelegatedTask {

    /**
     * Starts at 0 (pending) until a subclass sets it; failure is meaningful only when it is 2.
     */
    int status;
    IOException failure;

    int getStatus() {
        return status;
    }
}
