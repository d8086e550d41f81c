package org.prirovel.kriptakey.keycloak.keys;

import java.security.PrivateKey;

/**
 * Stands for an ECDSA private key held by KKCS: only its wrapped form is here, and every use of it is a KKCS
 * call with that form. No key material is available locally.
 */
public class KKAppstoredECDSAPrivateKey implements PrivateKey {
    private final String wrappedKey;

    public KKAppstoredECDSAPrivateKey(String wrappedKey) {
        this.wrappedKey = wrappedKey;
    }

    public String getWrappedKey() {
        return wrappedKey;
    }

    @Override
    public String getAlgorithm() {
        return "EC";
    }

    @Override
    public String getFormat() {
        return null;
    }

    @Override
    public byte[] getEncoded() {
        return null;
    }
}
