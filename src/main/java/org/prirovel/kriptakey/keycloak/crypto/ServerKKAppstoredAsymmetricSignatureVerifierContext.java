/*
 * Builds an asymmetric verifier context from a key picked by key ID. The session constructor
 * resolves the key through getKey, and the other constructor takes a KeyWrapper directly. The
 * parent class works with whichever key is given.
 */
package org.prirovel.kriptakey.keycloak.crypto;

import org.keycloak.common.VerificationException;
import org.keycloak.crypto.KeyUse;
import org.keycloak.crypto.KeyWrapper;
import org.keycloak.models.KeycloakSession;

public class ServerKKAppstoredAsymmetricSignatureVerifierContext extends KKAppstoredAsymmetricSignatureVerifierContext {

	public ServerKKAppstoredAsymmetricSignatureVerifierContext(KeycloakSession session, String kid, KKAlgorithm.Algorithm algorithm) throws VerificationException {
		super(getKey(session, kid, algorithm));
	}
	
	public ServerKKAppstoredAsymmetricSignatureVerifierContext(KeyWrapper key) throws VerificationException {
		super(key);
	}

	/**
	 * Looks the key up by kid within the current realm, matching SIG use and the mapped algorithm,
	 * rather than taking the active key. The ECDSA verifier context reuses it.
	 */
	static KeyWrapper getKey(KeycloakSession session, String kid, KKAlgorithm.Algorithm algorithm) throws VerificationException {
		KeyWrapper key = session.keys().getKey(session.getContext().getRealm(), kid, KeyUse.SIG, KKAlgorithm.mapKKAlgoToKCAlgo(algorithm));
        // An unknown kid, or a kid whose key does not match this use and algorithm, yields the
        // checked VerificationException. That is why both constructors declare it.
        if (key == null) {
            throw new VerificationException("Key not found");
        }
		return key;
	}
}
