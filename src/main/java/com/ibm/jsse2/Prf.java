/*
 * Derives TLS key material. compute prepends the ASCII label to the seed and passes both to
 * expand, which runs P_hash with one HMAC. From TLS 1.2 on, a single expansion with the suite's
 * hash is the result; below that, expansions over the two halves of the secret are XORed together.
 */
package com.ibm.jsse2;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The TLS pseudo-random function: MD5 and SHA-1 halves for TLS 1.0 and 1.1
 * (RFC 2246, 4346), P_hash with the suite's PRF hash for TLS 1.2 (RFC 5246).
 */
final class Prf {

    private Prf() {
    }

    static byte[] compute(ProtocolVersion version, CipherSuite.PRF prf,
            byte[] secret, String label, byte[] seed, int length) {
        byte[] labelBytes = label.getBytes(StandardCharsets.US_ASCII);
        byte[] labelSeed = new byte[labelBytes.length + seed.length];
        System.arraycopy(labelBytes, 0, labelSeed, 0, labelBytes.length);
        System.arraycopy(seed, 0, labelSeed, labelBytes.length, seed.length);
        try {
            if (version.number >= ProtocolVersion.TLS12.number) {
                // A name such as SHA-256 becomes HmacSHA256, the JCA Mac name.
                String hash = prf.getHashAlgorithm().replace("-", "");
                return expand("Hmac" + hash, secret, 0, secret.length, labelSeed, length);
            }
            // The halves overlap by one byte when the length is odd. For 47 bytes, half is 24: MD5
            // is keyed with bytes 0 to 23 and SHA-1 with bytes 23 to 46. For 48 bytes the split is
            // even.
            int half = (secret.length + 1) / 2;
            byte[] out = expand("HmacMD5", secret, 0, half, labelSeed, length);
            byte[] sha = expand("HmacSHA1", secret, secret.length - half, half, labelSeed, length);
            for (int i = 0; i < length; i++) {
                out[i] ^= sha[i];
            }
            return out;
        } catch (GeneralSecurityException e) {
            // Missing Mac algorithms surface as an unchecked exception, so callers need not
            // declare GeneralSecurityException.
            throw new RuntimeException("PRF not available", e);
        }
    }

    // P_hash(secret, seed) = HMAC(secret, A(1) + seed) + HMAC(secret, A(2) + seed) + ...
    private static byte[] expand(String macName, byte[] secret, int off, int len,
            byte[] seed, int length) throws GeneralSecurityException {
        Mac mac = Mac.getInstance(macName);
        mac.init(new SecretKeySpec(secret, off, len, macName));
        byte[] out = new byte[length];
        byte[] a = seed;
        int done = 0;
        while (done < length) {
            // a holds A(i): A(0) is the seed, and each pass HMACs the previous value again. Each
            // block is the HMAC of A(i) followed by the seed. For example, 48 bytes with SHA-256
            // take two 32-byte blocks, the second cut to 16.
            a = mac.doFinal(a);
            mac.update(a);
            byte[] block = mac.doFinal(seed);
            int n = Math.min(block.length, length - done);
            System.arraycopy(block, 0, out, done, n);
            done += n;
        }
        return out;
    }
}
