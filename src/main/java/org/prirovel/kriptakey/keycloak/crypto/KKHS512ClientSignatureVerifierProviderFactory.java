/*
 * Registers client verification of HS512 MACs, creating an HMAC client verifier provider for each
 * session.
 */
package org.prirovel.kriptakey.keycloak.crypto;

import org.keycloak.crypto.ClientSignatureVerifierProviderFactory;
import org.keycloak.models.KeycloakSession;

public class KKHS512ClientSignatureVerifierProviderFactory implements ClientSignatureVerifierProviderFactory {

    /**
     * The factory is keyed by the HS512 label.
     */
    public static final String ID = KKAlgorithm.Algorithm.HS512.getLabel();

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public KKAppstoredMacSecretClientSignatureVerifierProvider create(KeycloakSession session) {
        return new KKAppstoredMacSecretClientSignatureVerifierProvider(session, KKAlgorithm.Algorithm.HS512);
    }
}
