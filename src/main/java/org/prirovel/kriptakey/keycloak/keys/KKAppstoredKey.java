package org.prirovel.kriptakey.keycloak.keys;

import java.security.Key;

/**
 * Stands for a key held by KKCS: only its wrapped form is here, and every use of it is a KKCS
 * call with that form. No key material is available locally.
 */
public abstract class KKAppstoredKey implements Key {
    private final String wrappedKey;

    protected KKAppstoredKey(String wrappedKey) {
        this.wrappedKey = wrappedKey;
    }

    public String getWrappedKey() {
        return wrappedKey;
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
