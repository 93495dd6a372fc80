/*
 * Trust manager interface taking the peer's host and the endpoint identification algorithm along
 * with the chain. The handshakers use it so that an application can do the identification check
 * itself.
 */
package com.ibm.jsse2;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * A trust manager that an application hands to the context when it does the
 * endpoint identification itself: the handshakers pass it the peer's chain
 * with the peer's host and the endpoint identification algorithm (null when
 * none is set).
 */
public interface ExtendedTrustManager extends X509TrustManager {

    /**
     * host and algorithm come from the connection; algorithm is null when none is set.
     */
    void checkClientTrusted(X509Certificate[] chain, String authType, String host, String algorithm)
            throws CertificateException;

    void checkServerTrusted(X509Certificate[] chain, String authType, String host, String algorithm)
            throws CertificateException;
}
