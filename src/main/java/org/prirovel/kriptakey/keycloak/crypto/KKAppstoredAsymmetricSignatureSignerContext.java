/*
 * Signs data for Keycloak with an RSA key held only in wrapped form, so the remote service
 * produces the signature from a locally computed digest. Kid and algorithm come straight from the
 * KeyWrapper. The hash algorithm is derived from that algorithm name, and it also selects the
 * input type sent with the hash.
 */
package org.prirovel.kriptakey.keycloak.crypto;

import java.util.Base64;

import org.keycloak.crypto.JavaAlgorithm;
import org.keycloak.crypto.KeyWrapper;
import org.keycloak.crypto.SignatureSignerContext;
import org.keycloak.jose.jws.crypto.HashUtils;
import org.prirovel.kriptakey.keycloak.connection.KKCSConnection;
import org.prirovel.kriptakey.keycloak.exception.KKGeneralException;
import org.prirovel.kriptakey.keycloak.keys.KKAppstoredRSAPrivateKey;

/***
 *  SignerContext for asymmetric signatures.
 *  The data is hashed locally and the hash is signed with the application-stored
 *  RSA key through the KKCS connection.
 */
public class KKAppstoredAsymmetricSignatureSignerContext implements SignatureSignerContext {

    protected final KeyWrapper key;

    public KKAppstoredAsymmetricSignatureSignerContext(KeyWrapper key) throws org.keycloak.crypto.SignatureException {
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

    /**
     * Derived from the key's algorithm or the KeyWrapper default, e.g. "RS512" gives "SHA-512".
     */
    @Override
    public String getHashAlgorithm() {
        return JavaAlgorithm.getJavaAlgorithmForHash(key.getAlgorithmOrDefault(), key.getCurve());
    }

    @Override
    public byte[] sign(byte[] data) throws org.keycloak.crypto.SignatureException {
        // Signing needs the wrapped key blob that only KKAppstoredRSAPrivateKey carries, so any
        // other private key is refused before hashing.
        if (!(key.getPrivateKey() instanceof KKAppstoredRSAPrivateKey)) {
            throw new org.keycloak.crypto.SignatureException("Unsupported key type");
        }

        KKAppstoredRSAPrivateKey privateKey = (KKAppstoredRSAPrivateKey) key.getPrivateKey();

        byte[] hash = HashUtils.hash(getHashAlgorithm(), data);

        // The input type tells the service which digest it receives; a hash name other than the
        // three SHA-2 sizes stops here, before any remote call.
        KKCSConnection.InputType inputType;
        switch (getHashAlgorithm()) {
            case "SHA-256": inputType = KKCSConnection.InputType.SHA256Hashed; break;
            case "SHA-384": inputType = KKCSConnection.InputType.SHA384Hashed; break;
            case "SHA-512": inputType = KKCSConnection.InputType.SHA512Hashed; break;
            default:
                throw new org.keycloak.crypto.SignatureException("Unsupported hash algorithm for signing");
        }

        // The hash is sent and the signature returned as base64. A malformed base64 reply raises
        // IllegalArgumentException, which is wrapped together with service errors as
        // SignatureException.
        try {
            return Base64.getDecoder().decode(KKCSConnection.getInstance().appstoredSignHashedData(privateKey.getWrappedKey(), inputType, Base64.getEncoder().encodeToString(hash)));
        } catch (IllegalArgumentException | KKGeneralException e) {
            throw new org.keycloak.crypto.SignatureException("Signing failed", e);
        }
    }
}
