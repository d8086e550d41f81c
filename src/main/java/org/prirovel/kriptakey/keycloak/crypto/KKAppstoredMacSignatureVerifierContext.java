/*
 * Verifies HMAC signatures on the remote key server. It sends the Base64 data and signature, the
 * wrapped secret key and the HMAC variant, and the server returns whether they match. Kid and
 * algorithm come from the key wrapper, as in the signer.
 */
package org.prirovel.kriptakey.keycloak.crypto;

import java.util.Base64;

import org.keycloak.common.VerificationException;
import org.keycloak.crypto.KeyWrapper;
import org.keycloak.crypto.SignatureException;
import org.keycloak.crypto.SignatureVerifierContext;
import org.prirovel.kriptakey.keycloak.connection.KKCSConnection;
import org.prirovel.kriptakey.keycloak.exception.KKGeneralException;
import org.prirovel.kriptakey.keycloak.keys.KKAppstoredSecretKey;

public class KKAppstoredMacSignatureVerifierContext implements SignatureVerifierContext {

    private final KeyWrapper key;

    public KKAppstoredMacSignatureVerifierContext(KeyWrapper key) {
        this.key = key;
    }

    @Override
    public String getKid() {
        return key.getKid();
    }

    @Override
    public String getAlgorithm() {
        return key.getAlgorithmOrDefault();
    }

    @Override
    public boolean verify(byte[] data, byte[] signature) throws VerificationException {
        // A key of any other type, or a missing one, is refused before any server call.
        if (!(key.getSecretKey() instanceof KKAppstoredSecretKey)) {
            throw new SignatureException("Unsupported key type");
        }
        KKAppstoredSecretKey secretKey = (KKAppstoredSecretKey) key.getSecretKey();

        KKCSConnection.HashMACAlgo hashMACAlgo;
        // HS256, HS384 and HS512 map to the matching server MAC; any other algorithm name throws
        // instead of returning false.
        switch (KKAlgorithm.mapKCAlgoToKKAlgo(getAlgorithm())) {
            case HS256: hashMACAlgo = KKCSConnection.HashMACAlgo.HMACSHA256; break;
            case HS384: hashMACAlgo = KKCSConnection.HashMACAlgo.HMACSHA384; break;
            case HS512: hashMACAlgo = KKCSConnection.HashMACAlgo.HMACSHA512; break;
            default: throw new SignatureException("Unsupported hash algorithm for MAC verification");
        }

        try {
            // The data goes unhashed because the server computes the MAC itself and compares it
            // with the given signature.
            return KKCSConnection.getInstance().appstoredMACVerify(
                    secretKey.getWrappedKey(),
                    hashMACAlgo,
                    Base64.getEncoder().encodeToString(data),
                    Base64.getEncoder().encodeToString(signature)
            );
        } catch (KKGeneralException e) {
            // Only server errors are wrapped here; a mismatch is reported by the boolean alone.
            throw new VerificationException("Signature verification failed", e);
        }
    }
}
