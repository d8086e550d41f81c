/*
 * Turns a client's secret into an HMAC key wrapper and hands it to Keycloak's
 * MacSignatureVerifierContext, which then checks MAC signatures with that key.
 */
package org.prirovel.kriptakey.keycloak.crypto;

import java.nio.charset.StandardCharsets;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.keycloak.common.VerificationException;
import org.keycloak.crypto.JavaAlgorithm;
import org.keycloak.crypto.KeyUse;
import org.keycloak.crypto.KeyWrapper;
import org.keycloak.crypto.MacSignatureVerifierContext;
import org.keycloak.models.ClientModel;
import org.keycloak.models.KeycloakSession;

/***
 * Verifier context of MAC signatures of a client.
 * The key is built from the client secret of the client model, and the MAC is checked locally.
 */
public class ClientKKAppstoredMacSignatureVerifierContext extends MacSignatureVerifierContext {

    public ClientKKAppstoredMacSignatureVerifierContext(KeycloakSession session, ClientModel client, KKAlgorithm.Algorithm algorithm) throws VerificationException {
        super(getKey(session, client, algorithm));
    }

    /**
     * A null algorithm falls back to HS256. The secret's UTF-8 bytes become the key material. The
     * key's algorithm is the Keycloak name from mapKKAlgoToKCAlgo: e.g. HS384 becomes "HS384",
     * which JavaAlgorithm maps to the JCA name "HmacSHA384". Type "OCT" with signature use marks
     * it as a symmetric signing key.
     */
    private static KeyWrapper getKey(KeycloakSession session, ClientModel client, KKAlgorithm.Algorithm algorithm) throws VerificationException {
        if (algorithm == null) {
            algorithm = KKAlgorithm.Algorithm.HS256; // Default to HS256
        }
        String clientSecretString = client.getSecret();
        String kcAlgo = KKAlgorithm.mapKKAlgoToKCAlgo(algorithm);
        SecretKey clientSecret = new SecretKeySpec(clientSecretString.getBytes(StandardCharsets.UTF_8), JavaAlgorithm.getJavaAlgorithm(kcAlgo));
        KeyWrapper key = new KeyWrapper();
        key.setSecretKey(clientSecret);
        key.setUse(KeyUse.SIG);
        key.setType("OCT");
        key.setAlgorithm(kcAlgo);
        return key;
    }
}
