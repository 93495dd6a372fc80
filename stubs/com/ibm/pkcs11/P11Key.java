/*
 * Plain stand-in for the outside type com.ibm.pkcs11.P11Key, a secret key
 * held on a hardware token (PKCS#11). No token is used here; nothing in
 * this JDK implements it.
 */
package com.ibm.pkcs11;

import javax.crypto.SecretKey;

public interface P11Key extends SecretKey {

    /*
     * Removes the key from the token.
     */
    void rm();
}
