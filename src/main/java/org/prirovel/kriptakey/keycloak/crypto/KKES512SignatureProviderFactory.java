/*
 * Creates, per session, the appstored ECDSA signature provider fixed to ES512.
 */
package org.prirovel.kriptakey.keycloak.crypto;

import org.keycloak.crypto.SignatureProviderFactory;
import org.keycloak.models.KeycloakSession;

public class KKES512SignatureProviderFactory implements SignatureProviderFactory {

    public static final String ID = KKAlgorithm.Algorithm.ES512.getLabel();

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public KKAppstoredECDSASignatureProvider create(KeycloakSession session) {
        // Each call yields a fresh provider tied to the given session.
        return new KKAppstoredECDSASignatureProvider(session, KKAlgorithm.Algorithm.ES512);
    }
}
