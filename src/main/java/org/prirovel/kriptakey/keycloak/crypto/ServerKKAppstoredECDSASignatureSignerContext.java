/*
 * Builds an ECDSA signer context. Its session constructor borrows the active-key lookup from the
 * asymmetric signer context, so a missing key fails with the same SignatureException. The second
 * constructor accepts a key the caller prepared.
 */
package org.prirovel.kriptakey.keycloak.crypto;

import org.keycloak.crypto.KeyWrapper;
import org.keycloak.crypto.SignatureException;
import org.keycloak.models.KeycloakSession;

public class ServerKKAppstoredECDSASignatureSignerContext extends KKAppstoredECDSASignatureSignerContext {

	public ServerKKAppstoredECDSASignatureSignerContext(KeycloakSession session, KKAlgorithm.Algorithm algorithm) throws SignatureException {
		super(ServerKKAppstoredAsymmetricSignatureSignerContext.getKey(session, algorithm));
	}
	
	public ServerKKAppstoredECDSASignatureSignerContext(KeyWrapper signingKey) {
		super(signingKey);
	}
}
