/*
 * Creates, per session, the appstored asymmetric signature provider fixed to RS256.
 */
package org.prirovel.kriptakey.keycloak.crypto;

import org.keycloak.crypto.SignatureProviderFactory;
import org.keycloak.models.KeycloakSession;

public class KKRS256SignatureProviderFactory implements SignatureProviderFactory {

    public static final String ID = KKAlgorithm.Algorithm.RS256.getLabel();

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public KKAppstoredAsymmetricSignatureProvider create(KeycloakSession session) {
        // Each call returns a new provider bound to the given session.
        return new KKAppstoredAsymmetricSignatureProvider(session, KKAlgorithm.Algorithm.RS256);
    }
}
