/*
 * Computes HMAC signatures with a secret key stored on the remote key server. The raw data,
 * Base64-encoded, goes to the server with the wrapped key and the chosen HMAC variant, and the
 * Base64 reply is decoded into the MAC bytes. Kid and algorithm are read straight from the key
 * wrapper.
 */
package org.prirovel.kriptakey.keycloak.crypto;

import java.util.Base64;

import org.keycloak.crypto.JavaAlgorithm;
import org.keycloak.crypto.KeyWrapper;
import org.keycloak.crypto.SignatureException;
import org.keycloak.crypto.SignatureSignerContext;
import org.prirovel.kriptakey.keycloak.connection.KKCSConnection;
import org.prirovel.kriptakey.keycloak.exception.KKGeneralException;
import org.prirovel.kriptakey.keycloak.keys.KKAppstoredSecretKey;

public class KKAppstoredMacSignatureSignerContext implements SignatureSignerContext {

    private final KeyWrapper key;

    /**
     * The key is stored without checks; its type is tested only when sign runs.
     */
    public KKAppstoredMacSignatureSignerContext(KeyWrapper key) throws SignatureException {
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

    public String getHashAlgorithm() {
        return JavaAlgorithm.getJavaAlgorithmForHash(key.getAlgorithmOrDefault());
    }

    @Override
    public byte[] sign(byte[] data) throws SignatureException {
        // Only an appstored secret key holds the wrapped form the server needs; any other key, or
        // none, fails.
        if (!(key.getSecretKey() instanceof KKAppstoredSecretKey)) {
            throw new SignatureException("Unsupported key type");
        }
        KKAppstoredSecretKey secretKey = (KKAppstoredSecretKey) key.getSecretKey();

        KKCSConnection.HashMACAlgo hashMACAlgo;
        // The algorithm name picks the MAC: HS256 gives HMACSHA256 and a 32-byte tag. Other names
        // are refused.
        switch (KKAlgorithm.mapKCAlgoToKKAlgo(getAlgorithm())) {
            case HS256: hashMACAlgo = KKCSConnection.HashMACAlgo.HMACSHA256; break;
            case HS384: hashMACAlgo = KKCSConnection.HashMACAlgo.HMACSHA384; break;
            case HS512: hashMACAlgo = KKCSConnection.HashMACAlgo.HMACSHA512; break;
            default: throw new SignatureException("Unsupported hash algorithm for MAC generation");
        }

        try {
            return Base64.getDecoder().decode(
                    KKCSConnection.getInstance().appstoredMACGenerate(
                            secretKey.getWrappedKey(),
                            hashMACAlgo,
                            Base64.getEncoder().encodeToString(data)
                    )
            );
        } catch (IllegalArgumentException | KKGeneralException e) {
            throw new SignatureException("Signing failed", e);
        }
    }
}
