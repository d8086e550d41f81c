/*
 * Builds an ECDSA verifier context. Its session constructor resolves the key by kid through the
 * asymmetric verifier context's lookup, so an unknown kid raises VerificationException. The second
 * constructor accepts a prepared key.
 */
package org.prirovel.kriptakey.keycloak.crypto;

import org.keycloak.common.VerificationException;
import org.keycloak.crypto.KeyWrapper;
import org.keycloak.models.KeycloakSession;

public class ServerKKAppstoredECDSASignatureVerifierContext extends KKAppstoredECDSASignatureVerifierContext {

	public ServerKKAppstoredECDSASignatureVerifierContext(KeycloakSession session, String kid, KKAlgorithm.Algorithm algorithm) throws VerificationException {
		super(ServerKKAppstoredAsymmetricSignatureVerifierContext.getKey(session, kid, algorithm));
	}
	
	/**
	 * Unlike the session constructor, this one declares no checked exception because no lookup
	 * happens.
	 */
	public ServerKKAppstoredECDSASignatureVerifierContext(KeyWrapper signingKey) {
		super(signingKey);
	}

}
