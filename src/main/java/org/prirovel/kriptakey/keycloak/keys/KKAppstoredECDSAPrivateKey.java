package org.prirovel.kriptakey.keycloak.keys;

import java.security.PrivateKey;

/**
 * An ECDSA private key held by KKCS, known here by its wrapped form only.
 */
public class KKAppstoredECDSAPrivateKey extends KKAppstoredKey implements PrivateKey {

    public KKAppstoredECDSAPrivateKey(String wrappedKey) {
        super(wrappedKey);
    }

    @Override
    public String getAlgorithm() {
        return "EC";
    }
}
