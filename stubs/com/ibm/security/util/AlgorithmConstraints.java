/*
 * Stand-in for the outside type com.ibm.security.util.AlgorithmConstraints:
 * algorithm constraints that the engine and the validators pass around. The
 * work is the JDK's java.security.AlgorithmConstraints.
 */
package com.ibm.security.util;

public interface AlgorithmConstraints extends java.security.AlgorithmConstraints {
}
