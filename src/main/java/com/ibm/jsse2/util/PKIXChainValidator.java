/*
 * Validates an X.509 certificate chain against a fixed set of trust anchors using the platform
 * PKIX CertPathValidator and CertPathBuilder. Each constructor fills three views of the anchors: a
 * certificate set, builder parameters, and a map from subject to public keys. doValidate walks the
 * given chain in issuer order and stops at the first trusted certificate. It then either validates
 * the part below it, or falls back to building a path from the chain plus extra certificates.
 * Every call works on a clone of the stored parameters, while chainLength is overwritten by each
 * path validation.
 */
package com.ibm.jsse2.util;

import com.ibm.security.cert.AlgorithmChecker;
import com.ibm.security.util.AlgorithmConstraints;

import java.security.AccessController;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathValidator;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import sun.security.action.GetBooleanAction;

/**
 * CertificateChainValidator implementation based on PKIX.
 */

public final class PKIXChainValidator extends CertificateChainValidator {

	/**
	 * The anchor certificates; contains() on this set is the first trust test in doValidate.
	 */
	private final Set<X509Certificate> trustedCerts;
	private final PKIXBuilderParameters params;
	/**
	 * Subject name of each trusted certificate mapped to its public keys, so a certificate with
	 * the same subject and key as an anchor counts as trusted even if it is not equal to it.
	 * Anchors sharing a subject add their keys to one list.
	 */
	private final Map<X500Principal, List<PublicKey>> keysByIssuer;
	private final CertificateFactory factory;
	/**
	 * True only for one provider name; it decides whether issuer signatures are really verified
	 * and whether path building is allowed as a fallback.
	 */
	private final boolean strictMode;
	/**
	 * Holds -1 until validatePath first runs.
	 */
	private int chainLength = -1;

	private static final boolean REVOCATION_DEFAULT = true;

	private static final boolean revocationEnabled;

	private static final String[] STRINGS;

	PKIXChainValidator(String providerName, Collection<X509Certificate> trustAnchors) {
		super(STRINGS[4], providerName);
		// A Set is kept as the same object, so getTrustedCertificates returns the caller's own
		// set.
		if (trustAnchors instanceof Set) {
			trustedCerts = (Set<X509Certificate>) trustAnchors;
		} else {
			trustedCerts = new HashSet<>(trustAnchors);
		}

		Set anchors = new HashSet();
		for (X509Certificate cert : trustAnchors) {
			anchors.add(new TrustAnchor(cert, null));
		}
		try {
			// PKIXBuilderParameters rejects an empty anchor set, so an empty collection ends here
			// as a RuntimeException.
			params = new PKIXBuilderParameters(anchors, null);
		} catch (InvalidAlgorithmParameterException e) {
			throw new RuntimeException(STRINGS[0] + e.toString(), e);
		}

		// Only this constructor changes revocation; the other keeps whatever revocation setting
		// its given parameters already carry.
		setRevocation(providerName);

		this.keysByIssuer = new HashMap();
		for (X509Certificate cert : trustAnchors) {
			X500Principal subject = cert.getSubjectX500Principal();
			List<PublicKey> keys = null;
			if (keysByIssuer.containsKey(subject)) {
				keys = keysByIssuer.get(subject);
			} else {
				keys = new ArrayList();
				keysByIssuer.put(subject, keys);
			}
			keys.add(cert.getPublicKey());
		}

		try {
			factory = CertificateFactory.getInstance(STRINGS[2], STRINGS[5]);
		} catch (CertificateException e) {
			throw new RuntimeException(STRINGS[1], e);
		} catch (NoSuchProviderException e) {
			throw new RuntimeException(STRINGS[3], e);
		}

		strictMode = providerName.equals(STRINGS[6]);
	}

	/**
	 * Constructor that retains the PKIXBuilderParameters.
	 * @param providerName provider name.
	 * @param params the PKIXBuilderParameters.
	 */
	PKIXChainValidator(String providerName, PKIXBuilderParameters params) {
		super(STRINGS[4], providerName);
		// Anchors given only by name and key have no certificate and are left out here, so they
		// are absent from trustedCerts and keysByIssuer.
		this.trustedCerts = new HashSet();
		Iterator iter = params.getTrustAnchors().iterator();
		while (iter.hasNext()) {
			X509Certificate cert = ((TrustAnchor) iter.next()).getTrustedCert();
			if (cert != null)
				trustedCerts.add(cert);
		}

		this.params = params;

		this.keysByIssuer = new HashMap();
		for (X509Certificate cert : trustedCerts) {
			X500Principal subject = cert.getSubjectX500Principal();
			List<PublicKey> keys = null;
			if (keysByIssuer.containsKey(subject)) {
				keys = keysByIssuer.get(subject);
			} else {
				keys = new ArrayList();
				keysByIssuer.put(subject, keys);
			}
			keys.add(cert.getPublicKey());
		}

		try {
			factory = CertificateFactory.getInstance(STRINGS[2], STRINGS[5]);
		} catch (CertificateException e) {
			throw new RuntimeException(STRINGS[1], e);
		} catch (NoSuchProviderException e) {
			throw new RuntimeException(STRINGS[3], e);
		}

		strictMode = providerName.equals(STRINGS[6]);
	}

