/*
 * Hands out ephemeral key pairs of two sizes, 512 or 1024 bits, reusing a generated pair until it
 * has been taken 200 times or an hour has passed since it was made, and then generating a new one.
 * getKeyPair picks a slot by the shortKey flag, locks the shared slot array, and asks that slot's
 * CachedKeyPair for its pair. take either counts a use or clears the pair, and a null result makes
 * getKeyPair generate a new pair through CryptoUtil with the algorithm in strings[0]. The static
 * initializer unmasks the algorithm name, debug option and messages when the class loads.
 */
package com.ibm.jsse2;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;

final class EphemeralKeyPairCache
{
    private static final int SHORT_KEY_INDEX = 0;
    private static final int LONG_KEY_INDEX = 1;
    /**
     * Two slots, at SHORT_KEY_INDEX and LONG_KEY_INDEX; after construction, every take and every
     * slot replacement happens while holding the lock on this array.
     */
    private final CachedKeyPair[] cache;
    /**
     * May be null, so getKeyPair checks it before Debug.isOn and skips the provider message when
     * it is missing.
     */
    private static final Debug debug;
    private static final String[] strings;

    // Strings are stored masked and unmasked when the class is loaded.
    static {
        strings = new String[] {
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare(""))
        };
        debug = Debug.getInstance(decode(prepare("")));
    }
    
    EphemeralKeyPairCache(){
        // Both slots start with a null pair, which isUsable rejects, so the first request for each
        // size always generates.
        this.cache = new CachedKeyPair[] { new CachedKeyPair(null), new CachedKeyPair(null) };
    }
    
    /**
     * The returned pair is shared with other callers until its slot wears out; a short key and a
     * long key never share a slot.
     */
    KeyPair getKeyPair(final boolean shortKey, final SecureRandom secureRandom) {
        final int keySize;
        final int index;
        if (!shortKey) {
            keySize = 1024;
            index = LONG_KEY_INDEX;
        }
        else {
            keySize = 512;
            index = SHORT_KEY_INDEX;
        }
        // One lock covers both sizes, so take and any regeneration happen together, and
        // CachedKeyPair's use counter, which has no locking of its own, is never updated by two
        // threads at once.
        synchronized (cache) {
            KeyPair keyPair = cache[index].take();
            if (keyPair == null) {
                try {
                    final KeyPairGenerator generator = CryptoUtil.getKeyPairGenerator(EphemeralKeyPairCache.strings[0]);
                    generator.initialize(keySize, secureRandom);
                    if (EphemeralKeyPairCache.debug != null && Debug.isOn(EphemeralKeyPairCache.strings[2])) {
                        System.out.println(EphemeralKeyPairCache.strings[3] + generator.getProvider());
                    }
                    // A new CachedKeyPair starts with zero uses and an expiry one hour ahead; the
                    // take just after it counts this caller as use 1.
                    cache[index] = new CachedKeyPair(generator.genKeyPair());
                    keyPair = cache[index].take();
                }
                catch (Exception ex) {
                    // Any exception from lookup, initialisation or generation is rethrown
                    // unchecked with its text appended, so callers need no checked handling.
                    throw new RuntimeException(EphemeralKeyPairCache.strings[1] + ex);
                }
            }
            return keyPair;
        }
    }

    /**
     * Only a one-character input is altered, by XOR with 0x77, before decode runs; longer inputs
     * pass through unchanged.
     */
    private static char[] prepare(final String s) {
        final char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x77;
        }
        return chars;
    }

    /**
     * XORs each character in place with a key picked by its position modulo 5, so positions 0 and
     * 5 share a key; the result is interned so equal strings share one instance.
     */
    private static String decode(final char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            final int key;
            switch (i % 5) {
                case 0:
                    key = 57;
                    break;
                case 1:
                    key = 24;
                    break;
                case 2:
                    key = 89;
                    break;
                case 3:
                    key = 26;
                    break;
                default:
                    key = 119;
                    break;
            }
            chars[i] ^= key;
        }
        return new String(chars).intern();
    }
    
    private static class CachedKeyPair
    {
        /**
         * After 200 successful takes the pair is dropped.
         */
        private static final int MAX_USES = 200;
        /**
         * One hour in milliseconds, counted from construction and not from the first take.
         */
        private static final long LIFETIME_MS = 3600000L;
        private KeyPair keyPair;
        private int uses;
        private long expiresAt;
        
        private CachedKeyPair(final KeyPair keyPair) {
            this.keyPair = keyPair;
            this.expiresAt = System.currentTimeMillis() + LIFETIME_MS;
        }
        
        /**
         * A missing pair, the use limit and the expiry are each enough to make the slot unusable.
         */
        private boolean isUsable() {
            if (this.keyPair == null) {
                return false;
            }
            if (this.uses >= MAX_USES) {
                return false;
            }
            // Strict comparison: at exactly expiresAt the pair already counts as expired.
            return System.currentTimeMillis() < this.expiresAt;
        }
        
        private KeyPair take() {
            if (!this.isUsable()) {
                // Clears the pair so that this slot keeps returning null until getKeyPair replaces
                // it.
                return this.keyPair = null;
            }
            // Counted only on success: takes 1 through 200 return the pair, and take 201 finds
            // uses at 200 and returns null.
            ++this.uses;
            return this.keyPair;
        }
    }
}
