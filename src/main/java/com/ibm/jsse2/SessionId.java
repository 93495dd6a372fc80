/*
 * Wraps session-id bytes so that two ids with the same contents are equal and hash alike, which
 * lets cache lookups build a fresh key from received bytes.
 */
package com.ibm.jsse2;

import java.security.SecureRandom;
import java.util.Arrays;

/**
 * A session identifier as sent in the hello messages: up to 32 bytes.
 */
final class SessionId {

    private final byte[] id;

    SessionId(byte[] id) {
        // Copying here and in getId keeps a key from changing after it has been stored in a map.
        this.id = id.clone();
    }

    /*
     * A new random identifier, or an empty one for a session that can't be
     * resumed.
     */
    SessionId(boolean resumable, SecureRandom random) {
        // A zero-length array makes nextBytes do nothing, which gives the empty id.
        id = new byte[resumable ? 32 : 0];
        random.nextBytes(id);
    }

    byte[] getId() {
        return id.clone();
    }

    int length() {
        return id.length;
    }

    @Override
    public boolean equals(Object other) {
        return (other instanceof SessionId) && Arrays.equals(id, ((SessionId) other).id);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(id);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < id.length; i++) {
            // Masking prints each byte unsigned, so -1 shows as 255.
            sb.append(i == 0 ? "" : ", ").append(id[i] & 0xff);
        }
        return sb.append('}').toString();
    }
}
