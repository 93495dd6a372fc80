/*
 * Defines how this provider obtains Kerberos material: initiator and acceptor subjects and secret
 * keys, each looked up for a given access control context. It also maps keys and principals to
 * names and builds the permission checked for a service principal and an action.
 */
package com.ibm.jsse2;

import java.security.AccessControlContext;
import java.security.Permission;
import java.security.Principal;

import javax.crypto.SecretKey;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;

/**
 * Kerberos subjects, keys and service permissions for the code that runs
 * Kerberos cipher suites or checks service permissions.
 */
public interface KerberosSubjectSource {

    Subject getInitiatorSubject(AccessControlContext accessContext) throws LoginException;

    Subject getAcceptorSubject(AccessControlContext accessContext) throws LoginException;

    SecretKey[] getKeys(AccessControlContext accessContext) throws LoginException;

    String getPrincipalName(SecretKey secretKey);

    String getServiceName(Principal principal);

    Permission createPermission(String servicePrincipal, String action);
}
