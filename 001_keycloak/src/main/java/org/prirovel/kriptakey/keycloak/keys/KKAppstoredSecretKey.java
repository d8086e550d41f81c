package org.prirovel.kriptakey.keycloak.keys;

import javax.crypto.SecretKey;

/**
 * Stands for a secret (HMAC) key held by KKCS: only its wrapped form is here, and every use of it is a KKCS
 * call with that form. No key material is available locally.
 */
public class KKAppstoredSecretKey implements SecretKey {
    private final String wrappedKey;

    public KKAppstoredSecretKey(String wrappedKey) {
        this.wrappedKey = wrappedKey;
    }

    public String getWrappedKey() {
        return wrappedKey;
    }

    @Override
    public String getAlgorithm() {
        return "AES";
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
