/*
 * Carries a certificate failure whose message is either given directly or built from a reason
 * code. The code itself is not stored, only its text.
 */
package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Thrown when a certificate chain or its leaf certificate fails validation.
 */
public class CertificateValidationException extends CertificateException {

	private static final long serialVersionUID = 1L;

	/**
	 * Reason: the chain does not lead to a trust anchor.
	 */
	public static final int UNTRUSTED_CHAIN = 1;

	/**
	 * Reason: the certificate may not be used for the purpose asked for.
	 */
	public static final int USAGE_MISMATCH = 2;

	public CertificateValidationException(String message) {
		super(message);
	}

	public CertificateValidationException(int reason) {
		super(reasonText(reason));
	}

	public CertificateValidationException(String message, Throwable cause) {
		super(message, cause);
	}

	public CertificateValidationException(String message, int reason,
			X509Certificate cert) {
		// The message takes the form "<reason text>: <message> (<subject>)", and cert must not be
		// null.
		super(reasonText(reason) + ": " + message + " ("
				+ cert.getSubjectX500Principal() + ")");
	}

	private static String reasonText(int reason) {
		switch (reason) {
		case UNTRUSTED_CHAIN:
			return "Certificate chain does not lead to a trust anchor";
		case USAGE_MISMATCH:
			return "Certificate usage not permitted";
		// Unknown codes get a generic text instead of failing.
		default:
			return "Certificate validation failed";
		}
	}
}
