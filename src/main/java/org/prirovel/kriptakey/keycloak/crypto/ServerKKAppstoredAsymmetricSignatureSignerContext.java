/*
 * Builds an asymmetric signer context from a realm key. The session constructor resolves the
 * current realm's active signing key through getKey before the parent receives it. The other
 * constructor takes a key the caller has already chosen.
 */
package org.prirovel.kriptakey.keycloak.crypto;

import org.keycloak.crypto.KeyUse;
import org.keycloak.crypto.KeyWrapper;
import org.keycloak.crypto.SignatureException;
import org.keycloak.models.KeycloakSession;

public class ServerKKAppstoredAsymmetricSignatureSignerContext extends KKAppstoredAsymmetricSignatureSignerContext {

	public ServerKKAppstoredAsymmetricSignatureSignerContext(KeycloakSession session, KKAlgorithm.Algorithm algorithm) throws SignatureException {
		super(getKey(session, algorithm));
	}
	
	public ServerKKAppstoredAsymmetricSignatureSignerContext(KeyWrapper key) throws SignatureException {
		super(key);
	}
	
	/**
	 * Asks the session's key manager for the realm's active SIG key under the Keycloak name mapped
	 * from the given algorithm. It is package-private because the ECDSA signer context reuses it.
	 */
	static KeyWrapper getKey(KeycloakSession session, KKAlgorithm.Algorithm algorithm) {
		KeyWrapper key = session.keys().getActiveKey(session.getContext().getRealm(), KeyUse.SIG, KKAlgorithm.mapKKAlgoToKCAlgo(algorithm));
        // A realm with no active key for this algorithm fails here with SignatureException, so the
        // parent never receives null.
        if (key == null) {
            throw new SignatureException("Active key for " + algorithm + " not found");
        }
		return key;
	}
}
