/*
 * Registers the factory for a one-time required action whose provider, UpdateE2EEPasswordProvider,
 * is created fresh for each Keycloak session. It declares one admin setting, max_auth_age, and
 * validateConfig checks that setting with the provider's own parseMaxAuthAge.
 */
package org.prirovel.kriptakey.keycloak.requiredactions;

import java.util.List;

import org.keycloak.Config;
import org.keycloak.authentication.RequiredActionFactory;
import org.keycloak.models.Constants;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;
import org.keycloak.models.RealmModel;
import org.keycloak.models.RequiredActionConfigModel;
import org.keycloak.provider.ProviderConfigProperty;
import org.keycloak.provider.ProviderConfigurationBuilder;
import org.keycloak.userprofile.ValidationException;
import org.keycloak.validate.ValidationError;

public class UpdateE2EEPasswordFactory implements RequiredActionFactory {
    public static final String PROVIDER_ID = "kki-up-e2ee-pwd";

    /**
     * The setting is typed as a String with Constants.KC_ACTION_MAX_AGE as its default; its
     * numeric range is enforced only in validateConfig.
     */
    private static final List<ProviderConfigProperty> CONFIG_PROPERTIES = ProviderConfigurationBuilder.create()
            .property().name("max_auth_age")
            .label("Maximum Age of Authentication")
            .helpText("Configures the duration in seconds this action can be used after the last authentication before the user is required to re-authenticate. This parameter is used just in the context of AIA when the kc_action parameter is available in the request, which is for instance when user himself updates his password in the account console. When the 'Maximum Authentication Age' password policy is used in the realm, it's value has precedence over the value configured here.").type("String").defaultValue(Constants.KC_ACTION_MAX_AGE).add()
            .build();

    @Override
    public UpdateE2EEPasswordProvider create(KeycloakSession session) {
        return new UpdateE2EEPasswordProvider(session);
    }

    @Override
    public void init(Config.Scope config) {

    }

    @Override
    public void postInit(KeycloakSessionFactory factory) {

    }

    @Override
    public String getDisplayText() {
        return "Update E2EE Password";
    }

    @Override
    public String getId() {
        return PROVIDER_ID;
    }

    @Override
    public boolean isOneTimeAction() {
        return true;
    }

    @Override
    public List<ProviderConfigProperty> getConfigMetadata() {
        // An unmodifiable copy is handed out so callers cannot alter the shared static list.
        return List.copyOf(CONFIG_PROPERTIES);
    }

    @Override
    public void validateConfig(KeycloakSession session, RealmModel realm, RequiredActionConfigModel model) {
        int parsedMaxAuthAge;
        try {
            // Any exception from parsing is reported as error-invalid-value, and the cause is not
            // kept.
            parsedMaxAuthAge = UpdateE2EEPasswordProvider.parseMaxAuthAge(model);
        } catch (Exception ex){
            throw new ValidationException(new ValidationError(getId(), "max_auth_age", "error-invalid-value"));
        }

        // Zero passes, while a parsed value such as -5 is rejected as too small, with 0 given as
        // the bound in the message.
        if (parsedMaxAuthAge < 0) {
            throw new ValidationException(new ValidationError(getId(), "max_auth_age", "error-number-out-of-range-too-small", 0));
        }
    }

    @Override
    public void close() {

    }
}
