/*
 * Maps an algorithm short name to the only supported constant, HS256.
 */
package com.garnevo.skewer.token;

import androidx.annotation.NonNull;

import java.security.NoSuchAlgorithmException;

public enum SignatureAlgorithm {
    HS256;

    /**
     * Matching is exact and case sensitive, so "hs256" throws NoSuchAlgorithmException.
     */
    public static SignatureAlgorithm fromShortName(@NonNull String name) throws NoSuchAlgorithmException {
        for (final SignatureAlgorithm alg : SignatureAlgorithm.values()) {
            if (alg.name().equals(name)) {
                return alg;
            }
        }
        throw new NoSuchAlgorithmException("No provider found for " + name);
    }
}
