/*
 * Creates, per session, the HMAC signature provider fixed to HS512.
 */
package org.prirovel.kriptakey.keycloak.crypto;

import org.keycloak.crypto.SignatureProviderFactory;
import org.keycloak.models.KeycloakSession;

public class KKHS512SignatureProviderFactory implements SignatureProviderFactory {

    public static final String ID = KKAlgorithm.Algorithm.HS512.getLabel();

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public KKAppstoredMacSecretSignatureProvider create(KeycloakSession session) {
        // Each call builds a fresh provider for the given session.
        return new KKAppstoredMacSecretSignatureProvider(session, KKAlgorithm.Algorithm.HS512);
    }
}
