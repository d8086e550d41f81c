/*
 * Registers a realm resource under the id kki-well-known and builds a new WellKnownEndpoint for
 * each session that asks; it keeps no state, so init, postInit and close do nothing.
 */
package org.prirovel.kriptakey.keycloak.provider;

import org.keycloak.Config;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;
import org.keycloak.services.resource.RealmResourceProviderFactory;

/**
 * Serves WellKnownEndpoint under /realms/{realm}/kki-well-known/.
 */
public class WellKnownEndpointFactory implements RealmResourceProviderFactory {
    /**
     * The id Keycloak uses as the path segment under the realm.
     */
    private static final String PROVIDER_ID = "kki-well-known";

    @Override
    public WellKnownEndpoint create(KeycloakSession session) {
        return new WellKnownEndpoint();
    }

    @Override
    public void init(Config.Scope config) {
    }

    @Override
    public void postInit(KeycloakSessionFactory factory) {
    }

    @Override
    public void close() {
    }

    @Override
    public String getId() {
        return PROVIDER_ID;
    }
}
