/*
 * Registers client verification of ES512 signatures, creating an appstored ECDSA client verifier
 * provider for each session.
 */
package org.prirovel.kriptakey.keycloak.crypto;

import org.keycloak.crypto.ClientSignatureVerifierProviderFactory;
import org.keycloak.models.KeycloakSession;

public class KKES512ClientSignatureVerifierProviderFactory implements ClientSignatureVerifierProviderFactory {

    /**
     * The factory id is the ES512 label.
     */
    public static final String ID = KKAlgorithm.Algorithm.ES512.getLabel();

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public KKAppstoredECDSAClientSignatureVerifierProvider create(KeycloakSession session) {
        return new KKAppstoredECDSAClientSignatureVerifierProvider(session, KKAlgorithm.Algorithm.ES512);
    }
}
