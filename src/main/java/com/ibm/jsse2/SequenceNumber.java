/*
 * Counts the records of one direction and gives the count as eight bytes, most significant first.
 */
package com.ibm.jsse2;

/**
 * The 64-bit sequence number of the records sent or received in one
 * direction, starting at zero.
 */
final class SequenceNumber {

    private long value;

    /*
     * The number as 8 bytes, most significant first.
     */
    byte[] toByteArray() {
        byte[] bytes = new byte[8];
        long v = value;
        // Index 7 takes the low byte first, so a value of 258 gives 0,0,0,0,0,0,1,2.
        for (int i = 7; i >= 0; i--) {
            bytes[i] = (byte) v;
            v >>>= 8;
        }
        return bytes;
    }

    void increment() {
        value++;
    }
}
