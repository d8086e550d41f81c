/*
 * Hands out server-side HMAC signer and verifier contexts for one fixed algorithm. Each comes in
 * two forms: one built from the session (plus a key id for verifying), and one bound to a key
 * wrapper the caller already holds, which is first checked against this provider's algorithm.
 */
package org.prirovel.kriptakey.keycloak.crypto;

import org.keycloak.common.VerificationException;
import org.keycloak.crypto.KeyWrapper;
import org.keycloak.crypto.SignatureException;
import org.keycloak.crypto.SignatureProvider;
import org.keycloak.models.KeycloakSession;

public class KKAppstoredMacSecretSignatureProvider implements SignatureProvider {

    private final KeycloakSession session;
    private final KKAlgorithm.Algorithm algorithm;

    public KKAppstoredMacSecretSignatureProvider(KeycloakSession session, KKAlgorithm.Algorithm algorithm) {
        this.session = session;
        this.algorithm = algorithm;
    }

    @Override
    public ServerKKAppstoredMacSignatureSignerContext signer() throws SignatureException {
        return new ServerKKAppstoredMacSignatureSignerContext(session, algorithm);
    }

    @Override
    public ServerKKAppstoredMacSignatureSignerContext signer(KeyWrapper key) throws SignatureException {
        // The Keycloak check rejects a key whose algorithm differs from this provider's JWS name,
        // or whose type is not OCT, the symmetric key type.
        SignatureProvider.checkKeyForSignature(key, KKAlgorithm.mapKKAlgoToKCAlgo(algorithm), "OCT");
        return new ServerKKAppstoredMacSignatureSignerContext(key);
    }

    @Override
    public ServerKKAppstoredMacSignatureVerifierContext verifier(String kid) throws VerificationException {
        return new ServerKKAppstoredMacSignatureVerifierContext(session, kid, algorithm);
    }

    @Override
    public ServerKKAppstoredMacSignatureVerifierContext verifier(KeyWrapper key) throws VerificationException {
        SignatureProvider.checkKeyForVerification(key, KKAlgorithm.mapKKAlgoToKCAlgo(algorithm), "OCT");
        // The same guard as for signing, so a verifier never wraps a mismatched key.
        return new ServerKKAppstoredMacSignatureVerifierContext(key);
    }

    @Override
    public boolean isAsymmetricAlgorithm() {
        return false;
    }
}
