/*
 * Creates a CertificateCredentialProvider for each Keycloak session, registered under
 * kki-e2ee-cert-cred.
 */
package org.prirovel.kriptakey.keycloak.credential;

import org.keycloak.credential.CredentialProviderFactory;
import org.keycloak.models.KeycloakSession;

public class CertificateCredentialProviderFactory implements CredentialProviderFactory<CertificateCredentialProvider> {

    public static final String PROVIDER_ID = "kki-e2ee-cert-cred";

    @Override
    public CertificateCredentialProvider create(KeycloakSession session) {
        // Each call builds a new provider bound to the given session, which it later uses to build
        // credential metadata.
        return new CertificateCredentialProvider(session);
    }

    @Override
    public String getId() {
        return PROVIDER_ID;
    }
}
