/*
 * Models protocol versions by their wire bytes, a number combining them, and a name. The valueOf
 * methods map wire bytes or names to the shared constants, so == works for known versions.
 */
package com.ibm.jsse2;

/**
 * A TLS protocol version: the two bytes sent on the wire and a name.
 * Known versions are the constants below and are compared with ==.
 */
final class ProtocolVersion {

    /**
     * NONE has number -1, below every real version, and neither valueOf ever returns it.
     */
    static final ProtocolVersion NONE = new ProtocolVersion(-1, 0, 0, "NONE");
    static final ProtocolVersion TLS10 = new ProtocolVersion(0x0301, 3, 1, "TLSv1");
    static final ProtocolVersion TLS11 = new ProtocolVersion(0x0302, 3, 2, "TLSv1.1");
    static final ProtocolVersion TLS12 = new ProtocolVersion(0x0303, 3, 3, "TLSv1.2");
    static final ProtocolVersion DEFAULT = TLS12;

    final int number;
    final byte major;
    final byte minor;
    final String name;

    private ProtocolVersion(int number, int major, int minor, String name) {
        this.number = number;
        this.major = (byte) major;
        this.minor = (byte) minor;
        this.name = name;
    }

    /*
     * The version of the two bytes read from the wire: one of the
     * constants, or a new instance for a version this code does not know.
     */
    static ProtocolVersion valueOf(int major, int minor) {
        // Masking undoes sign extension of the bytes, so major 3 and minor 3 give number 0x0303
        // and return TLS12. An unknown pair such as 3, 4 gives a new instance named Unknown-3.4
        // that is == to no constant.
        major &= 0xff;
        minor &= 0xff;
        int number = (major << 8) | minor;
        if (number == TLS10.number) {
            return TLS10;
        } else if (number == TLS11.number) {
            return TLS11;
        } else if (number == TLS12.number) {
            return TLS12;
        }
        return new ProtocolVersion(number, major, minor,
                "Unknown-" + major + "." + minor);
    }

    static ProtocolVersion valueOf(String name) {
        if (TLS10.name.equals(name)) {
            return TLS10;
        } else if (TLS11.name.equals(name)) {
            return TLS11;
        } else if (TLS12.name.equals(name)) {
            return TLS12;
        }
        throw new IllegalArgumentException("Unsupported protocol: " + name);
    }

    @Override
    public String toString() {
        return name;
    }
}
