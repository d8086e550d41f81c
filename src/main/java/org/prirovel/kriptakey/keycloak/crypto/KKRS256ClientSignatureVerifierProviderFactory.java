/*
 * Registers client verification of RS256 signatures, creating an appstored asymmetric client
 * verifier provider for each session.
 */
package org.prirovel.kriptakey.keycloak.crypto;

import org.keycloak.crypto.ClientSignatureVerifierProviderFactory;
import org.keycloak.models.KeycloakSession;

public class KKRS256ClientSignatureVerifierProviderFactory implements ClientSignatureVerifierProviderFactory {

    /**
     * The RS256 label is used as the factory id.
     */
    public static final String ID = KKAlgorithm.Algorithm.RS256.getLabel();

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public KKAppstoredAsymmetricClientSignatureVerifierProvider create(KeycloakSession session) {
        return new KKAppstoredAsymmetricClientSignatureVerifierProvider(session, KKAlgorithm.Algorithm.RS256);
    }
}
