package org.prirovel.kriptakey.keycloak.keys;

import java.security.PrivateKey;

/**
 * Stands for an RSA private key held by KKCS: only its wrapped form is here, and every use of it is a KKCS
 * call with that form. No key material is available locally.
 */
public class KKAppstoredRSAPrivateKey implements PrivateKey {
    private final String wrappedKey;

    public KKAppstoredRSAPrivateKey(String wrappedKey) {
        this.wrappedKey = wrappedKey;
    }

    public String getWrappedKey() {
        return wrappedKey;
    }

    @Override
    public String getAlgorithm() {
        return "RSA";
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
