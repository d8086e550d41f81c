/*
 * Supplies client-side HMAC verifiers for one fixed algorithm. Each verifier call builds a fresh
 * context from the stored session, the client and that algorithm; the JWS input is not consulted.
 */
package org.prirovel.kriptakey.keycloak.crypto;

import org.keycloak.common.VerificationException;
import org.keycloak.crypto.ClientSignatureVerifierProvider;
import org.keycloak.jose.jws.JWSInput;
import org.keycloak.models.ClientModel;
import org.keycloak.models.KeycloakSession;

public class KKAppstoredMacSecretClientSignatureVerifierProvider implements ClientSignatureVerifierProvider {

    private final KeycloakSession session;
    private final KKAlgorithm.Algorithm algorithm;

    public KKAppstoredMacSecretClientSignatureVerifierProvider(KeycloakSession session, KKAlgorithm.Algorithm algorithm) {
        this.session = session;
        this.algorithm = algorithm;
    }

    @Override
    public ClientKKAppstoredMacSignatureVerifierContext verifier(ClientModel client, JWSInput input) throws VerificationException {
        return new ClientKKAppstoredMacSignatureVerifierContext(session, client, algorithm);
    }

    @Override
    public String getAlgorithm() {
        // Reports the JWS name, e.g. HS256, by mapping the internal enum value.
        return KKAlgorithm.mapKKAlgoToKCAlgo(algorithm);
    }

    @Override
    public boolean isAsymmetricAlgorithm() {
        // HMAC relies on a shared secret, hence symmetric.
        return false;
    }
}
