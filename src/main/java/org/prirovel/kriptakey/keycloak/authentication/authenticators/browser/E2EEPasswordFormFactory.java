/*
 * Registers E2EEPasswordForm under the id kki-e2ee-password-form, using the shared settings of
 * E2EEFormAuthenticatorFactory.
 */
package org.prirovel.kriptakey.keycloak.authentication.authenticators.browser;

import org.keycloak.authentication.Authenticator;
import org.keycloak.models.KeycloakSession;

public class E2EEPasswordFormFactory extends E2EEFormAuthenticatorFactory {

    public static final String PROVIDER_ID = "kki-e2ee-password-form";

    @Override
    public Authenticator create(KeycloakSession session) {
        return new E2EEPasswordForm();
    }

    @Override
    public String getId() {
        return PROVIDER_ID;
    }

    @Override
    public String getDisplayType() {
        return "E2EE Password Form";
    }

    @Override
    public String getHelpText() {
        return "Checks the E2EE password, sent end-to-end encrypted";
    }

    /**
     * Overrides the base's false. A flow can then send users who have no E2EE password to set one,
     * through E2EEPasswordForm.setRequiredActions.
     */
    @Override
    public boolean isUserSetupAllowed() {
        return true;
    }
}
