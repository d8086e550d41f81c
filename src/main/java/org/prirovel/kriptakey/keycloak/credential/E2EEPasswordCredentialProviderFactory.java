/*
 * Keycloak factory that registers the e2ee password credential provider under PROVIDER_ID and
 * builds a new provider bound to each session passed to create.
 */
package org.prirovel.kriptakey.keycloak.credential;

import org.keycloak.credential.CredentialProviderFactory;
import org.keycloak.models.KeycloakSession;

public class E2EEPasswordCredentialProviderFactory implements CredentialProviderFactory<E2EEPasswordCredentialProvider> {

    public static final String PROVIDER_ID = "kki-e2ee-pw-cred";

    @Override
    public E2EEPasswordCredentialProvider create(KeycloakSession session) {
        return new E2EEPasswordCredentialProvider(session);
    }

    @Override
    public String getId() {
        return PROVIDER_ID;
    }
}
