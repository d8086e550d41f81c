/*
 * Checks a JWS ECDSA signature by handing the work to the remote key server. The data is hashed
 * locally, the R||S signature is rebuilt as ASN.1 DER, and the public key is sent as PEM-framed
 * text alongside both values. The server's boolean answer is returned as is.
 */
package org.prirovel.kriptakey.keycloak.crypto;

import java.io.IOException;
import java.util.Base64;

import org.keycloak.common.VerificationException;
import org.keycloak.common.util.PemUtils;
import org.keycloak.crypto.ECDSAAlgorithm;
import org.keycloak.crypto.JavaAlgorithm;
import org.keycloak.crypto.KeyWrapper;
import org.keycloak.crypto.SignatureException;
import org.keycloak.jose.jws.crypto.HashUtils;
import org.prirovel.kriptakey.keycloak.connection.KKCSConnection;
import org.prirovel.kriptakey.keycloak.exception.KKGeneralException;

public class KKAppstoredECDSASignatureVerifierContext extends KKAppstoredAsymmetricSignatureVerifierContext {

    public KKAppstoredECDSASignatureVerifierContext(KeyWrapper key) {
        super(key);
    }

    @Override
    public boolean verify(byte[] data, byte[] signature) throws VerificationException {
        // The hash follows the key's JWS algorithm, so for ES384 the data is digested with SHA-384
        // to match the input type picked below.
        String javaHashAlgo = JavaAlgorithm.getJavaAlgorithmForHash(getAlgorithm());
        byte[] hash = HashUtils.hash(javaHashAlgo, data);

        KKCSConnection.InputType inputType;
        // Any algorithm outside ES256, ES384 and ES512 ends verification here with an exception
        // rather than a false result.
        switch (KKAlgorithm.mapKCAlgoToKKAlgo(getAlgorithm())) {
            case ES256: inputType = KKCSConnection.InputType.SHA256Hashed; break;
            case ES384: inputType = KKCSConnection.InputType.SHA384Hashed; break;
            case ES512: inputType = KKCSConnection.InputType.SHA512Hashed; break;
            default: throw new SignatureException("Unsupported hash algorithm for signing");
        }

        try {
            // JWS carries R||S; the server verifies an ASN.1 DER signature
            byte[] asn1DERSignature = ECDSAAlgorithm.concatenatedRSToASN1DER(signature, ECDSAAlgorithm.getSignatureLength(getAlgorithm()));
            return KKCSConnection.getInstance().appstoredVerifyHashedData(
                    "-----BEGIN PUBLIC KEY-----\\n" + PemUtils.encodeKey(key.getPublicKey()) + "\\n-----END PUBLIC KEY-----",
                    inputType,
                    Base64.getEncoder().encodeToString(hash),
                    Base64.getEncoder().encodeToString(asn1DERSignature)
            );
        } catch (IOException | KKGeneralException e) {
            // I/O and server errors become a VerificationException, so a caller can tell a failed
            // check from a signature that simply does not match.
            throw new VerificationException("Signature verification failed", e);
        }
    }
}
