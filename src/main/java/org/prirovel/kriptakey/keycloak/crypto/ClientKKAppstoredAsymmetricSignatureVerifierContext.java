package org.prirovel.kriptakey.keycloak.crypto;

import org.keycloak.common.VerificationException;
import org.keycloak.crypto.KeyWrapper;
import org.keycloak.jose.jws.JWSInput;
import org.keycloak.keys.loader.PublicKeyStorageManager;
import org.keycloak.models.ClientModel;
import org.keycloak.models.KeycloakSession;

/***
 * Verifier context of asymmetric signatures of a client.
 * The key is the client's public key as Keycloak's client key loader gives it.
 */
public class ClientKKAppstoredAsymmetricSignatureVerifierContext extends KKAppstoredAsymmetricSignatureVerifierContext {

    public ClientKKAppstoredAsymmetricSignatureVerifierContext(KeycloakSession session, ClientModel client, JWSInput input) throws VerificationException {
        super(getKey(session, client, input));
    }

    /**
     * Package-private so the ECDSA verifier reuses it. A client without a usable key gives
     * VerificationException.
     */
    static KeyWrapper getKey(KeycloakSession session, ClientModel client, JWSInput input) throws VerificationException {
        KeyWrapper key = PublicKeyStorageManager.getClientPublicKeyWrapper(session, client, input);
        if (key == null) {
            throw new VerificationException("Key not found");
        }
        if (key.getAlgorithm() == null) {
            // A key from the client's certificate names no algorithm: the JWS header's is taken
            key.setAlgorithm(input.getHeader().getRawAlgorithm());
        }
        return key;
    }
}
