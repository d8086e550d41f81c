/*
 * Client verifier provider for ECDSA signatures: verifier builds a
 * ClientKKAppstoredECDSASignatureVerifierContext from the session, the client and the incoming
 * JWS. getAlgorithm reports the configured algorithm by its Keycloak name, e.g. ES384 gives
 * "ES384".
 */
package org.prirovel.kriptakey.keycloak.crypto;

import org.keycloak.crypto.ClientSignatureVerifierProvider;
import org.keycloak.jose.jws.JWSInput;
import org.keycloak.models.ClientModel;
import org.keycloak.models.KeycloakSession;

/***
 * Provider of verifier contexts of ECDSA signatures for clients.
 */
public class KKAppstoredECDSAClientSignatureVerifierProvider implements ClientSignatureVerifierProvider {

    private final KeycloakSession session;

    /**
     * Read only by getAlgorithm; the verifier context does not receive it.
     */
    private final KKAlgorithm.Algorithm algorithm;

    public KKAppstoredECDSAClientSignatureVerifierProvider(KeycloakSession session, KKAlgorithm.Algorithm algorithm) { this.session = session; this.algorithm = algorithm; }

    @Override
    public ClientKKAppstoredECDSASignatureVerifierContext verifier(ClientModel client, JWSInput input) throws org.keycloak.common.VerificationException {
        return new ClientKKAppstoredECDSASignatureVerifierContext(session, client, input);
    }

    @Override
    public String getAlgorithm() {
        return KKAlgorithm.mapKKAlgoToKCAlgo(algorithm);
    }

    @Override
    public boolean isAsymmetricAlgorithm() { return true; }

}
