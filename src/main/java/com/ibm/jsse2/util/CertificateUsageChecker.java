/*
 * Checks that an X.509 certificate's key usage and extended key usage fit a configured usage type.
 * validate compares usageType with strings unmasked at class load: one type skips all checks,
 * others go to the server, client, per-key-exchange or required-extended-usage check, and an
 * unknown type throws CertificateException. The server, client and per-key-exchange checks test a
 * key usage bit, then extended key usage OIDs, and, except for one client type,
 * CollectionChainValidator.isPermitted; the required-extended-usage check tests the bit and the
 * extended key usage only. A missing key usage or extended key usage extension counts as
 * permitting any usage, except where an extended key usage extension is explicitly required.
 * Failed checks throw CertificateValidationException with USAGE_MISMATCH and the certificate.
 */
package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

class CertificateUsageChecker
{
    private static final String commonOid;
    private static final String byTypeUsageOid;
    private static final String serverUsageOid;
    private static final String clientUsageOid;
    private static final String requiredUsageOid;
    private static final String anyUsageOid;
    private static final String byTypeThirdUsageOid;
    private static final String byTypeSecondUsageOid;
    private static final String serverCheckOid;
    private static final String byTypeCheckOid;
    private static final String clientCheckOid;
    /**
     * Indices into the boolean array from getKeyUsage, following the X.509 KeyUsage bits
     * digitalSignature (0), keyEncipherment (2) and keyAgreement (4).
     */
    private static final int KEY_USAGE_DIGITAL_SIGNATURE = 0;
    private static final int KEY_USAGE_KEY_ENCIPHERMENT = 2;
    private static final int KEY_USAGE_KEY_AGREEMENT = 4;
    /**
     * validateByType looks up these key exchange names in the order encipherment, signature,
     * agreement, so a name that appears in more than one list is judged by the first list that
     * holds it.
     */
    private static final Collection<String> typesRequiringDigitalSignature;
    private static final Collection<String> typesRequiringKeyEncipherment;
    private static final Collection<String> typesRequiringKeyAgreement;
    /**
     * Picks the check branch in validate; it must equal one of the strings tested there, or
     * validate throws.
     */
    private final String usageType;
    private final String usageName;
    private static final String[] strings;
    
    private CertificateUsageChecker(final String usageName, final String usageType) {
        this.usageName = usageName;
        this.usageType = usageType;
    }
    
    /**
     * No check of usageType happens here, so an unknown type only fails when validate is called.
     */
    static CertificateUsageChecker create(final String usageName, final String usageType) {
        return new CertificateUsageChecker(usageName, usageType);
    }
    
    void validate(final X509Certificate x509Certificate, final Object application) throws CertificateException {
        // A match here returns at once and runs no certificate check.
        if (this.usageType.equals(CertificateUsageChecker.strings[15])) {
            return;
        }
        if (this.usageType.equals(CertificateUsageChecker.strings[11])) {
            // For this type, application must be a String naming a key exchange type, or the cast
            // throws ClassCastException.
            this.validateByType(x509Certificate, (String)application);
        }
        else if (this.usageType.equals(CertificateUsageChecker.strings[13])) {
            this.validateServer(x509Certificate);
        }
        else if (this.usageType.equals(CertificateUsageChecker.strings[16])) {
            // Three usage types lead to validateClient; for strings[6], validateClient also reads
            // usageType and skips its isPermitted check.
            this.validateClient(x509Certificate);
        }
        else if (this.usageType.equals(CertificateUsageChecker.strings[6])) {
            this.validateClient(x509Certificate);
        }
        else if (this.usageType.equals(CertificateUsageChecker.strings[14])) {
            this.validateClient(x509Certificate);
        }
        else {
            // Anything not matched above or by strings[17] is rejected with its value in the
            // message.
            if (!this.usageType.equals(CertificateUsageChecker.strings[17])) {
                throw new CertificateException(CertificateUsageChecker.strings[12] + this.usageType);
            }
            this.validateWithRequiredExtendedUsage(x509Certificate);
        }
    }
    
    private Set<String> getCriticalOids(final X509Certificate x509Certificate) {
        // getCriticalExtensionOIDs returns null when there are no critical extensions, so an empty
        // set stands in to let callers call remove without a null check.
        Set<String> criticalExtensionOIDs = x509Certificate.getCriticalExtensionOIDs();
        if (criticalExtensionOIDs == null) {
            criticalExtensionOIDs = Collections.emptySet();
        }
        return criticalExtensionOIDs;
    }
    
    private void removeCriticalOid(final Set<String> set) throws CertificateException {
        set.remove(CertificateUsageChecker.strings[8]);
    }
    
