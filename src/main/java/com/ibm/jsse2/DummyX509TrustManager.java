/*
 * Rejects every certificate chain, client or server, and names no accepted issuers. It serves as a
 * single shared instance.
 */
package com.ibm.jsse2;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * The trust manager of a context initialised without one: it trusts nobody.
 */
final class DummyX509TrustManager implements X509TrustManager {

    /**
     * Shared instance, since the class keeps no state.
     */
    static final DummyX509TrustManager INSTANCE = new DummyX509TrustManager();

    private DummyX509TrustManager() {
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        // Throws whatever the chain or authType, so every peer fails verification.
        throw new CertificateException("No X509TrustManager implementation available");
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        throw new CertificateException("No X509TrustManager implementation available");
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Returns a new empty array on each call.
        return new X509Certificate[0];
    }
}
