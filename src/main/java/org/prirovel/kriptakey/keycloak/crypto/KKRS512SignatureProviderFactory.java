/*
 * Supplies Keycloak with an RS512 signature provider. getId reports the RS512 label, and each
 * create call builds a new app-stored asymmetric signature provider bound to the given session and
 * to RS512.
 */
package org.prirovel.kriptakey.keycloak.crypto;

import org.keycloak.crypto.SignatureProviderFactory;
import org.keycloak.models.KeycloakSession;

public class KKRS512SignatureProviderFactory implements SignatureProviderFactory {

	public static final String ID = KKAlgorithm.Algorithm.RS512.getLabel();

	@Override
	public String getId() {
		return ID;
	}

	@Override
	public KKAppstoredAsymmetricSignatureProvider create(KeycloakSession session) {
		return new KKAppstoredAsymmetricSignatureProvider(session, KKAlgorithm.Algorithm.RS512);
	}
}
