package org.prirovel.kriptakey.keycloak.crypto;

import org.keycloak.common.VerificationException;
import org.keycloak.jose.jws.JWSInput;
import org.keycloak.models.ClientModel;
import org.keycloak.models.KeycloakSession;

/***
 * Verifier context of ECDSA signatures of a client, with the client's public key.
 */
public class ClientKKAppstoredECDSASignatureVerifierContext extends KKAppstoredECDSASignatureVerifierContext {

    public ClientKKAppstoredECDSASignatureVerifierContext(KeycloakSession session, ClientModel client, JWSInput input) throws VerificationException {
        super(ClientKKAppstoredAsymmetricSignatureVerifierContext.getKey(session, client, input));
    }
}
