/*
 * Collects every X.509 certificate a key store exposes by alias into one set.
 */
package com.ibm.jsse2.util;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

/**
 * Reads the trusted certificates out of a key store.
 */
final class KeyStoreCertificates {

	/**
	 * Returns the X509Certificates of the key store: those of its trusted
	 * certificate entries and the first certificate of each key entry.
	 *
	 * @throws IllegalArgumentException
	 *             if the key store has not been loaded.
	 */
	static Collection<X509Certificate> getCertificates(KeyStore keyStore) {
		Set<X509Certificate> certs = new HashSet<>();
		try {
			Enumeration<String> aliases = keyStore.aliases();
			while (aliases.hasMoreElements()) {
				// For a key entry, getCertificate yields the first certificate of its chain, so
				// the rest of that chain isn't read.
				Certificate cert = keyStore.getCertificate(aliases.nextElement());
				if (cert instanceof X509Certificate) {
					// The set keeps one copy of a certificate stored under several aliases, and
					// other certificate types are skipped.
					certs.add((X509Certificate) cert);
				}
			}
		} catch (KeyStoreException e) {
			throw new IllegalArgumentException("Key store not loaded", e);
		}
		return certs;
	}
}
