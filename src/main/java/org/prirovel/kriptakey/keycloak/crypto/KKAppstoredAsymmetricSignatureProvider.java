/*
 * Server-side RSA signature provider that creates signer and verifier contexts, either bound to a
 * given key or resolved from the session. Key-based variants first have Keycloak check the key
 * against this algorithm's Keycloak name and the type "RSA", so a key made for another algorithm
 * is rejected before any context is built.
 */
package org.prirovel.kriptakey.keycloak.crypto;

import org.keycloak.crypto.KeyWrapper;
import org.keycloak.crypto.SignatureProvider;
import org.keycloak.models.KeycloakSession;

/***
 * Provider of asymmetric (RSA) signatures.
 */
public class KKAppstoredAsymmetricSignatureProvider implements SignatureProvider {

    private final KeycloakSession session;

    private final KKAlgorithm.Algorithm algorithm;

    public KKAppstoredAsymmetricSignatureProvider(KeycloakSession session, KKAlgorithm.Algorithm algorithm) { this.session = session; this.algorithm = algorithm; }

    /**
     * Without a key, the context receives the session and the algorithm so it can find a key
     * itself.
     */
    @Override
    public ServerKKAppstoredAsymmetricSignatureSignerContext signer() throws org.keycloak.crypto.SignatureException {
        return new ServerKKAppstoredAsymmetricSignatureSignerContext(session, algorithm);
    }

    @Override
    public ServerKKAppstoredAsymmetricSignatureSignerContext signer(KeyWrapper key) throws org.keycloak.crypto.SignatureException {
        SignatureProvider.checkKeyForSignature(key, KKAlgorithm.mapKKAlgoToKCAlgo(algorithm), "RSA");
        return new ServerKKAppstoredAsymmetricSignatureSignerContext(key);
    }

    /**
     * Takes a key id instead of a key; the context resolves it through the session for this
     * algorithm.
     */
    @Override
    public ServerKKAppstoredAsymmetricSignatureVerifierContext verifier(String kid) throws org.keycloak.common.VerificationException {
        return new ServerKKAppstoredAsymmetricSignatureVerifierContext(session, kid, algorithm);
    }

    @Override
    public ServerKKAppstoredAsymmetricSignatureVerifierContext verifier(KeyWrapper key) throws org.keycloak.common.VerificationException {
        SignatureProvider.checkKeyForVerification(key, KKAlgorithm.mapKKAlgoToKCAlgo(algorithm), "RSA");
        return new ServerKKAppstoredAsymmetricSignatureVerifierContext(key);
    }

    @Override
    public boolean isAsymmetricAlgorithm() { return true; }
}
