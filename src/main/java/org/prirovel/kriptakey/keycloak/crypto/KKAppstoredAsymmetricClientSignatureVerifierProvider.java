/*
 * Client verifier provider for asymmetric signatures: verifier builds a
 * ClientKKAppstoredAsymmetricSignatureVerifierContext from the session, the client and the
 * incoming JWS. getAlgorithm reports the configured algorithm by its Keycloak name, e.g. RS256
 * gives "RS256".
 */
package org.prirovel.kriptakey.keycloak.crypto;

import org.keycloak.crypto.ClientSignatureVerifierProvider;
import org.keycloak.jose.jws.JWSInput;
import org.keycloak.models.ClientModel;
import org.keycloak.models.KeycloakSession;

/***
 * Provider of verifier contexts of asymmetric signatures for clients.
 */
public class KKAppstoredAsymmetricClientSignatureVerifierProvider implements ClientSignatureVerifierProvider {

    private final KeycloakSession session;

    /**
     * Read only by getAlgorithm; the verifier context does not receive it.
     */
    private final KKAlgorithm.Algorithm algorithm;

    public KKAppstoredAsymmetricClientSignatureVerifierProvider(KeycloakSession session, KKAlgorithm.Algorithm algorithm) { this.session = session; this.algorithm = algorithm; }

    @Override
    public ClientKKAppstoredAsymmetricSignatureVerifierContext verifier(ClientModel client, JWSInput input) throws org.keycloak.common.VerificationException {
        return new ClientKKAppstoredAsymmetricSignatureVerifierContext(session, client, input);
    }

    @Override
    public String getAlgorithm() {
        return KKAlgorithm.mapKKAlgoToKCAlgo(algorithm);
    }

    @Override
    public boolean isAsymmetricAlgorithm() { return true; }
}
