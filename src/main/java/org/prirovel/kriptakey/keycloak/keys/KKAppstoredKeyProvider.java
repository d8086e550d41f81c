/*
 * Builds one signing KeyWrapper per component, in the constructor, from the config the factories
 * wrote, and exposes it as a one-element stream. The key type chooses the branch. OCT gets the
 * stored kid and a KKAppstoredSecretKey. Other types decode the public-key PEM, derive the kid
 * from it, and get an ECDSA private key object for EC or an RSA one otherwise, both wrapping the
 * stored key.
 */
package org.prirovel.kriptakey.keycloak.keys;

import java.security.PublicKey;
import java.util.stream.Stream;

import org.keycloak.common.util.KeyUtils;
import org.keycloak.common.util.PemUtils;
import org.keycloak.component.ComponentModel;
import org.keycloak.crypto.KeyStatus;
import org.keycloak.crypto.KeyType;
import org.keycloak.crypto.KeyUse;
import org.keycloak.crypto.KeyWrapper;
import org.keycloak.keys.Attributes;
import org.keycloak.keys.KeyProvider;

/**
 * Hands Keycloak the signing key that KKCS generated for this component: a KeyWrapper whose
 * private or secret key is the KKAppstored* stand-in holding the wrapped key, so the KK-*
 * signature providers sign through KKCS.
 */
public class KKAppstoredKeyProvider implements KeyProvider {
    /**
     * Built once per provider instance; getKeysStream always returns this same wrapper.
     */
    private final KeyWrapper key;

    public KKAppstoredKeyProvider(ComponentModel model, String type, String algorithm) {
        String wrappedKey = model.get(KKAppstoredKeyProviderFactory.WRAPPED_KEY);

        key = new KeyWrapper();
        key.setProviderId(model.getId());
        // A missing priority reads as 0.
        key.setProviderPriority(model.get(Attributes.PRIORITY_KEY, 0L));
        // Active and enabled both default to true. KeyStatus.from maps the pair to ACTIVE, PASSIVE
        // or DISABLED.
        key.setStatus(KeyStatus.from(model.get(Attributes.ACTIVE_KEY, true), model.get(Attributes.ENABLED_KEY, true)));
        key.setUse(KeyUse.SIG);
        key.setType(type);
        key.setAlgorithm(algorithm);

        if (KeyType.OCT.equals(type)) {
            key.setKid(model.get(Attributes.KID_KEY));
            key.setSecretKey(new KKAppstoredSecretKey(wrappedKey));
            return;
        }
        // For asymmetric types the public half is available locally. The kid is derived from it,
        // so the same key always gets the same kid.
        PublicKey publicKey = PemUtils.decodePublicKey(model.get(KKAppstoredKeyProviderFactory.PUBLIC_KEY), type);
        key.setKid(KeyUtils.createKeyId(publicKey));
        key.setPublicKey(publicKey);
        if (KeyType.EC.equals(type)) {
            key.setCurve(model.get(KKAppstoredECDSAKeyProviderFactory.CURVE_KEY));
            key.setPrivateKey(new KKAppstoredECDSAPrivateKey(wrappedKey));
        } else {
            // Any type other than OCT or EC is handled as RSA.
            key.setPrivateKey(new KKAppstoredRSAPrivateKey(wrappedKey));
        }
    }

    @Override
    public Stream<KeyWrapper> getKeysStream() {
        return Stream.of(key);
    }
}