    /**
     * Returns true when the extended key usage extension is absent. Otherwise the list must hold
     * the given OID or anyUsageOid; for example, a list holding only clientUsageOid fails a check
     * for serverUsageOid.
     */
    private boolean hasExtendedUsage(final X509Certificate x509Certificate, final Set<String> set, final String oid) throws CertificateException {
        // Can throw CertificateParsingException, a CertificateException, if the extension cannot
        // be parsed.
        final List<String> extendedKeyUsage = x509Certificate.getExtendedKeyUsage();
        boolean b;
        if (extendedKeyUsage == null) {
            b = true;
        }
        else {
            b = (extendedKeyUsage.contains(oid) || extendedKeyUsage.contains(anyUsageOid));
        }
        return b;
    }
    
    /**
     * Returns true when the key usage extension is absent. The length test treats a short array as
     * the bit being unset, so a three-element array checked for bit 4 gives false and does not
     * throw an index exception.
     */
    private boolean hasKeyUsage(final X509Certificate x509Certificate, final int bit) throws CertificateException {
        final boolean[] keyUsage = x509Certificate.getKeyUsage();
        boolean b;
        if (keyUsage == null) {
            b = true;
        }
        else {
            b = (keyUsage.length > bit && keyUsage[bit]);
        }
        return b;
    }
    
    /**
     * The checks run in a fixed order (digital signature bit, server extended usage, then
     * isPermitted), so the first one to fail sets the message.
     */
    private void validateServer(final X509Certificate c) throws CertificateException {
        final Set<String> criticalOids = this.getCriticalOids(c);
        if (!this.hasKeyUsage(c, KEY_USAGE_DIGITAL_SIGNATURE)) {
            throw new CertificateValidationException(CertificateUsageChecker.strings[4], CertificateValidationException.USAGE_MISMATCH, c);
        }
        if (!this.hasExtendedUsage(c, criticalOids, serverUsageOid)) {
            throw new CertificateValidationException(CertificateUsageChecker.strings[2], CertificateValidationException.USAGE_MISMATCH, c);
        }
        if (!CollectionChainValidator.isPermitted(c, serverCheckOid)) {
            throw new CertificateValidationException(CertificateUsageChecker.strings[0], CertificateValidationException.USAGE_MISMATCH, c);
        }
        criticalOids.remove(CertificateUsageChecker.strings[3]);
        criticalOids.remove(commonOid);
        criticalOids.remove(CertificateUsageChecker.strings[1]);
        this.removeCriticalOid(criticalOids);
    }
    
    /**
     * The key exchange type picks the key usage bit to require; an unlisted type throws a plain
     * CertificateException rather than CertificateValidationException.
     */
    private void validateByType(final X509Certificate c, final String keyExchangeType) throws CertificateException {
        final Set<String> criticalOids = this.getCriticalOids(c);
        if (CertificateUsageChecker.typesRequiringKeyEncipherment.contains(keyExchangeType)) {
            if (!this.hasKeyUsage(c, KEY_USAGE_KEY_ENCIPHERMENT)) {
                throw new CertificateValidationException(CertificateUsageChecker.strings[18], CertificateValidationException.USAGE_MISMATCH, c);
            }
        }
        else if (CertificateUsageChecker.typesRequiringDigitalSignature.contains(keyExchangeType)) {
            if (!this.hasKeyUsage(c, KEY_USAGE_DIGITAL_SIGNATURE)) {
                throw new CertificateValidationException(CertificateUsageChecker.strings[4], CertificateValidationException.USAGE_MISMATCH, c);
            }
        }
        else {
            if (!CertificateUsageChecker.typesRequiringKeyAgreement.contains(keyExchangeType)) {
                throw new CertificateException(CertificateUsageChecker.strings[20] + keyExchangeType);
            }
            if (!this.hasKeyUsage(c, KEY_USAGE_KEY_AGREEMENT)) {
                throw new CertificateValidationException(CertificateUsageChecker.strings[22], CertificateValidationException.USAGE_MISMATCH, c);
            }
        }
        // Fails only if all three OIDs are rejected; with no extended key usage extension the
        // first call already returns true.
        if (!this.hasExtendedUsage(c, criticalOids, byTypeUsageOid) && !this.hasExtendedUsage(c, criticalOids, byTypeSecondUsageOid) && !this.hasExtendedUsage(c, criticalOids, byTypeThirdUsageOid)) {
            throw new CertificateValidationException(CertificateUsageChecker.strings[19], CertificateValidationException.USAGE_MISMATCH, c);
        }
        // Runs only after both usage checks have passed.
        if (!CollectionChainValidator.isPermitted(c, byTypeCheckOid)) {
            throw new CertificateValidationException(CertificateUsageChecker.strings[21], CertificateValidationException.USAGE_MISMATCH, c);
        }
        criticalOids.remove(CertificateUsageChecker.strings[3]);
        criticalOids.remove(commonOid);
        criticalOids.remove(CertificateUsageChecker.strings[1]);
        this.removeCriticalOid(criticalOids);
    }
    
