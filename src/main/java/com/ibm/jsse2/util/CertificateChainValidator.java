package com.ibm.jsse2.util;

import com.ibm.security.util.AlgorithmConstraints;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;

/**
 * Interface to a certificate chain validator.
 */
public abstract class CertificateChainValidator {

	/**
	 * Type of CertificateChainValidator. Can only be one of TYPE_COLLECTION or
	 * TYPE_PKIX.
	 */
	public final static String TYPE_COLLECTION;
	public final static String TYPE_PKIX;

	/**
	 * Further public name constants of this class.
	 */
	public final static String VARIANT_D;
	public final static String VARIANT_E;
	public final static String VARIANT_F;
	public final static String VARIANT_G;
	public final static String VARIANT_H;
	public final static String VARIANT_I;
	public final static String VARIANT_J;

	static final X509Certificate[] EMPTY_CHAIN = new X509Certificate[0];

	private static final String[] MESSAGES;

	static {
		VARIANT_J = decode("");
		TYPE_PKIX = decode("");
		VARIANT_H = decode("");
		VARIANT_I = decode("");
		VARIANT_D = decode("");
		VARIANT_G = decode("");
		VARIANT_F = decode("");
		TYPE_COLLECTION = decode("");
		VARIANT_E = decode("");
		MESSAGES = new String[] { decode(""), decode("") };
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
				key = 67;
				break;
			case 1:
				key = 20;
				break;
			case 2:
				key = 74;
				break;
			case 3:
				key = 111;
				break;
			default:
				key = 26;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		} while (index < chars.length);
		return new String(chars).intern();
	}

	/**
	 * Factory method to create a new CertificateChainValidator. The trust
	 * anchors are specified as a Collection of X509Certificates.
	 *
	 * @param type
	 *            the type of CertificateChainValidator.
	 * @param providerName
	 *            name of the provider.
	 * @param trustAnchors
	 *            trust anchors.
	 */
	public static CertificateChainValidator create(String type,
			String providerName, Collection trustAnchors) {
		if (type.equals(TYPE_COLLECTION)) {
			return new CollectionChainValidator(providerName, trustAnchors);
		}
		if (type.equals(TYPE_PKIX)) {
			return new PKIXChainValidator(providerName, trustAnchors);
		}
		throw new IllegalArgumentException(MESSAGES[0] + type);
	}

	/**
	 * Factory method to create a new CertificateChainValidator. The trust
	 * anchors are specified in the keyStore.
	 *
	 * @param type
	 *            the type of CertificateChainValidator.
	 * @param providerName
	 *            name of the provider.
	 * @param keyStore
	 *            key store holding the trust anchors.
	 */
	public static CertificateChainValidator create(String type,
			String providerName, KeyStore keyStore) {
		return create(type, providerName,
				KeyStoreCertificates.getCertificates(keyStore));
	}

	/**
	 * Factory method to create a new CertificateChainValidator. The trust
	 * anchors are specified as a PKIXBuilderParameters object. This factory
	 * method can only be used with TYPE_PKIX.
	 *
	 * @param type
	 *            the type of CertificateChainValidator.
	 * @param providerName
	 *            name of the provider.
	 * @param params
	 *            trust anchors as PKIXBuilderParameters.
	 */
	public static CertificateChainValidator create(String type,
			String providerName, PKIXBuilderParameters params) {
		if (!type.equals(TYPE_PKIX)) {
			throw new IllegalArgumentException(MESSAGES[1]);
		}
		return new PKIXChainValidator(providerName, params);
	}

	final CertificateUsageChecker checker;

	final String providerName;

	@Deprecated
	volatile Date date;

	/**
	 * Creates a CertificateChainValidator. This constructor can only be called
	 * from subclasses in this package.
	 */
	CertificateChainValidator(String type, String providerName) {
		this.providerName = providerName;
		this.checker = CertificateUsageChecker
				.create(type, providerName);
	}

	/**
	 * Validates a certificate chain. An array of X509Certificates. such that
	 * chain[i] is issued by chain[i + 1], is built and validated. The returned
	 * value is a valid chain terminated by a trust anchor.
	 *
	 * @param chain
	 *            an array of X509Certificates.
	 * @return a valid chain terminated by a trust anchor.
	 * @throws CertificateValidationException
	 *             if the chain is invalid.
	 */
	public final X509Certificate[] validate(X509Certificate[] chain)
			throws CertificateException {
		return validate(chain, null, null);
	}

	/**
	 * Validates a certificate chain. An array of X509Certificates. such that
	 * chain[i] is issued by chain[i + 1], is built and validated. The returned
	 * value is a valid chain terminated by a trust anchor. The Collection is an
	 * "unordered bag" of X509Certificates that can be used in an attempt to
	 * build the chain.
	 *
	 * @param chain
	 *            an array of X509Certificates.
	 * @return a valid chain terminated by a trust anchor.
	 * @throws CertificateValidationException
	 *             if the chain is invalid.
	 */
	public final X509Certificate[] validate(X509Certificate[] chain,
			Collection certs) throws CertificateException {
		return validate(chain, certs, null);
	}

	/**
	 * Validates a certificate chain. An array of X509Certificates. such that
	 * chain[i] is issued by chain[i + 1], is built and validated. The returned
	 * value is a valid chain terminated by a trust anchor. The Collection is an
	 * "unordered bag" of X509Certificates that can be used in an attempt to
	 * build the chain.
	 *
	 * @param chain
	 *            an array of X509Certificates.
	 * @param certs
	 *            an "unordered bag" of X509Certificates.
	 * @param application
	 *            application specific object. Can be null.
	 * @return a valid chain terminated by a trust anchor.
	 * @throws CertificateValidationException
	 *             if the chain is invalid.
	 */
	public final X509Certificate[] validate(X509Certificate[] chain,
			Collection certs, Object application) throws CertificateException {
		return validate(chain, certs, null, application);
	}

	/**
	 * Validates a certificate chain. An array of X509Certificates. such that
	 * chain[i] is issued by chain[i + 1], is built and validated. The returned
	 * value is a valid chain terminated by a trust anchor.
	 * @param chain an array of X509Certificates.
	 * @param certs an "unordered bag" of X509Certificates that can be used in an
	 * attempt to build the chain.
	 * @param algorithmConstraints algorithm constraints.
	 * @param application application specific object. Can be null.
	 * @return a valid chain terminated by a trust anchor.
	 * @throws CertificateValidationException if the chain is invalid.
	 */
	public final X509Certificate[] validate(
			X509Certificate[] chain,
			Collection<X509Certificate> certs,
			AlgorithmConstraints algorithmConstraints,
			Object application) throws CertificateException {

		// Validate the chain.
		X509Certificate[] validatedChain = doValidate(chain, certs, algorithmConstraints, application);

		// Validate leaf (first) certificate.
		if (validatedChain.length > 1) {
			checker.validate(validatedChain[0], application);
		}

		return validatedChain;
	}

	abstract X509Certificate[] doValidate(
			X509Certificate[] chain,
			Collection<X509Certificate> certs,
			AlgorithmConstraints algorithmConstraints,
			Object application) throws CertificateException;

	/**
	 * Returns the certificates configured for this CertificateChainValidator.
	 *
	 * @return the certificates configured for this CertificateChainValidator.
	 */
	public abstract Collection getTrustedCertificates();

	/**
	 * Sets the date to be used when validating a certificate chain. If
	 * <code>date</code> is null, the current time is used.
	 *
	 * @param date
	 *            a date.
	 */
	@Deprecated
	public void setDate(Date date) {
		this.date = date;
	}

}
