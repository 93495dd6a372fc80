/*
 * Checks KerberosSubjectSupport through the KerberosSubjectSource interface. It covers the Subject
 * and Kerberos keys found in an access control context, and the principal name, service name and
 * permission derived from names. Subject.doAs makes the subject part of the context that
 * AccessController.getContext returns, so those lookups run inside it; the name checks need no
 * subject.
 */
package com.ibm.jsse2.kerberos;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.ibm.jsse2.KerberosSubjectSource;

import java.security.AccessController;
import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.ServicePermission;

import org.junit.jupiter.api.Test;

class KerberosSubjectSupportTest {

    private final KerberosSubjectSource source = new KerberosSubjectSupport();

    @Test
    void findsSubjectKeysAndServiceUnderDoAs() throws Exception {
        KerberosPrincipal principal = new KerberosPrincipal("host/server.example.com@EXAMPLE.COM");
        KerberosKey key = new KerberosKey(principal, new byte[16], 17, 1);
        Subject subject = new Subject();
        subject.getPrincipals().add(principal);
        subject.getPrivateCredentials().add(key);
        // A credential that is not a KerberosKey must be skipped, so getKeys returns exactly the
        // one key.
        subject.getPrivateCredentials().add("not a key");

        Subject.doAs(subject, (PrivilegedExceptionAction<Void>) () -> {
            var context = AccessController.getContext();
            assertSame(subject, source.getInitiatorSubject(context));
            assertSame(subject, source.getAcceptorSubject(context));
            assertArrayEquals(new Object[] {key}, source.getKeys(context));
            return null;
        });
        assertEquals(principal.getName(), source.getPrincipalName(key));
        // The service name is the second component of host/server.example.com, without the realm.
        assertEquals("server.example.com", source.getServiceName(principal));
        assertEquals(new ServicePermission(principal.getName(), "accept"),
                source.createPermission(principal.getName(), "accept"));
    }

    @Test
    void edgeCases() throws Exception {
        var context = AccessController.getContext();
        // Outside doAs the context has no subject, so both lookups give null, and getKeys gives an
        // empty array rather than null.
        assertNull(source.getInitiatorSubject(context));
        assertNull(source.getAcceptorSubject(context));
        assertEquals(0, source.getKeys(context).length);

        // A name with a single component names no host service.
        assertNull(source.getServiceName(new KerberosPrincipal("alice@EXAMPLE.COM")));
        assertNull(source.getServiceName(null));
        // escaped separators stay in their component
        assertEquals("web@x", source.getServiceName(() -> "a\\/b/web\\@x@R"));
        // malformed names are refused by the parser and give no service
        for (String bad : new String[] {"host//x@R", "host/x@", "host/x\\", ""}) {
            // Each name is malformed: an empty component between two slashes, an empty realm after
            // '@', a trailing lone backslash, and no component at all. A lambda works as a
            // Principal because getName is its only abstract method.
            assertNull(source.getServiceName(() -> bad), bad);
        }
    }
}
