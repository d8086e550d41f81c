/*
 * Base factory for key providers whose key material KKCS generates and this component keeps in its
 * config. Subclasses supply the algorithm, the key parameter and the generation call.
 * validateConfiguration checks the shared and list properties. It then calls generateKey only when
 * no wrapped key is stored or the parameter differs from the one recorded under
 * GENERATED_WITH_KEY, and records the parameter afterwards. create reads the same model with this
 * factory's key type.
 */
package org.prirovel.kriptakey.keycloak.keys;

import java.util.List;

import org.keycloak.component.ComponentModel;
import org.keycloak.component.ComponentValidationException;
import org.keycloak.keys.Attributes;
import org.keycloak.keys.KeyProviderFactory;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.provider.ConfigurationValidationHelper;
import org.keycloak.provider.ProviderConfigProperty;
import org.keycloak.provider.ProviderConfigurationBuilder;
import org.prirovel.kriptakey.keycloak.exception.KKGeneralException;

/**
 * Key providers whose keys KKCS generates and holds. The component's config keeps the wrapped key
 * (and the public key), made again when the key parameter (size, curve or algorithm) changes.
 */
public abstract class KKAppstoredKeyProviderFactory implements KeyProviderFactory<KKAppstoredKeyProvider> {
    public static final String WRAPPED_KEY = "wrappedKey";
    public static final String PUBLIC_KEY = "publicKey";
    /**
     * Holds the key parameter the stored key was made with; validateConfiguration compares it with
     * getKeyParameter on every save.
     */
    public static final String GENERATED_WITH_KEY = "generatedWith";

    private final String id;
    private final String helpText;
    private final String keyType;
    private final List<ProviderConfigProperty> configProperties;

    /**
     * @param keyType key type of the KeyWrapper: RSA, EC or OCT
     */
    protected KKAppstoredKeyProviderFactory(String id, String helpText, String keyType, List<ProviderConfigProperty> configProperties) {
        this.id = id;
        this.helpText = helpText;
        this.keyType = keyType;
        this.configProperties = configProperties;
    }

    /**
     * Common start of each subclass's property list; these three are the properties
     * validateConfiguration checks for every factory.
     */
    protected static ProviderConfigurationBuilder configurationBuilder() {
        return ProviderConfigurationBuilder.create()
                .property(Attributes.PRIORITY_PROPERTY)
                .property(Attributes.ENABLED_PROPERTY)
                .property(Attributes.ACTIVE_PROPERTY);
    }

    protected abstract String getAlgorithm(ComponentModel model);

    /** What the key is generated with; a change makes a new key */
    protected abstract String getKeyParameter(ComponentModel model);

    /**
     * Must put WRAPPED_KEY (and PUBLIC_KEY where there is one) into the model; GENERATED_WITH_KEY
     * is recorded only after this returns without throwing.
     */
    protected abstract void generateKey(ComponentModel model, String keyParameter) throws KKGeneralException;

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getHelpText() {
        return helpText;
    }

    @Override
    public List<ProviderConfigProperty> getConfigProperties() {
        return configProperties;
    }

    @Override
    public KKAppstoredKeyProvider create(KeycloakSession session, ComponentModel model) {
        return new KKAppstoredKeyProvider(model, keyType, getAlgorithm(model));
    }

    @Override
    public void validateConfiguration(KeycloakSession session, RealmModel realm, ComponentModel model) throws ComponentValidationException {
        ConfigurationValidationHelper helper = ConfigurationValidationHelper.check(model)
                .checkLong(Attributes.PRIORITY_PROPERTY, false)
                .checkBoolean(Attributes.ENABLED_PROPERTY, false)
                .checkBoolean(Attributes.ACTIVE_PROPERTY, false);
        // Each LIST_TYPE property the subclass declares goes through checkList, so an unlisted
        // size or algorithm is refused before any key is generated.
        getConfigProperties().stream()
                .filter(property -> ProviderConfigProperty.LIST_TYPE.equals(property.getType()))
                .forEach(property -> helper.checkList(property, false));

        String keyParameter = getKeyParameter(model);
        // For example, a model holding a key generated with "2048" keeps it when saved again at
        // "2048", while switching to "4096" fails this test and generates a new key;
        // getKeyParameter must not return null here.
        if (model.contains(WRAPPED_KEY) && keyParameter.equals(model.get(GENERATED_WITH_KEY))) {
            return;
        }
        try {
            generateKey(model, keyParameter);
        } catch (KKGeneralException e) {
            throw new ComponentValidationException("Failed to generate the key through KKCS", e);
        }
        // A failed generation throws before this line, so the old parameter stays recorded, still
        // differs, and the next save tries again.
        model.put(GENERATED_WITH_KEY, keyParameter);
    }
}