    /**
     * Requires the digital signature bit and client extended usage for every client type that
     * reaches it.
     */
    private void validateClient(final X509Certificate c) throws CertificateException {
        final Set<String> criticalOids = this.getCriticalOids(c);
        if (!this.hasKeyUsage(c, KEY_USAGE_DIGITAL_SIGNATURE)) {
            throw new CertificateValidationException(CertificateUsageChecker.strings[4], CertificateValidationException.USAGE_MISMATCH, c);
        }
        if (!this.hasExtendedUsage(c, criticalOids, clientUsageOid)) {
            throw new CertificateValidationException(CertificateUsageChecker.strings[7], CertificateValidationException.USAGE_MISMATCH, c);
        }
        // For the strings[6] type the isPermitted check is skipped, so only the key usage and
        // extended usage checks apply.
        if (!this.usageType.equals(CertificateUsageChecker.strings[6])) {
            if (!CollectionChainValidator.isPermitted(c, clientCheckOid)) {
                throw new CertificateValidationException(CertificateUsageChecker.strings[5], CertificateValidationException.USAGE_MISMATCH, c);
            }
            criticalOids.remove(CertificateUsageChecker.strings[1]);
        }
        criticalOids.remove(CertificateUsageChecker.strings[3]);
        criticalOids.remove(commonOid);
        this.removeCriticalOid(criticalOids);
    }
    
    /**
     * Unlike the other checks, this one treats a missing extended key usage extension as a
     * failure.
     */
    private void validateWithRequiredExtendedUsage(final X509Certificate c) throws CertificateException {
        final Set<String> criticalOids = this.getCriticalOids(c);
        if (!this.hasKeyUsage(c, KEY_USAGE_DIGITAL_SIGNATURE)) {
            throw new CertificateValidationException(CertificateUsageChecker.strings[4], CertificateValidationException.USAGE_MISMATCH, c);
        }
        // Checked on its own because hasExtendedUsage returns true for a missing extension and
        // would otherwise let such a certificate pass.
        if (c.getExtendedKeyUsage() == null) {
            throw new CertificateValidationException(CertificateUsageChecker.strings[10], CertificateValidationException.USAGE_MISMATCH, c);
        }
        if (!this.hasExtendedUsage(c, criticalOids, requiredUsageOid)) {
            throw new CertificateValidationException(CertificateUsageChecker.strings[9], CertificateValidationException.USAGE_MISMATCH, c);
        }
        criticalOids.remove(CertificateUsageChecker.strings[3]);
        criticalOids.remove(commonOid);
        this.removeCriticalOid(criticalOids);
    }

    /**
     * Same scheme as decode's input step: only a one-character input is altered, here by XOR with
     * 0x2a.
     */
    private static char[] prepare(final String s) {
        final char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x2a;
        }
        return chars;
    }

    /**
     * XORs each character in place with a key picked by its position modulo 5 and interns the
     * result, so equality checks in validate compare against shared instances.
     */
    private static String decode(final char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            final int key;
            switch (i % 5) {
                case 0:
                    key = 35;
                    break;
                case 1:
                    key = 34;
                    break;
                case 2:
                    key = 95;
                    break;
                case 3:
                    key = 39;
                    break;
                default:
                    key = 42;
                    break;
            }
            chars[i] ^= key;
        }
        return new String(chars).intern();
    }
    
    // Strings are stored masked and unmasked when the class is loaded.
    static {
        // Runs once at class load and assigns every OID, message and key exchange list the methods
        // above read, so all of them are set before any instance can call validate.
        commonOid = decode(prepare(""));
        anyUsageOid = decode(prepare(""));
        byTypeUsageOid = decode(prepare(""));
        clientCheckOid = decode(prepare(""));
        byTypeSecondUsageOid = decode(prepare(""));
        serverCheckOid = decode(prepare(""));
        clientUsageOid = decode(prepare(""));
        byTypeCheckOid = decode(prepare(""));
        byTypeThirdUsageOid = decode(prepare(""));
        serverUsageOid = decode(prepare(""));
        requiredUsageOid = decode(prepare(""));
        strings = new String[] {
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare(""))
        };
        // Arrays.asList gives fixed-size lists, and contains matches with equals, so key exchange
        // names must match exactly, including case.
        typesRequiringDigitalSignature = Arrays.asList(
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")));
        typesRequiringKeyEncipherment = Arrays.asList(
            decode(prepare("")));
        typesRequiringKeyAgreement = Arrays.asList(
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")));
    }
}
