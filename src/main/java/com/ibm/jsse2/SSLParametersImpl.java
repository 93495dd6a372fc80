/*
 * Copies a standard SSLParameters into this subclass and adds accessors that take or return this
 * provider's AlgorithmConstraints type. The endpoint identification and constraint values live in
 * the superclass fields.
 */
package com.ibm.jsse2;

import com.ibm.security.util.AlgorithmConstraints;

import java.security.AlgorithmParameters;
import java.security.CryptoPrimitive;
import java.security.Key;
import java.util.Set;

import javax.net.ssl.SSLParameters;

/**
 * The engine's SSLParameters: the standard ones, with the endpoint
 * identification algorithm and the algorithm constraints in this provider's
 * types.
 */
final class SSLParametersImpl extends SSLParameters {

    SSLParametersImpl(SSLParameters params) {
        setCipherSuites(params.getCipherSuites());
        setProtocols(params.getProtocols());
        // Need and want client auth exclude each other in SSLParameters, so only the one in force
        // is set; calling setWantClientAuth(false) after need was set would clear need.
        if (params.getNeedClientAuth()) {
            setNeedClientAuth(true);
        } else {
            setWantClientAuth(params.getWantClientAuth());
        }
        setAlgorithmConstraints(params.getAlgorithmConstraints());
        setEndpointIdentificationAlgorithm(params.getEndpointIdentificationAlgorithm());
        setServerNames(params.getServerNames());
        setSNIMatchers(params.getSNIMatchers());
        setUseCipherSuitesOrder(params.getUseCipherSuitesOrder());
    }

    void setEndpointIdAlgorithm(String algorithm) {
        setEndpointIdentificationAlgorithm(algorithm);
    }

    String getEndpointIdAlgorithm() {
        return getEndpointIdentificationAlgorithm();
    }

    void setConstraints(AlgorithmConstraints constraints) {
        setAlgorithmConstraints(constraints);
    }

    /*
     * The constraints set, as this provider's type.
     */
    AlgorithmConstraints getConstraints() {
        final java.security.AlgorithmConstraints constraints = getAlgorithmConstraints();
        // null is returned as null and a provider-typed value is returned as it is, so whatever
        // setConstraints stored comes back unchanged.
        if (constraints == null || constraints instanceof AlgorithmConstraints) {
            return (AlgorithmConstraints) constraints;
        }
        // Any other standard constraints are wrapped: each permits call forwards its arguments
        // unchanged, and every call to this method builds a new wrapper.
        return new AlgorithmConstraints() {
            @Override
            public boolean permits(Set<CryptoPrimitive> primitives, String algorithm,
                    AlgorithmParameters parameters) {
                return constraints.permits(primitives, algorithm, parameters);
            }

            @Override
            public boolean permits(Set<CryptoPrimitive> primitives, Key key) {
                return constraints.permits(primitives, key);
            }

            @Override
            public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, Key key,
                    AlgorithmParameters parameters) {
                return constraints.permits(primitives, algorithm, key, parameters);
            }
        };
    }
}
