/*
 * Creates, per session, the appstored ECDSA signature provider fixed to ES256.
 */
package org.prirovel.kriptakey.keycloak.crypto;

import org.keycloak.crypto.SignatureProviderFactory;
import org.keycloak.models.KeycloakSession;

public class KKES256SignatureProviderFactory implements SignatureProviderFactory {

    /**
     * The id is taken from the ES256 label so it matches the algorithm name.
     */
    public static final String ID = KKAlgorithm.Algorithm.ES256.getLabel();

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public KKAppstoredECDSASignatureProvider create(KeycloakSession session) {
        return new KKAppstoredECDSASignatureProvider(session, KKAlgorithm.Algorithm.ES256);
    }
}
