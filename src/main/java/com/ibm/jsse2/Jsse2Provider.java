/*
 * Registers the provider under the name Jsse2 and maps all four SSLContext algorithm names to the
 * one class ContextParameters, so each name yields the same context implementation.
 */
package com.ibm.jsse2;

import java.security.Provider;

/**
 * The provider: its SSLContext ("TLS", "TLSv1", "TLSv1.1", "TLSv1.2") hands
 * out this package's SSLEngine.
 */
public final class Jsse2Provider extends Provider {

    private static final long serialVersionUID = 1L;

    public static final String NAME = "Jsse2";

    public Jsse2Provider() {
        super(NAME, "1.0", "TLS provider (TLS 1.0, 1.1 and 1.2 SSLEngine)");
        String context = ContextParameters.class.getName();
        put("SSLContext.TLS", context);
        put("SSLContext.TLSv1", context);
        put("SSLContext.TLSv1.1", context);
        put("SSLContext.TLSv1.2", context);
    }
}