	/**
	 * Returns a Collection containing the trusted certificates.
	 * @return a Collection containing the trusted certificates.
	 */
	@Override
	public Collection getTrustedCertificates() {
		return trustedCerts;
	}

	/**
	 * Returns the length of the chain last passed to the path validator, or -1
	 * if no chain has been passed to it yet.
	 * @return the length of the chain that was validated.
	 */
	public int getChainLength() {
		return chainLength;
	}

	/**
	 * Enables revocation checking, as configured by a system property, for two
	 * of the provider names only; disables it for all others.
	 * @param providerName provider name.
	 */
	private void setRevocation(String providerName) {
		// Compares references, not contents, so only a name that is the same object as one of the
		// two constants enables the property-driven setting.
		if (providerName != STRINGS[12]
				&& providerName != STRINGS[13]) {
			params.setRevocationEnabled(false);
		} else {
			params.setRevocationEnabled(revocationEnabled);
		}
	}

	/**
	 * Returns the PKIXBuilderParameters associated with this
	 * PKIXChainValidator.
	 * @return the PKIXBuilderParameter associated with this
	 * PKIXChainValidator.
	 */
	public PKIXBuilderParameters getParameters() {
		return params;
	}


	/**
	 * {@inheritDoc}
	 *
	 * @throws CertificateException
	 *             if chain is null or of length zero.
	 */
	@Override
	X509Certificate[] doValidate(
			X509Certificate[] chain,
			Collection<X509Certificate> certs,
			AlgorithmConstraints algorithmConstraints,
			Object application) throws CertificateException {

		if ((chain == null) || (chain.length == 0)) {
			throw new CertificateException(STRINGS[14]);
		}
		// Cloning keeps the checker, anchors, target constraints, cert stores and date set during
		// this call out of the shared params.
		PKIXBuilderParameters newParams = (PKIXBuilderParameters) params.clone();

		// Set algorithm constraints if provided.
		AlgorithmChecker algorithmChecker = null;
		if (algorithmConstraints != null) {
			algorithmChecker = new AlgorithmChecker(algorithmConstraints);
			newParams.addCertPathChecker(algorithmChecker);
		}

		X500Principal lastIssuer = null;
		int i;
		for (i = 0; i < chain.length; i++) {
			X509Certificate cert = chain[i];
			X500Principal subject = cert.getSubjectX500Principal();

			// If the chain is not in issuer order, build a path instead.
			if ((i != 0) && (!subject.equals(lastIssuer))) {
				return buildPath(chain, certs, newParams);
			}

			// If the certificate is trusted, or a trusted certificate has the same
			// subject and public key, the chain ends here.
			if (trustedCerts.contains(cert)
					|| (keysByIssuer.containsKey(subject) && keysByIssuer.get(subject)
							.contains(cert.getPublicKey()))) {
				// For [leaf, inter, root] with root trusted, the loop reaches i = 2, copies [leaf,
				// inter] and validates it; toChain then appends the anchor, giving three entries
				// again.
				if (i == 0) {
					// The first certificate is itself trusted.
					return new X509Certificate[] { chain[0] };
				} else {
					// Validate the certificates below the trusted one.
					X509Certificate[] validateChain = new X509Certificate[i];
					System.arraycopy(chain, 0, validateChain, 0, i);
					return validatePath(validateChain, newParams);
				}
			}

			lastIssuer = cert.getIssuerX500Principal();
		}

		// The loop found no trusted certificate, so the decision rests on the last certificate's
		// issuer.
		X509Certificate cert = chain[chain.length - 1];
		X500Principal issuer = cert.getIssuerX500Principal();
		X500Principal subject = cert.getSubjectX500Principal();

		// A self-issued last certificate is skipped here, because its issuer name equals its own
		// subject.
		if (keysByIssuer.containsKey(issuer) && !issuer.equals(subject)) {
			if (isSignedByAny(keysByIssuer.get(issuer), cert))
				return validatePath(chain, newParams);
		}

		// Outside strict mode the builder gets a second chance, using the extra certificates.
		if (!strictMode) {
			return buildPath(chain, certs, newParams);
		}

		// In strict mode the last certificate acts as the only anchor for the rest, so signature
		// or validity errors surface as their own exception. A chain that passes still ends as
		// UNTRUSTED_CHAIN, as does a single certificate.
		if (chain.length > 1) {
			X509Certificate[] validationChain = new X509Certificate[chain.length - 1];
			System.arraycopy(chain, 0, validationChain, 0,
					validationChain.length);
			try {
				newParams.setTrustAnchors(Collections.singleton(new TrustAnchor(
						chain[chain.length - 1], null)));
			} catch (InvalidAlgorithmParameterException e) {
				throw new CertificateException(e);
			}
			validatePath(validationChain, newParams);
		}
		throw new CertificateValidationException(CertificateValidationException.UNTRUSTED_CHAIN);
	}

