/*
 * Supplies Keycloak with a verifier for client signatures made with RS512. getId reports the RS512
 * label, and each create call builds a new app-stored asymmetric client verifier bound to the
 * session.
 */
package org.prirovel.kriptakey.keycloak.crypto;

import org.keycloak.crypto.ClientSignatureVerifierProviderFactory;
import org.keycloak.models.KeycloakSession;

public class KKRS512ClientSignatureVerifierProviderFactory implements ClientSignatureVerifierProviderFactory {

	/**
	 * Both this factory and KKRS512SignatureProviderFactory take their ID from RS512.getLabel(),
	 * so the two IDs are the same string.
	 */
	public static final String ID = KKAlgorithm.Algorithm.RS512.getLabel();

	@Override
	public String getId() {
		return ID;
	}

	@Override
	public KKAppstoredAsymmetricClientSignatureVerifierProvider create(KeycloakSession session) {
		return new KKAppstoredAsymmetricClientSignatureVerifierProvider(session, KKAlgorithm.Algorithm.RS512);
	}
}
