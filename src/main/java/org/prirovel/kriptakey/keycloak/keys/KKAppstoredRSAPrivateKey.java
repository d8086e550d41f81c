package org.prirovel.kriptakey.keycloak.keys;

import java.security.PrivateKey;

/**
 * An RSA private key held by KKCS, known here by its wrapped form only.
 */
public class KKAppstoredRSAPrivateKey extends KKAppstoredKey implements PrivateKey {

    public KKAppstoredRSAPrivateKey(String wrappedKey) {
        super(wrappedKey);
    }

    @Override
    public String getAlgorithm() {
        return "RSA";
    }
}
