/*
 * Stand-in for the Kerberos library's principal name, which the JDK here
 * lacks: parses the string form "component/component@REALM" into its name
 * strings. A backslash escapes the next character ('/', '@' or '\').
 */
package com.ibm.security.krb5;

import java.util.ArrayList;
import java.util.List;

public class PrincipalName {

    private final String[] nameStrings;

    /**
     * Parses a principal name; the realm after the first unescaped '@' is
     * dropped. The name type (3 for a service on a host) does not change how
     * the name is split.
     *
     * @throws IllegalArgumentException if the name is null, has an empty
     *         component or realm, or ends in a lone backslash
     */
    public PrincipalName(String name, int nameType) {
        if (name == null) {
            throw new IllegalArgumentException("Principal name is null");
        }
        List<String> parts = new ArrayList<>();
        StringBuilder part = new StringBuilder();
        int i = 0;
        for (; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c == '\\') {
                if (++i == name.length()) {
                    throw new IllegalArgumentException("Principal name ends in an escape: " + name);
                }
                part.append(name.charAt(i));
            } else if (c == '/' || c == '@') {
                addPart(parts, part, name);
                if (c == '@') {
                    break;
                }
            } else {
                part.append(c);
            }
        }
        if (i == name.length()) {
            addPart(parts, part, name);
        } else if (i == name.length() - 1) {
            throw new IllegalArgumentException("Principal name has an empty realm: " + name);
        }
        nameStrings = parts.toArray(new String[0]);
    }

    private static void addPart(List<String> parts, StringBuilder part, String name) {
        if (part.length() == 0) {
            throw new IllegalArgumentException("Principal name has an empty component: " + name);
        }
        parts.add(part.toString());
        part.setLength(0);
    }

    public String[] getNameStrings() {
        return nameStrings;
    }
}