	private boolean isSignedByAny(List<PublicKey> verifyingKeys,
			X509Certificate cert) {
		// Returns true at the first key the signature verifies with. An empty list or all failures
		// give false, and each failure's exception is discarded.
		if (strictMode) {
			for (PublicKey verifyingKey : verifyingKeys) {
				try {
					cert.verify(verifyingKey);
					return true;
				} catch (Exception e) {
				}
			}

			return false;
		}
		// Outside strict mode a matching issuer name is enough and no signature is checked.
		return true;
	}

	/**
	 * Converts a CertPath and a TrustAnchor to an X509Certificate[].
	 * @param certPath a CertPath.
	 * @param trustAnchor a TrustAnchor.
	 * @return an X509Certificate[].
	 * @throws CertificateValidationException if there was a problem setting up the chain.
	 */
	private static X509Certificate[] toChain(CertPath certPath,
			TrustAnchor trustAnchor) throws CertificateException {
		List certs = certPath.getCertificates();
		// One slot more than the path: toArray fills the first entries and the anchor certificate
		// goes last. A two-certificate path yields three entries.
		X509Certificate[] chain = new X509Certificate[certs.size() + 1];
		certs.toArray(chain);
		X509Certificate root = trustAnchor.getTrustedCert();
		// An anchor built only from a name and key has no certificate to append, so the chain
		// cannot be completed.
		if (root == null) {
			throw new CertificateValidationException(STRINGS[11]);
		}
		chain[chain.length - 1] = root;
		return chain;
	}

	/**
	 * Applies the cert path date, if it exists.
	 *
	 * @param params cert path params.
	 */
	private void applyDate(PKIXBuilderParameters params) {
		// Reads the volatile field once, so a concurrent setDate cannot change the value between
		// the null check and its use.
		Date d = date;
		if (d != null) {
			params.setDate(d);
		}
	}

	private X509Certificate[] validatePath(X509Certificate[] chain,
			PKIXBuilderParameters params) throws CertificateException {
		try {
			applyDate(params);
			CertPathValidator validator = CertPathValidator.getInstance(STRINGS[4],
					STRINGS[7]);
			CertPath certPath = factory.generateCertPath(Arrays.asList(chain));
			// Set before validation runs, so it records the length even when validation then
			// fails.
			chainLength = chain.length;
			PKIXCertPathValidatorResult result = (PKIXCertPathValidatorResult) validator
					.validate(certPath, params);
			return toChain(certPath, result.getTrustAnchor());
		} catch (GeneralSecurityException e) {
			// Any provider, encoding or validation failure is rethrown as
			// CertificateValidationException with the cause kept.
			throw new CertificateValidationException(STRINGS[8] + e.toString(), e);
		}
	}

	private X509Certificate[] buildPath(X509Certificate[] chain,
			Collection<X509Certificate> certificates, PKIXBuilderParameters params)
			throws CertificateException {
		try {
			applyDate(params);
			X509CertSelector selector = new X509CertSelector();
			// The built path must end at the first certificate of the given chain, whatever order
			// the rest is in.
			selector.setCertificate(chain[0]);
			params.setTargetCertConstraints(selector);
			// The store offers the given chain together with the extra certificates, if any, as
			// candidate intermediates.
			Collection allCerts = new ArrayList();
			allCerts.addAll(Arrays.asList(chain));
			if (certificates != null)
				allCerts.addAll(certificates);
			params.addCertStore(CertStore.getInstance(STRINGS[9],
					new CollectionCertStoreParameters(allCerts), STRINGS[7]));
			CertPathBuilder builder = CertPathBuilder.getInstance(STRINGS[4],
					STRINGS[7]);
			PKIXCertPathBuilderResult res = (PKIXCertPathBuilderResult) builder
					.build(params);
			return toChain(res.getCertPath(), res.getTrustAnchor());
		} catch (GeneralSecurityException e) {
			throw new CertificateValidationException(STRINGS[10] + e.toString(), e);
		}
	}

	/**
	 * Decodes a string constant of this class.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		if (chars.length == 0) {
			return "";
		}
		int index = 0;
		do {
			int key;
			switch (index % 5) {
			case 0:
				key = 75;
				break;
			case 1:
				key = 95;
				break;
			case 2:
				key = 28;
				break;
			case 3:
				key = 85;
				break;
			default:
				key = 27;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		} while (index < chars.length);
		return new String(chars).intern();
	}

	static {
		STRINGS = new String[] { decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode("") };
		// GetBooleanAction yields false unless the system property is set to true, and it is read
		// once when the class loads.
		revocationEnabled = AccessController.doPrivileged(new GetBooleanAction(STRINGS[15]));
	}
}
