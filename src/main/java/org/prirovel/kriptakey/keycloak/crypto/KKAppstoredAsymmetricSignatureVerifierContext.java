/*
 * Verifies RSA signatures for Keycloak by sending a local digest, the signature and the key's
 * public half to the remote service, which returns the verdict. The algorithm name on the
 * KeyWrapper drives both the digest choice and the input type.
 */
package org.prirovel.kriptakey.keycloak.crypto;

import java.util.Base64;

import org.keycloak.common.util.PemUtils;
import org.keycloak.crypto.JavaAlgorithm;
import org.keycloak.crypto.KeyWrapper;
import org.keycloak.crypto.SignatureVerifierContext;
import org.keycloak.jose.jws.crypto.HashUtils;
import org.prirovel.kriptakey.keycloak.connection.KKCSConnection;
import org.prirovel.kriptakey.keycloak.exception.KKGeneralException;

/***
 * VerifierContext of asymmetric signatures.
 * The data is hashed locally and the hash and signature are verified against the
 * PEM-encoded public key through the KKCS connection.
 */
public class KKAppstoredAsymmetricSignatureVerifierContext implements SignatureVerifierContext {

    protected final KeyWrapper key;

    public KKAppstoredAsymmetricSignatureVerifierContext(KeyWrapper key) {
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
    public boolean verify(byte[] data, byte[] signature) throws org.keycloak.common.VerificationException {
        // E.g. "RS256" gives "SHA-256" here and SHA256Hashed below, so the digest and its declared
        // type agree.
        String javaHashAlgo = JavaAlgorithm.getJavaAlgorithmForHash(getAlgorithm());
        byte[] hash = HashUtils.hash(javaHashAlgo, data);

        KKCSConnection.InputType inputType;
        // mapKCAlgoToKKAlgo throws IllegalArgumentException for unknown names; known non-RSA names
        // such as "ES256" or "HS256" reach the default and throw SignatureException.
        switch (KKAlgorithm.mapKCAlgoToKKAlgo(getAlgorithm())) {
            case RS256: inputType = KKCSConnection.InputType.SHA256Hashed; break;
            case RS384: inputType = KKCSConnection.InputType.SHA384Hashed; break;
            case RS512: inputType = KKCSConnection.InputType.SHA512Hashed; break;
            default:
                throw new org.keycloak.crypto.SignatureException("Unsupported hash algorithm for signing");
        }

        try {
            // The public key goes out as PEM text. Its header, base64 body and footer are joined
            // by a literal backslash and n, as the escapes produce, not by line breaks. Service
            // errors become VerificationException.
            return KKCSConnection.getInstance().appstoredVerifyHashedData("-----BEGIN PUBLIC KEY-----\\n" + PemUtils.encodeKey(key.getPublicKey()) + "\\n-----END PUBLIC KEY-----", inputType, Base64.getEncoder().encodeToString(hash), Base64.getEncoder().encodeToString(signature));
        } catch (KKGeneralException e) {
            throw new org.keycloak.common.VerificationException("Signature verification failed", e);
        }

    }

}
