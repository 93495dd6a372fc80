/*
 * Stand-in for the outside class com.ibm.security.util.KeyUtil: the size in
 * bits of a key, read through the JDK's key interfaces.
 */
package com.ibm.security.util;

import java.security.Key;
import java.security.interfaces.DSAKey;
import java.security.interfaces.DSAParams;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;

import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHKey;

public final class KeyUtil {

    private KeyUtil() {
    }

    /*
     * RSA: modulus bits; EC: field size; DSA and DH: bits of p; a secret
     * key: bits of its encoding. -1 when the size is unknown.
     */
    public static int getKeySize(Key key) {
        if (key instanceof RSAKey) {
            return ((RSAKey) key).getModulus().bitLength();
        } else if (key instanceof ECKey) {
            return ((ECKey) key).getParams().getCurve().getField()
                    .getFieldSize();
        } else if (key instanceof DSAKey) {
            DSAParams params = ((DSAKey) key).getParams();
            return params == null ? -1 : params.getP().bitLength();
        } else if (key instanceof DHKey) {
            return ((DHKey) key).getParams().getP().bitLength();
        } else if (key instanceof SecretKey) {
            byte[] encoded = key.getEncoded();
            return encoded == null ? -1 : encoded.length * 8;
        }
        return -1;
    }
}
