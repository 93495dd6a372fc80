package com.ibm.jsse2;

import javax.net.ssl.X509TrustManager;

/**
 * A trust manager that an application hands to the context when it does the
 * endpoint identification itself: the handshakers pass the peer's chain to it
 * even when an endpoint identification algorithm is set.
 */
public interface ExtendedTrustManager extends X509TrustManager {
}
