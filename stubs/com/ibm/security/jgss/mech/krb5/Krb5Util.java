/*
 * Stand-in for the Kerberos mechanism helper of the platform's GSS-API
 * library, which the JDK here lacks: the Subject of an access control context
 * and the Kerberos keys among its private credentials, through
 * javax.security.auth.Subject.
 */
package com.ibm.security.jgss.mech.krb5;

import java.security.AccessControlContext;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;

public final class Krb5Util {

    private Krb5Util() {
    }

    /**
     * Returns the Subject of the given context, or null when it has none.
     * The caller kind (3 initiator, 4 acceptor) selects nothing here: both
     * take the credentials of the same Subject.
     */
    public static Subject getSubject(int caller, AccessControlContext accessContext) {
        return Subject.getSubject(accessContext);
    }

    /**
     * Returns the Kerberos keys among the private credentials of the Subject
     * of the given context, only those of the named principal when the name
     * is not null; an empty array when there is no Subject or no such key.
     */
    public static KerberosKey[] getKeys(int caller, String principalName,
            AccessControlContext accessContext) {
        Subject subject = getSubject(caller, accessContext);
        List<KerberosKey> keys = new ArrayList<>();
        if (subject != null) {
            for (KerberosKey key : subject.getPrivateCredentials(KerberosKey.class)) {
                if (principalName == null
                        || principalName.equals(key.getPrincipal().getName())) {
                    keys.add(key);
                }
            }
        }
        return keys.toArray(new KerberosKey[0]);
    }
}
