/*
 * Produces JWS ECDSA signatures with a private key kept on the remote key server. The input is
 * hashed locally, only the digest goes to the server along with the wrapped key, and the DER reply
 * is reshaped into JWS form. The key and the hash name come from the parent context.
 */
package org.prirovel.kriptakey.keycloak.crypto;

import java.io.IOException;
import java.util.Base64;

import org.keycloak.crypto.ECDSAAlgorithm;
import org.keycloak.crypto.KeyWrapper;
import org.keycloak.crypto.SignatureException;
import org.keycloak.jose.jws.crypto.HashUtils;
import org.prirovel.kriptakey.keycloak.connection.KKCSConnection;
import org.prirovel.kriptakey.keycloak.exception.KKGeneralException;
import org.prirovel.kriptakey.keycloak.keys.KKAppstoredECDSAPrivateKey;

public class KKAppstoredECDSASignatureSignerContext extends KKAppstoredAsymmetricSignatureSignerContext {

    public KKAppstoredECDSASignatureSignerContext(KeyWrapper key) throws SignatureException {
        super(key);
    }

    @Override
    public byte[] sign(byte[] data) throws SignatureException {
        // Anything but an appstored ECDSA key is refused, null included, since only that type
        // holds a wrapped key the server accepts.
        if (!(key.getPrivateKey() instanceof KKAppstoredECDSAPrivateKey)) {
            throw new SignatureException("Unsupported key type");
        }
        KKAppstoredECDSAPrivateKey privateKey = (KKAppstoredECDSAPrivateKey) key.getPrivateKey();

        byte[] hash = HashUtils.hash(getHashAlgorithm(), data);

        // The server must be told which hash produced the digest; any hash name other than these
        // three stops signing here.
        KKCSConnection.InputType inputType;
        switch (getHashAlgorithm()) {
            case "SHA-256": inputType = KKCSConnection.InputType.SHA256Hashed; break;
            case "SHA-384": inputType = KKCSConnection.InputType.SHA384Hashed; break;
            case "SHA-512": inputType = KKCSConnection.InputType.SHA512Hashed; break;
            default: throw new SignatureException("Unsupported hash algorithm for signing");
        }

        try {
            // The server returns an ASN.1 DER signature; JWS expects the concatenated R||S form
            byte[] asn1DERSignature = Base64.getDecoder().decode(
                    KKCSConnection.getInstance().appstoredSignHashedData(
                            privateKey.getWrappedKey(),
                            inputType,
                            Base64.getEncoder().encodeToString(hash)
                    )
            );
            // For ES256 the length is 64, so the DER value becomes two 32-byte halves, R then S.
            return ECDSAAlgorithm.asn1derToConcatenatedRS(asn1DERSignature, ECDSAAlgorithm.getSignatureLength(getAlgorithm()));
        } catch (IOException | IllegalArgumentException | KKGeneralException e) {
            // Network, decoding and server errors all leave as one SignatureException with the
            // cause kept.
            throw new SignatureException("Signing failed", e);
        }
    }
}
