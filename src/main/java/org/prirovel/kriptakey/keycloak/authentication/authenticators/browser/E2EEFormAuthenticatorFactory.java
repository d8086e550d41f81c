/*
 * Base class for the login-form authenticator factories. A subclass adds only its id, display
 * strings and the authenticator it creates. It inherits the requirement choices, the empty
 * configuration and the lifecycle hooks from here.
 */
package org.prirovel.kriptakey.keycloak.authentication.authenticators.browser;

import java.util.List;

import org.keycloak.Config;
import org.keycloak.authentication.AuthenticatorFactory;
import org.keycloak.models.AuthenticationExecutionModel;
import org.keycloak.models.KeycloakSessionFactory;
import org.keycloak.provider.ProviderConfigProperty;

/**
 * What the factories of this extension's login forms share: no config, and REQUIRED, ALTERNATIVE
 * or DISABLED.
 */
public abstract class E2EEFormAuthenticatorFactory implements AuthenticatorFactory {

    /**
     * One shared array that getRequirementChoices returns as is. CONDITIONAL is not among the
     * choices, so these forms can't be marked conditional in a flow.
     */
    private static final AuthenticationExecutionModel.Requirement[] REQUIREMENT_CHOICES = {
            AuthenticationExecutionModel.Requirement.REQUIRED,
            AuthenticationExecutionModel.Requirement.ALTERNATIVE,
            AuthenticationExecutionModel.Requirement.DISABLED
    };

    @Override
    public String getReferenceCategory() {
        return null;
    }

    @Override
    public boolean isConfigurable() {
        return false;
    }

    @Override
    public AuthenticationExecutionModel.Requirement[] getRequirementChoices() {
        return REQUIREMENT_CHOICES;
    }

    @Override
    public boolean isUserSetupAllowed() {
        // Defaults to false. E2EEPasswordFormFactory overrides this to true so that its
        // authenticator's setRequiredActions can be used.
        return false;
    }

    @Override
    public List<ProviderConfigProperty> getConfigProperties() {
        return List.of();
    }

    /**
     * The lifecycle hooks are empty because the factories read no configuration and hold no
     * resources.
     */
    @Override
    public void init(Config.Scope config) {
    }

    @Override
    public void postInit(KeycloakSessionFactory factory) {
    }

    @Override
    public void close() {
    }
}
