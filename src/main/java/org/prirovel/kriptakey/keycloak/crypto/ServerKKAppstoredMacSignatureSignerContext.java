/*
 * Builds a MAC signer context from the realm's active signing key, resolved by getKey in the
 * session constructor or passed in ready-made.
 */
package org.prirovel.kriptakey.keycloak.crypto;

import org.keycloak.crypto.KeyUse;
import org.keycloak.crypto.KeyWrapper;
import org.keycloak.crypto.SignatureException;
import org.keycloak.models.KeycloakSession;

public class ServerKKAppstoredMacSignatureSignerContext extends KKAppstoredMacSignatureSignerContext {

	public ServerKKAppstoredMacSignatureSignerContext(KeycloakSession session, KKAlgorithm.Algorithm algorithm) throws SignatureException {
		super(getKey(session, algorithm));
	}

	public ServerKKAppstoredMacSignatureSignerContext(KeyWrapper key) throws SignatureException {
		super(key);
	}
	
	/**
	 * A private copy of the asymmetric signer's active-key lookup. A change to how signing keys
	 * are chosen has to be made in both classes.
	 */
	private static KeyWrapper getKey(KeycloakSession session, KKAlgorithm.Algorithm algorithm) {
		KeyWrapper key = session.keys().getActiveKey(session.getContext().getRealm(), KeyUse.SIG, KKAlgorithm.mapKKAlgoToKCAlgo(algorithm));
        // A missing active key for the mapped algorithm raises SignatureException before the
        // parent constructor runs.
        if (key == null) {
            throw new SignatureException("Active key for " + algorithm + " not found");
        }
		return key;
	}
}
