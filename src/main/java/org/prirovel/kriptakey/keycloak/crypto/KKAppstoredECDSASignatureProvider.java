/*
 * Server-side ECDSA signature provider that creates signer and verifier contexts, either bound to
 * a given key or resolved from the session. Key-based variants first have Keycloak check the key
 * against this algorithm's Keycloak name and the type "EC", so an RSA key or one made for another
 * curve size is rejected before any context is built.
 */
package org.prirovel.kriptakey.keycloak.crypto;

import org.keycloak.crypto.KeyWrapper;
import org.keycloak.crypto.SignatureProvider;
import org.keycloak.models.KeycloakSession;

/***
 * Provider of ECDSA signatures.
 */
public class KKAppstoredECDSASignatureProvider implements SignatureProvider {

    private final KeycloakSession session;

    private final KKAlgorithm.Algorithm algorithm;

    public KKAppstoredECDSASignatureProvider(KeycloakSession session, KKAlgorithm.Algorithm algorithm) { this.session = session; this.algorithm = algorithm; }

    /**
     * Without a key, the context receives the session and the algorithm so it can find a key
     * itself.
     */
    @Override
    public ServerKKAppstoredECDSASignatureSignerContext signer() throws org.keycloak.crypto.SignatureException {
        return new ServerKKAppstoredECDSASignatureSignerContext(session, algorithm);
    }

    @Override
    public ServerKKAppstoredECDSASignatureSignerContext signer(KeyWrapper key) throws org.keycloak.crypto.SignatureException {
        SignatureProvider.checkKeyForSignature(key, KKAlgorithm.mapKKAlgoToKCAlgo(algorithm), "EC");
        return new ServerKKAppstoredECDSASignatureSignerContext(key);
    }

    /**
     * Takes a key id instead of a key; the context resolves it through the session for this
     * algorithm.
     */
    @Override
    public ServerKKAppstoredECDSASignatureVerifierContext verifier(String kid) throws org.keycloak.common.VerificationException {
        return new ServerKKAppstoredECDSASignatureVerifierContext(session, kid, algorithm);
    }

    @Override
    public ServerKKAppstoredECDSASignatureVerifierContext verifier(KeyWrapper key) throws org.keycloak.common.VerificationException {
        SignatureProvider.checkKeyForVerification(key, KKAlgorithm.mapKKAlgoToKCAlgo(algorithm), "EC");
        return new ServerKKAppstoredECDSASignatureVerifierContext(key);
    }

    @Override
    public boolean isAsymmetricAlgorithm() { return true; }

}
