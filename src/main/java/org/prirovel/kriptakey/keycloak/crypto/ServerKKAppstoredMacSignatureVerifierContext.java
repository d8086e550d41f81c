/*
 * Builds a MAC verifier context from a key chosen by kid. The session constructor resolves the key
 * through getKey, and the other constructor takes a KeyWrapper directly.
 */
package org.prirovel.kriptakey.keycloak.crypto;

import org.keycloak.common.VerificationException;
import org.keycloak.crypto.KeyUse;
import org.keycloak.crypto.KeyWrapper;
import org.keycloak.models.KeycloakSession;

public class ServerKKAppstoredMacSignatureVerifierContext extends KKAppstoredMacSignatureVerifierContext {

	public ServerKKAppstoredMacSignatureVerifierContext(KeycloakSession session, String kid, KKAlgorithm.Algorithm algorithm) throws VerificationException {
		super(getKey(session, kid, algorithm));
	}

	public ServerKKAppstoredMacSignatureVerifierContext(KeyWrapper signingKey) throws VerificationException {
		super(signingKey);
	}

	/**
	 * A private copy of the asymmetric verifier's kid lookup: same realm, SIG use and mapped
	 * algorithm. The two copies must be kept in step.
	 */
	private static KeyWrapper getKey(KeycloakSession session, String kid, KKAlgorithm.Algorithm algorithm) throws VerificationException {
		KeyWrapper key = session.keys().getKey(session.getContext().getRealm(), kid, KeyUse.SIG, KKAlgorithm.mapKKAlgoToKCAlgo(algorithm));
        // A kid that is absent, or bound to another use or algorithm, raises VerificationException
        // instead of passing null on.
        if (key == null) {
            throw new VerificationException("Key not found");
        }
		return key;
	}

}
