/*
 * Checks the collection-type CertificateChainValidator against keytool-made RSA certificates, with
 * root as the only trust anchor. Each test gets a new instance, so the certificates and the
 * validator, including any date set on it, never carry over between tests. validate returns the
 * path from the end-entity certificate up to and including the anchor. A chain it cannot accept is
 * refused with CertificateValidationException.
 */
package com.ibm.jsse2.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.security.util.AlgorithmConstraints;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.AlgorithmParameters;
import java.security.CryptoPrimitive;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/*
 * Test data (src/test/resources/util), made with keytool: RSA keys, root
 * (-ext bc:c) signs ca (-gencert -ext bc:c=ca:true), ca signs leaf (-gencert
 * -ext EKU=serverAuth, validity 10000 days, the others 20000); other is an
 * unrelated self-signed certificate; trust.p12 (password changeit) holds root
 * as a trusted certificate entry.
 */
class CertificateChainValidatorTest {

	private static final String TYPE = CertificateChainValidator.TYPE_COLLECTION;

	private final X509Certificate root = cert("root.cer");
	private final X509Certificate ca = cert("ca.cer");
	private final X509Certificate leaf = cert("leaf.cer");
	private final X509Certificate other = cert("other.cer");

	private final CertificateChainValidator validator = CertificateChainValidator
			.create(TYPE, "", List.of(root));

	/**
	 * Resource and parsing failures become an unchecked exception because the method runs from
	 * field initializers, which cannot throw checked exceptions here.
	 */
	private static X509Certificate cert(String name) {
		try (InputStream in = CertificateChainValidatorTest.class
				.getResourceAsStream("/util/" + name)) {
			return (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(in);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private void assertRefused(X509Certificate... chain) {
		assertThrows(CertificateValidationException.class,
				() -> validator.validate(chain));
	}

	@Test
	void validatesChainToTrustAnchorFromCollectionAndKeyStore() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = getClass().getResourceAsStream("/util/trust.p12")) {
			keyStore.load(in, "changeit".toCharArray());
		}
		CertificateChainValidator fromKeyStore = CertificateChainValidator
				.create(TYPE, "", keyStore);
		X509Certificate[] expected = { leaf, ca, root };

		// The anchor is appended to the returned path even though the chain stops at ca. The
		// collection and key-store validators build the same path.
		assertArrayEquals(expected, validator.validate(new X509Certificate[] { leaf, ca }));
		assertArrayEquals(expected, fromKeyStore.validate(new X509Certificate[] { leaf, ca }));
		// The trusted certificates are compared as sets, so their order is not checked.
		assertEquals(Set.of(root), new HashSet<>(fromKeyStore.getTrustedCertificates()));
		assertEquals(Set.of(root), new HashSet<>(validator.getTrustedCertificates()));
	}

	@Test
	void buildsPathFromUnorderedChainAndBag() throws Exception {
		X509Certificate[] expected = { leaf, ca, root };

		// The chain's order and the unrelated other certificate do not matter. The validator picks
		// leaf, then its issuer ca, then root, and leaves other out.
		assertArrayEquals(expected,
				validator.validate(new X509Certificate[] { leaf, other, root, ca }));
		// Here the chain holds only leaf, and the intermediate ca comes from the extra collection.
		assertArrayEquals(expected,
				validator.validate(new X509Certificate[] { leaf }, List.of(other, ca)));
		// A trusted certificate is a path of its own.
		assertArrayEquals(new X509Certificate[] { root },
				validator.validate(new X509Certificate[] { root }));
	}

	@Test
	void refusesChainsNotLeadingToTrustAnchor() {
		// other is self-signed but is not an anchor. leaf alone lacks its issuer ca. other cannot
		// stand in for ca as leaf's issuer.
		assertRefused(other);
		assertRefused(leaf);
		assertRefused(leaf, other);
	}

	@Test
	void refusesLeafWhoseSignatureDoesNotVerify() throws Exception {
		byte[] encoded = leaf.getEncoded();
		// The last bytes of a DER certificate belong to its signature value. Flipping the lowest
		// bit of the final byte leaves a parseable certificate whose signature no longer verifies
		// against ca's key.
		encoded[encoded.length - 1] ^= 1;
		X509Certificate forged = (X509Certificate) CertificateFactory
				.getInstance("X.509").generateCertificate(
						new ByteArrayInputStream(encoded));

		assertRefused(forged, ca);
	}

	@Test
	void checksValidityAtSetDate() throws Exception {
		X509Certificate[] chain = { leaf, ca };

		// 86400000 ms is one day. A day after leaf's notAfter and a day before its notBefore both
		// fall outside leaf's validity. A day before notAfter lies inside it and, given the longer
		// validity of ca and root, inside theirs too.
		validator.setDate(new Date(leaf.getNotAfter().getTime() + 86400000L));
		assertRefused(chain);
		validator.setDate(new Date(leaf.getNotBefore().getTime() - 86400000L));
		assertRefused(chain);
		validator.setDate(new Date(leaf.getNotAfter().getTime() - 86400000L));
		assertEquals(3, validator.validate(chain).length);
	}

	@Test
	void refusesKeyTheConstraintsDoNotPermit() throws Exception {
		// Permits every algorithm and every key except leaf's public key, so only the key check
		// can refuse.
		AlgorithmConstraints notLeafKey = new AlgorithmConstraints() {
			public boolean permits(Set<CryptoPrimitive> p, String a, AlgorithmParameters ap) {
				return true;
			}

			public boolean permits(Set<CryptoPrimitive> p, Key key) {
				return !key.equals(leaf.getPublicKey());
			}

			public boolean permits(Set<CryptoPrimitive> p, String a, Key k, AlgorithmParameters ap) {
				return true;
			}
		};

		// ca alone gives two certificates, ca and root, because ca's key is allowed. Adding leaf
		// brings in the refused key, and the whole validation fails.
		assertEquals(2, validator.validate(new X509Certificate[] { ca }, null,
				notLeafKey, null).length);
		assertThrows(CertificateValidationException.class, () -> validator
				.validate(new X509Certificate[] { leaf, ca }, null, notLeafKey, null));
	}

	@Test
	void refusesUnknownTypeAndTellsExtendedUsageByOid() {
		// create refuses a type name it does not know.
		assertThrows(IllegalArgumentException.class,
				() -> CertificateChainValidator.create("unknown", "", List.of(root)));

		// leaf has extended key usage serverAuth; root has none.
		assertTrue(CollectionChainValidator.isPermitted(leaf, "1.3.6.1.5.5.7.3.1"));
		// The OID ending in 3.1 is the serverAuth usage that leaf carries; the one ending in 3.2
		// is a usage leaf's extension does not list. root has no extended key usage extension, so
		// it is permitted any usage.
		assertFalse(CollectionChainValidator.isPermitted(leaf, "1.3.6.1.5.5.7.3.2"));
		assertTrue(CollectionChainValidator.isPermitted(root, "1.3.6.1.5.5.7.3.2"));
	}
}
