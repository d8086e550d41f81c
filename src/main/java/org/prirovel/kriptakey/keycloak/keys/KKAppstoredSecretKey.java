package org.prirovel.kriptakey.keycloak.keys;

import javax.crypto.SecretKey;

/**
 * A secret (HMAC) key held by KKCS, known here by its wrapped form only.
 */
public class KKAppstoredSecretKey extends KKAppstoredKey implements SecretKey {

    public KKAppstoredSecretKey(String wrappedKey) {
        super(wrappedKey);
    }

    @Override
    public String getAlgorithm() {
        return "AES";
    }
}
