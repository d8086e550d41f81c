/*
 * Registers the E2EE certificate update required action and builds a new UpdateCertificateProvider
 * for each request, without passing it the session. It keeps no state, so init, postInit and close
 * are empty.
 */
package org.prirovel.kriptakey.keycloak.requiredactions;

import org.keycloak.Config;
import org.keycloak.authentication.RequiredActionFactory;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;

/**
 * Factory for the E2EE certificate update required action.
 */
public class UpdateCertificateFactory implements RequiredActionFactory {

    @Override
    public UpdateCertificateProvider create(KeycloakSession session) {
        return new UpdateCertificateProvider();
    }

    @Override
    public void init(Config.Scope config) {

    }

    @Override
    public void postInit(KeycloakSessionFactory factory) {

    }

    @Override
    public String getDisplayText() {
        return "Update E2EE Certificate";
    }

    @Override
    public String getId() {
        // Reusing the provider's constant keeps the registered id equal to the action name the
        // provider uses.
        return UpdateCertificateProvider.REQUIRED_ACTION_NAME;
    }

    @Override
    public boolean isOneTimeAction() {
        return true;
    }

    @Override
    public void close() {

    }
}
