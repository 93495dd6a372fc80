/*
 * Answers the KerberosSubjectSource calls by passing them to Krb5Util and the standard
 * javax.security.auth.kerberos types. Subjects are fetched with codes 3 or 4 and keys with code 4,
 * principal names come from KerberosKey, service names are parsed with PrincipalName, and
 * permissions are ServicePermission objects.
 */
package com.ibm.jsse2.kerberos;

import com.ibm.jsse2.KerberosSubjectSource;
import com.ibm.security.jgss.mech.krb5.Krb5Util;
import com.ibm.security.krb5.PrincipalName;

import java.security.AccessControlContext;
import java.security.Permission;
import java.security.Principal;

import javax.crypto.SecretKey;
import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.ServicePermission;
import javax.security.auth.login.LoginException;

public class KerberosSubjectSupport implements KerberosSubjectSource
{
    @Override
    public Subject getInitiatorSubject(final AccessControlContext accessContext) throws LoginException {
        return Krb5Util.getSubject(3, accessContext);
    }
    
    @Override
    public Subject getAcceptorSubject(final AccessControlContext accessContext) throws LoginException {
        return Krb5Util.getSubject(4, accessContext);
    }
    
    @Override
    public SecretKey[] getKeys(final AccessControlContext accessContext) throws LoginException {
        // Uses the same code 4 as getAcceptorSubject and passes null as the second argument.
        return Krb5Util.getKeys(4, null, accessContext);
    }
    
    @Override
    public String getPrincipalName(final SecretKey secretKey) {
        // The key must be a KerberosKey, because the unchecked cast throws ClassCastException for
        // any other key.
        return ((KerberosKey)secretKey).getPrincipal().getName();
    }
    
    @Override
    public String getServiceName(final Principal principal) {
        if (principal == null) {
            return null;
        }
        try {
            // Parses the name with type code 3 and takes the second name component; for example,
            // service/host@REALM splits into service and host and gives host.
            final String[] nameStrings = new PrincipalName(principal.getName(), 3).getNameStrings();
            // A one-part name has no second component, so it gives null.
            return (nameStrings.length >= 2) ? nameStrings[1] : null;
        }
        catch (Exception ex) {
            // A parse failure also gives null, so callers cannot tell it apart from a one-part
            // name.
            return null;
        }
    }
    
    @Override
    public Permission createPermission(final String servicePrincipal, final String action) {
        return new ServicePermission(servicePrincipal, action);
    }
}
