/*
 * RSA variant of the KKCS-held key factory: the admin picks RS256, RS384 or RS512 and a 2048, 3072
 * or 4096 bit key size, and the key size is the parameter whose change makes KKCS generate a new
 * key pair.
 */
package org.prirovel.kriptakey.keycloak.keys;

import java.util.List;

import org.keycloak.component.ComponentModel;
import org.keycloak.crypto.Algorithm;
import org.keycloak.crypto.KeyType;
import org.keycloak.provider.ProviderConfigProperty;
import org.prirovel.kriptakey.keycloak.connection.KKCSConnection;
import org.prirovel.kriptakey.keycloak.exception.KKGeneralException;

/**
 * RSA signing keys generated and held by KKCS, for the KK-RS* signature providers.
 */
public class KKAppstoredRSAKeyProviderFactory extends KKAppstoredKeyProviderFactory {
    public static final String ID = "kki-appstored-rsa";
    public static final String KEY_SIZE_KEY = "keySize";

    /**
     * Both lists default to their first option, RS256 and 2048, which are also the fallbacks
     * getAlgorithm and getKeyParameter use when the model has no value.
     */
    private static final List<ProviderConfigProperty> CONFIG_PROPERTIES = configurationBuilder()
            .property(new ProviderConfigProperty("algorithm", "Algorithm", "Intended algorithm for the key", ProviderConfigProperty.LIST_TYPE,
                    Algorithm.RS256, Algorithm.RS256, Algorithm.RS384, Algorithm.RS512))
            .property(new ProviderConfigProperty(KEY_SIZE_KEY, "Key size", "Size for the generated keys", ProviderConfigProperty.LIST_TYPE,
                    "2048", "2048", "3072", "4096"))
            .build();

    public KKAppstoredRSAKeyProviderFactory() {
        super(ID, "RSA signing keys generated and held by KKCS", KeyType.RSA, CONFIG_PROPERTIES);
    }

    @Override
    protected String getAlgorithm(ComponentModel model) {
        return model.get("algorithm", Algorithm.RS256);
    }

    @Override
    protected String getKeyParameter(ComponentModel model) {
        return model.get(KEY_SIZE_KEY, "2048");
    }

    @Override
    protected void generateKey(ComponentModel model, String keyParameter) throws KKGeneralException {
        // The size string is parsed as an int; validateConfiguration has already run checkList on
        // it.
        KKCSConnection.AppstoredKeypair keypair = KKCSConnection.getInstance().appstoredRSAKeypairGenerate(Integer.parseInt(keyParameter));
        // Both halves of the generated pair go into the component config and replace any earlier
        // key.
        model.put(WRAPPED_KEY, keypair.wrappedPrivateKey);
        model.put(PUBLIC_KEY, keypair.publicKey);
    }
}
