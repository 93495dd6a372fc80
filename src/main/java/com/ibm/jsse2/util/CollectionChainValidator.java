/*
 * Builds a path from a leaf towards one of a fixed set of trusted certificates, indexed by subject
 * at construction. doValidate walks issuer names through trustedMatch and findIssuer, then checks
 * validity dates and, when constraints are given, algorithms. It returns the path leaf first and
 * trust anchor last. Every failure ends as a CertificateValidationException.
 */
package com.ibm.jsse2.util;

import com.ibm.security.cert.AlgorithmChecker;
import com.ibm.security.util.AlgorithmConstraints;

import java.security.GeneralSecurityException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * CertificateChainValidator that builds the path from a collection of
 * trusted certificates, matching issuer and subject names.
 */
final class CollectionChainValidator extends CertificateChainValidator {

	private static final String ANY_EXTENDED_KEY_USAGE = "2.5.29.37.0";

	private final Set<X509Certificate> trustedCerts;
	private final Map<X500Principal, List<X509Certificate>> trustedBySubject;

	CollectionChainValidator(String providerName,
			Collection<X509Certificate> trustAnchors) {
		super(TYPE_COLLECTION, providerName);
		// The set drops duplicate anchors, and the subject index lets one name map to several
		// anchors.
		trustedCerts = new HashSet<>(trustAnchors);
		trustedBySubject = new HashMap<>();
		for (X509Certificate cert : trustedCerts) {
			trustedBySubject.computeIfAbsent(cert.getSubjectX500Principal(),
					k -> new ArrayList<>()).add(cert);
		}
	}

	/**
	 * Returns whether the extended key usage of the certificate, if it has
	 * one, permits the purpose with the given OID.
	 */
	static boolean isPermitted(X509Certificate cert, String oid) {
		try {
			List<String> usages = cert.getExtendedKeyUsage();
			// A certificate without the extension permits every purpose; one whose extension can't
			// be parsed permits none.
			return (usages == null) || usages.contains(oid)
					|| usages.contains(ANY_EXTENDED_KEY_USAGE);
		} catch (CertificateParsingException e) {
			return false;
		}
	}

	@Override
	public Collection getTrustedCertificates() {
		// This is an unmodifiable view over the live set, not a copy.
		return Collections.unmodifiableSet(trustedCerts);
	}

	@Override
	X509Certificate[] doValidate(
			X509Certificate[] chain,
			Collection<X509Certificate> certs,
			AlgorithmConstraints algorithmConstraints,
			Object application) throws CertificateException {

		if ((chain == null) || (chain.length == 0)) {
			throw new CertificateValidationException("Empty certificate chain");
		}
		// Everything after the leaf, plus any extra certificates, is a candidate issuer, in any
		// order.
		List<X509Certificate> pool = new ArrayList<>(
				Arrays.asList(chain).subList(1, chain.length));
		if (certs != null) {
			pool.addAll(certs);
		}

		// From the leaf, add the issuer of the last certificate until a
		// trusted certificate ends the path.
		List<X509Certificate> path = new ArrayList<>();
		X509Certificate cert = chain[0];
		X509Certificate anchor;
		// The loop always ends: each step adds a certificate not yet on the path, and findIssuer
		// throws once no unused issuer remains. A trusted leaf gives a path that holds just the
		// anchor.
		while ((anchor = trustedMatch(cert)) == null) {
			path.add(cert);
			cert = findIssuer(cert, pool, path);
		}
		path.add(anchor);

		// date comes from the base class; when it is null, validation uses the current time.
		Date d = date;
		if (d == null) {
			d = new Date();
		}
		// The anchor, which is last, is not date-checked, and in a one-element path nothing is.
		for (int i = 0; i < path.size() - 1; i++) {
			try {
				path.get(i).checkValidity(d);
			} catch (CertificateException e) {
				throw new CertificateValidationException("Certificate not valid at "
						+ d + ": " + path.get(i).getSubjectX500Principal(), e);
			}
		}

		if (algorithmConstraints != null) {
			AlgorithmChecker algorithmChecker = new AlgorithmChecker(algorithmConstraints);
			try {
				// The loop feeds the certificates from the one below the anchor down to the leaf,
				// leaving the anchor itself unchecked.
				algorithmChecker.init(false);
				for (int i = path.size() - 2; i >= 0; i--) {
					algorithmChecker.check(path.get(i), Collections.emptySet());
				}
			} catch (CertPathValidatorException e) {
				throw new CertificateValidationException(e.getMessage(), e);
			}
		}
		return path.toArray(EMPTY_CHAIN);
	}

	/**
	 * Returns the trusted certificate that is the given one, or has its
	 * subject and public key; null if there is none.
	 */
	private X509Certificate trustedMatch(X509Certificate cert) {
		if (trustedCerts.contains(cert)) {
			return cert;
		}
		List<X509Certificate> sameSubject = trustedBySubject.get(cert
				.getSubjectX500Principal());
		if (sameSubject != null) {
			for (X509Certificate trusted : sameSubject) {
				if (trusted.getPublicKey().equals(cert.getPublicKey())) {
					return trusted;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the issuer of cert: a trusted certificate, else one of the pool
	 * not yet on the path, whose subject is the issuer of cert and whose key
	 * verifies its signature.
	 */
	private X509Certificate findIssuer(X509Certificate cert,
			List<X509Certificate> pool, List<X509Certificate> path)
			throws CertificateException {
		X500Principal issuer = cert.getIssuerX500Principal();
		List<X509Certificate> candidates = new ArrayList<>();
		List<X509Certificate> trusted = trustedBySubject.get(issuer);
		if (trusted != null) {
			candidates.addAll(trusted);
		}
		candidates.addAll(pool);
		GeneralSecurityException failure = null;
		// Trusted candidates are tried before the pool, and skipping certificates already on the
		// path stops the walk from looping back on itself.
		for (X509Certificate candidate : candidates) {
			if (!issuer.equals(candidate.getSubjectX500Principal())
					|| path.contains(candidate)) {
				continue;
			}
			try {
				cert.verify(candidate.getPublicKey());
				return candidate;
			} catch (GeneralSecurityException e) {
				failure = e;
			}
		}
		// A name match whose signature failed is reported as such, with the last error, rather
		// than as an untrusted chain.
		if (failure != null) {
			throw new CertificateValidationException("Signature does not verify: "
					+ cert.getSubjectX500Principal(), failure);
		}
		throw new CertificateValidationException(
				CertificateValidationException.UNTRUSTED_CHAIN);
	}
}
