/*
 * Configures KKCS-held HMAC key components. generateKey asks KKCS for a 256-bit secret and stores
 * the wrapped form together with a random key id. The admin's choice of HS256 or HS384 is only
 * stored and returned by getAlgorithm; it doesn't change the key length.
 */
package org.prirovel.kriptakey.keycloak.keys;

import java.util.List;

import org.keycloak.component.ComponentModel;
import org.keycloak.crypto.Algorithm;
import org.keycloak.crypto.KeyType;
import org.keycloak.keys.Attributes;
import org.keycloak.models.utils.KeycloakModelUtils;
import org.keycloak.provider.ProviderConfigProperty;
import org.prirovel.kriptakey.keycloak.connection.KKCSConnection;
import org.prirovel.kriptakey.keycloak.exception.KKGeneralException;

/**
 * HMAC keys generated and held by KKCS, for the KK-HS* signature providers. HS512 is left out:
 * Keycloak signs its own internal tokens with it and needs a key it can use locally.
 */
public class KKAppstoredHmacKeyProviderFactory extends KKAppstoredKeyProviderFactory {
    public static final String ID = "kki-appstored-hmac";
    /**
     * Both algorithms use the same length. getKeyParameter passes it as the string "256", and
     * generateKey parses it back to an integer.
     */
    private static final Integer KEY_LENGTH = 256; /* in bits */

    /**
     * The default is HS256, and HS384 is the only other option.
     */
    private static final List<ProviderConfigProperty> CONFIG_PROPERTIES = configurationBuilder()
            .property(new ProviderConfigProperty(Attributes.ALGORITHM_KEY, "Algorithm", "Intended algorithm for the key", ProviderConfigProperty.LIST_TYPE,
                    Algorithm.HS256, Algorithm.HS256, Algorithm.HS384))
            .build();

    public KKAppstoredHmacKeyProviderFactory() {
        super(ID, "HMAC keys generated and held by KKCS", KeyType.OCT, CONFIG_PROPERTIES);
    }

    @Override
    protected String getAlgorithm(ComponentModel model) {
        return model.get(Attributes.ALGORITHM_KEY, Algorithm.HS256);
    }

    @Override
    protected String getKeyParameter(ComponentModel model) {
        return KEY_LENGTH.toString();
    }

    @Override
    protected void generateKey(ComponentModel model, String keyParameter) throws KKGeneralException {
        model.put(WRAPPED_KEY, KKCSConnection.getInstance().appstoredKeyGenerate(Integer.parseInt(keyParameter)));
        // The kid is random, since a secret key has no public half to derive one from.
        // KKAppstoredKeyProvider reads it back for OCT keys.
        model.put(Attributes.KID_KEY, KeycloakModelUtils.generateId());
    }
}
