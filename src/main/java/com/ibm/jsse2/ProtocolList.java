/*
 * Turns protocol names into a sorted list of distinct versions and keeps the lowest and highest at
 * hand. The shared SUPPORTED list serves as both the supported and the default set.
 */
package com.ibm.jsse2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A set of protocol versions: the supported and default ones, and those
 * enabled on an engine, with their range.
 */
final class ProtocolList {

    private static final ProtocolList SUPPORTED = new ProtocolList(
            new String[] {"TLSv1", "TLSv1.1", "TLSv1.2"});

    private final List<ProtocolVersion> versions;
    final ProtocolVersion minVersion;
    final ProtocolVersion maxVersion;
    // the version a client offers in its hello
    final ProtocolVersion helloVersion;

    /*
     * The versions of these names; an unknown name is refused.
     */
    ProtocolList(String[] names) {
        if (names == null) {
            throw new IllegalArgumentException("Protocols may not be null");
        }
        versions = new ArrayList<ProtocolVersion>(names.length);
        for (String name : names) {
            ProtocolVersion version = ProtocolVersion.valueOf(name);
            // Duplicates are dropped, so {TLSv1.2, TLSv1, TLSv1.2} keeps two entries.
            if (!versions.contains(version)) {
                versions.add(version);
            }
        }
        // Sorting by wire number means names given in any order produce the same list. The example
        // above yields TLSv1, TLSv1.2, with min TLSv1 and max TLSv1.2.
        versions.sort((a, b) -> a.number - b.number);
        if (versions.isEmpty()) {
            // An empty array is accepted and gives NONE for both bounds, with no version
            // contained.
            minVersion = maxVersion = ProtocolVersion.NONE;
        } else {
            minVersion = versions.get(0);
            maxVersion = versions.get(versions.size() - 1);
        }
        helloVersion = maxVersion;
    }

    static ProtocolList getSupported() {
        return SUPPORTED;
    }

    /*
     * The default versions of a server or of a client: all supported ones.
     */
    static ProtocolList getDefault(boolean server) {
        return SUPPORTED;
    }

    static boolean isDefault(ProtocolList list, boolean server) {
        // Both lists are sorted and deduplicated, so equality depends only on which versions are
        // present, not on the order the names were given.
        return list.versions.equals(getDefault(server).versions);
    }

    boolean contains(ProtocolVersion version) {
        return versions.contains(version);
    }

    String[] toStringArray() {
        String[] names = new String[versions.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = versions.get(i).name;
        }
        return names;
    }

    @Override
    public String toString() {
        return Arrays.toString(toStringArray());
    }
}
