/*
 * Seals records, in a byte array and in a ByteBuffer, with one cipher from a
 * CipherSuite.BulkCipherInfo, and opens them with a twin built from the same key and IV. Each
 * record sits after a five-byte gap, and the expected sealed lengths follow from CBC padding and
 * from the explicit IV of TLS 1.1 and later. Other tests check that damaged padding is refused,
 * that a disallowed cipher is refused, and which suites report themselves available.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class BulkCipherTest {

    private static final int HEADER = 5;
    private static final int MAC = 20;
    private static final byte DATA = 23;

    // an encrypting and a decrypting cipher with the same key and IV
    private static BulkCipher[] pair(ProtocolVersion v,
            CipherSuite.BulkCipherInfo info) throws Exception {
        // A cipher with a key size of 0, such as the NULL one, gets no key, and likewise no IV
        // when ivSize is 0.
        SecretKeySpec key = info.keySize == 0 ? null
                : new SecretKeySpec(fill(info.keySize, 1), info.algorithm);
        IvParameterSpec iv = info.ivSize == 0 ? null
                : new IvParameterSpec(fill(info.ivSize, 2));
        return new BulkCipher[] {info.newCipher(v, key, iv, null, true),
                info.newCipher(v, key, iv, null, false)};
    }

    private static byte[] fill(int n, int seed) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            b[i] = (byte) (seed + 7 * i);
        }
        return b;
    }

    // content plus MAC, encrypted at HEADER in a buffer with room to grow
    private static byte[] sealed(BulkCipher enc, int len) {
        byte[] buf = new byte[HEADER + len + 64];
        System.arraycopy(fill(len, 3), 0, buf, HEADER, len);
        // The expected 32 holds for this helper's one use: 30 bytes under AES-128 CBC on TLS 1.0.
        assertEquals(32, enc.encrypt(buf, HEADER, len, DATA));
        return buf;
    }

    @ParameterizedTest
    @CsvSource({"TLSv1, TLS_RSA_WITH_AES_128_CBC_SHA",
            "TLSv1.1, TLS_RSA_WITH_AES_128_CBC_SHA",
            "TLSv1.2, TLS_RSA_WITH_AES_256_CBC_SHA",
            "TLSv1.2, TLS_RSA_WITH_RC4_128_SHA",
            "TLSv1.2, TLS_RSA_WITH_NULL_SHA"})
    void recordsRoundTrip(String version, String suiteName) throws Exception {
        ProtocolVersion v = ProtocolVersion.valueOf(version);
        CipherSuite.BulkCipherInfo info = CipherSuite.valueOf(suiteName).cipher;
        BulkCipher[] c = pair(v, info);
        int len = 17 + MAC;
        byte[] record = fill(len, 3);
        // TLS 1.1 and 1.2 put a 16-byte IV in front of each CBC record.
        int explicitIv = info.padded && v != ProtocolVersion.TLS10 ? 16 : 0;
        // For CBC, 37 bytes pad up to 48, plus 16 with an explicit IV; RC4 and NULL keep 37.
        int sealedLen = info.padded ? 48 + explicitIv : len;

        // two records in turn: CBC on TLS 1.0 chains across them
        byte[] buf = new byte[HEADER + len + 64];
        System.arraycopy(record, 0, buf, HEADER, len);
        assertEquals(sealedLen, c[0].encrypt(buf, HEADER, len, DATA));
        // Only the NULL cipher leaves the content readable in place.
        assertEquals(info == CipherSuite.NULL_BULK_CIPHER, Arrays.equals(record,
                Arrays.copyOfRange(buf, HEADER + explicitIv, HEADER + explicitIv + len)));
        // The decrypted length is the content plus the MAC, 37 bytes.
        assertEquals(len, c[1].decrypt(buf, HEADER, sealedLen, MAC, DATA));
        assertArrayEquals(record, Arrays.copyOfRange(buf, HEADER, HEADER + len));

        ByteBuffer bb = ByteBuffer.allocate(HEADER + len + 64);
        bb.position(HEADER);
        bb.put(record).flip().position(HEADER);
        assertEquals(sealedLen, c[0].encryptBuffer(bb, DATA));
        assertEquals(HEADER + sealedLen, bb.position());
        // Limit and position frame the sealed record for decryptBuffer, which then sets the limit
        // to the end of the plaintext.
        bb.limit(HEADER + sealedLen).position(HEADER);
        assertEquals(len, c[1].decryptBuffer(bb, MAC, DATA));
        assertEquals(HEADER + len, bb.limit());
        assertArrayEquals(record, Arrays.copyOfRange(bb.array(), HEADER, HEADER + len));
    }

    @Test
    void damagedPaddingIsRefused() throws Exception {
        // 10 bytes of content and a MAC take 2 bytes of padding (1, 1);
        // flipping a byte of the first block flips one of the second.
        for (int flip : new int[] {14, 15}) {
            BulkCipher[] c = pair(ProtocolVersion.TLS10, CipherSuite.B_AES_128);
            byte[] buf = sealed(c[0], 10 + MAC);
            // Offsets 14 and 15 land on the padding byte and the padding length, each of which
            // turns from 1 into 0x81.
            buf[HEADER + flip] ^= (byte) 0x80;
            // A clone is decrypted so that buf stays intact for the ByteBuffer attempt.
            assertThrows(BadPaddingException.class,
                    () -> c[1].decrypt(buf.clone(), HEADER, 32, MAC, DATA));
            ByteBuffer bb = ByteBuffer.wrap(buf, HEADER, 32);
            // A fresh pair is needed here because the first decryptor has already run a record,
            // and on TLS 1.0 its chaining state has moved on.
            assertThrows(BadPaddingException.class,
                    () -> pair(ProtocolVersion.TLS10, CipherSuite.B_AES_128)[1]
                            .decryptBuffer(bb, MAC, DATA));
        }
    }

    @Test
    void refusesCipherNotAllowed() {
        CipherSuite.BulkCipherInfo notAllowed = new CipherSuite.BulkCipherInfo(
                "AES/128", "AES", "AES/CBC/NoPadding", 16, 16, true, false);
        // AES/CBC/NoPadding exists in the JDK, so the refusal comes from this info rather than
        // from a missing algorithm.
        assertThrows(NoSuchAlgorithmException.class, () -> BulkCipher.create(
                ProtocolVersion.TLS12, notAllowed,
                new SecretKeySpec(new byte[16], "AES"),
                new IvParameterSpec(new byte[16]), null, true));
        assertFalse(notAllowed.isAvailable());
    }

    @Test
    void availability() {
        // isGcm compares with a blank name here, so no GCM cipher is built
        for (CipherSuite s : CipherSuite.allowedCipherSuites()) {
            assertEquals(!s.name.contains("_GCM_"), s.isAvailable(), s.name);
        }
        assertFalse(CipherSuite.KeyExchange.K_KRB5.isAvailable());
        // An unregistered pair of ids gets a named suite that is never available.
        CipherSuite unknown = CipherSuite.valueOf(0x12, 0x34);
        assertEquals("Unknown 0x12:0x34", unknown.name);
        assertFalse(unknown.isAvailable());
        // The ids 0x00,0xff yield the shared instance, which is not among the allowed suites.
        assertSame(CipherSuite.EMPTY_RENEGOTIATION_INFO, CipherSuite.valueOf(0, 0xff));
        assertFalse(CipherSuite.allowedCipherSuites().contains(
                CipherSuite.EMPTY_RENEGOTIATION_INFO));
    }
}
