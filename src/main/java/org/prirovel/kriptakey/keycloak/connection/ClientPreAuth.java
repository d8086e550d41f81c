/*
 * Keeps a pool of RSA keypairs in Redis and uses them to run short-lived end-to-end encrypted
 * exchanges with the client. The first getInstance makes sure all 15 slots appstoredKey_0 to
 * appstoredKey_14 hold a keypair made by KKCS. generateE2EESessionMetadata binds one pooled
 * keypair and a fresh random OAEP label to a session id in Redis, with a 180-second expiry, and
 * returns the public part for the login form. The other methods read that Redis entry back by the
 * session id the client sends and pass the wrapped private key, the label and the client
 * ciphertext to KKCS, which compares, re-encrypts or decrypts it.
 */
package org.prirovel.kriptakey.keycloak.connection;

import io.vertx.core.json.EncodeException;
import io.vertx.core.json.Json;

import java.security.SecureRandom;

import org.jboss.logging.Logger;
import org.keycloak.authentication.AuthenticationFlowContext;
import org.keycloak.authentication.AuthenticationFlowError;
import org.keycloak.authentication.RequiredActionContext;
import org.prirovel.kriptakey.keycloak.dto.E2EEPermaKeyCiphertext;
import org.prirovel.kriptakey.keycloak.dto.E2EESessKeyCiphertext;
import org.prirovel.kriptakey.keycloak.exception.KKGeneralException;
import org.prirovel.kriptakey.keycloak.forms.login.freemarker.model.E2EESessionMetadataBean;
import org.prirovel.kriptakey.keycloak.util.RandomGenerator;

public class ClientPreAuth {
    private static ClientPreAuth instance;

    /**
     * Sets the pool size; slot names run from appstoredKey_0 up to appstoredKey_(count-1).
     */
    private static final Integer generatedKeyCount = 15;
    private static final Integer rsaKeypairLength = 2048; /* in bits */
    private static final Integer oaepLabelLengthBytes = 64;
    /**
     * Lifetime of each e2eeSessionId_ entry in Redis, after which the session's calls fail as
     * unknown or expired.
     */
    public static final Integer e2eeSessionExpInSeconds = 180;
    public static final Integer defaultCertificateValidityPeriodDays = 1825; /* 5 years */
    public static final String defaultCertificateHashAlgo = "SHA512";

    private static final Logger logger =  Logger.getLogger(ClientPreAuth.class);

    private ClientPreAuth() { }
    
    public static ClientPreAuth getInstance() throws KKGeneralException {
        if (instance != null) { return instance; }
        synchronized(RedisConnection.class) { 
            if (instance != null) { return instance; }

            /* Generating keys */
            for (Integer i = 0; i < generatedKeyCount; i++) {
                String key = String.format("appstoredKey_%d", i);
                Boolean isExists;
                try {
                    isExists = RedisConnection.getInstance().exists(key);
                } catch (KKGeneralException e) { 
                    logger.error("Failed to check appstored key existance in Redis", e);
                    throw new KKGeneralException(e);
                }
                if (isExists) { continue; }

                KKCSConnection.AppstoredKeypair keypair;
                try {
                    keypair = KKCSConnection.getInstance().appstoredRSAKeypairGenerate(rsaKeypairLength);
                } catch (KKGeneralException e) {
                    logger.error("Failed to generate appstored key", e);
                    throw new KKGeneralException(e);
                }

                try {
                    RedisConnection.getInstance().set(key, Json.encode(keypair));
                } catch (EncodeException | KKGeneralException e) {
                    logger.error("Failed to write appstored key to Redis", e);
                    throw new KKGeneralException(e);
                }
            }

            instance = new ClientPreAuth();
        }
        return instance;
    }

    /**
     * Held only in Redis, as JSON under e2eeSessionId_<id>; the client receives the label and the
     * public key through the bean, but never the wrapped private key.
     */
    private static class E2EESessionInternalMetadata {
        public String oaepLabel; /* Base64 */
        public String wrappedPrivateKey; /* Cloakedkey from KKCS */
    }

    public static class NoncedSessionMetadata {
        public String sessionId;
        public String nonce; /* Base64 */
    }
    
    public E2EESessionMetadataBean generateE2EESessionMetadata(String e2eeSessionId) throws KKGeneralException {
        SecureRandom secureRandom = new SecureRandom();
        // nextInt(0, 15) returns 0 to 14, so every slot the constructor filled can be chosen.
        String appstoredKeyKey = String.format("appstoredKey_%d", secureRandom.nextInt(0, generatedKeyCount)); /* Pick one of the pregenerated keys at random */
        
        Boolean isExists;
        try {
            isExists = RedisConnection.getInstance().exists(appstoredKeyKey);
        } catch (KKGeneralException e) { 
            logger.error("Failed to check appstored key existance in Redis", e);
            throw new KKGeneralException(e);
        }

        // A chosen slot that is absent is filled the same way as at startup before it is read.
        if (!isExists) {
            KKCSConnection.AppstoredKeypair keypair;
            try {
                keypair = KKCSConnection.getInstance().appstoredRSAKeypairGenerate(rsaKeypairLength);
            } catch (KKGeneralException e) {
                logger.error("Failed to generate appstored key", e);
                throw new KKGeneralException(e);
            }

            try {
                RedisConnection.getInstance().set(appstoredKeyKey, Json.encode(keypair));
            } catch (EncodeException | KKGeneralException e) {
                logger.error("Failed to write appstored key to Redis", e);
                throw new KKGeneralException(e);
            }
        }

        String appstoredKeyValue;
        try {
            appstoredKeyValue = RedisConnection.getInstance().get(appstoredKeyKey);
        } catch (KKGeneralException e) {
            logger.error("Failed to get appstored key from Redis", e);
            throw new KKGeneralException(e);
        }
        // The stored JSON has both publicKey, which goes to the client, and wrappedPrivateKey,
        // which stays in the session entry.
        KKCSConnection.AppstoredKeypair appstoredKey = Json.decodeValue(appstoredKeyValue, KKCSConnection.AppstoredKeypair.class);

        E2EESessionMetadataBean metadata = new E2EESessionMetadataBean(
            e2eeSessionId,
            RandomGenerator.generateSecureRandomString(oaepLabelLengthBytes),
            appstoredKey.publicKey
        );

        E2EESessionInternalMetadata internalMetadata = new E2EESessionInternalMetadata();
        internalMetadata.oaepLabel = metadata.getLabel();
        internalMetadata.wrappedPrivateKey = appstoredKey.wrappedPrivateKey;
        
        try {
            // set stores the entry with the 180-second expiry; if set returns false the method
            // returns null rather than throwing.
            if (!RedisConnection.getInstance().set(String.format("e2eeSessionId_%s", e2eeSessionId), Json.encode(internalMetadata), e2eeSessionExpInSeconds)) { return null; }
        } catch (EncodeException | KKGeneralException e) {
            logger.error("Failed to write E2EE session metadata to Redis", e);
            throw new KKGeneralException(e);
        }

        return metadata;
    }

    /**
     * Looks up the session entry, then has KKCS check that the session-key ciphertext matches the
     * stored permanent-key ciphertext. Only a match deletes the entry, so a session id can succeed
     * once, while failed attempts leave it usable until it expires.
     */
    public Boolean passwordAuthentication(E2EESessKeyCiphertext source, E2EEPermaKeyCiphertext target) throws KKGeneralException {
        String serializedInternalMetadata;
        try {
            serializedInternalMetadata = RedisConnection.getInstance().get(String.format("e2eeSessionId_%s", source.e2eeSessionId));
        } catch (KKGeneralException e) { 
            logger.error("Failed to get E2EE session metadata from Redis", e);
            throw new KKGeneralException(e);
        }
        // null means the id was never issued or its 180 seconds have passed.
        if (serializedInternalMetadata == null) {
            throw new KKGeneralException("Unknown or expired E2EE session");
        }
        E2EESessionInternalMetadata internalMetadata = Json.decodeValue(serializedInternalMetadata, E2EESessionInternalMetadata.class);

        Boolean result;
        try {
            result = KKCSConnection.getInstance().e2eeCompare(
                internalMetadata.wrappedPrivateKey,
                source.sessionKeyAlgo,
                source.macAlgo,
                internalMetadata.oaepLabel,
                source.b64Metadata,
                source.b64Ciphertext,
                target.keyVersion,
                target.algo,
                target.b64Ciphertext,
                target.b64MAC,
                target.b64IV
            );
        } catch (KKGeneralException e) {
            logger.error("Failed to compare authentication data for pre-auth", e);
            throw new KKGeneralException(e);
        }
        
        if (result) {
            try {
                RedisConnection.getInstance().del(String.format("e2eeSessionId_%s", source.e2eeSessionId));
            } catch (KKGeneralException e) { 
                logger.error("Failed to delete E2EE session metadata to Redis", e);
                throw new KKGeneralException(e); 
            }
            return true;
        }
        return false;
    }

    public Boolean otpVerify(E2EESessKeyCiphertext source, E2EEPermaKeyCiphertext target) throws KKGeneralException {
        // Runs the same comparison, so a successful OTP check also uses up the E2EE session.
        return passwordAuthentication(source, target);
    }

    /**
     * Turns a password encrypted under the session key into its permanent-key form. The session
     * entry is not deleted, so it stays usable until it expires.
     */
    public E2EEPermaKeyCiphertext reencryptE2EEPassword(E2EESessKeyCiphertext source) throws KKGeneralException {
        String serializedInternalMetadata;
        try {
            serializedInternalMetadata = RedisConnection.getInstance().get(String.format("e2eeSessionId_%s", source.e2eeSessionId));
        } catch (KKGeneralException e) { 
            logger.error("Failed to get E2EE session metadata from Redis", e);
            throw new KKGeneralException(e);
        }
        if (serializedInternalMetadata == null) {
            throw new KKGeneralException("Unknown or expired E2EE session");
        }
        E2EESessionInternalMetadata internalMetadata = Json.decodeValue(serializedInternalMetadata, E2EESessionInternalMetadata.class);

        E2EEPermaKeyCiphertext e2eePermaPassword;
        try {
            e2eePermaPassword = KKCSConnection.getInstance().e2eeReencryptFromSessionKeyToPermanentKey(
                internalMetadata.wrappedPrivateKey,
                source.sessionKeyAlgo,
                source.macAlgo,
                internalMetadata.oaepLabel,
                source.b64Metadata,
                source.b64Ciphertext
            );
        } catch (KKGeneralException e) {
            logger.error("Failed to reencrypt E2EE password to E2EE permanent password", e);
            throw new KKGeneralException(e);
        }

        return e2eePermaPassword;
    }

    /**
     * Decrypts a CSR that the client encrypted under the session key and returns the certificate
     * that KKCS signs for it, valid 1825 days with SHA512.
     */
    public String generateE2EECertificate(E2EESessKeyCiphertext source) throws KKGeneralException {
        String serializedInternalMetadata;
        try {
            serializedInternalMetadata = RedisConnection.getInstance().get(String.format("e2eeSessionId_%s", source.e2eeSessionId));
        } catch (KKGeneralException e) { 
            logger.error("Failed to get E2EE session metadata from Redis", e);
            throw new KKGeneralException(e);
        }
        if (serializedInternalMetadata == null) {
            throw new KKGeneralException("Unknown or expired E2EE session");
        }
        E2EESessionInternalMetadata internalMetadata = Json.decodeValue(serializedInternalMetadata, E2EESessionInternalMetadata.class);

        String csr;
        try {
            csr = KKCSConnection.getInstance().decryptFromSessionKey(
                internalMetadata.wrappedPrivateKey,
                source.sessionKeyAlgo,
                source.macAlgo,
                internalMetadata.oaepLabel,
                source.b64Metadata,
                source.b64Ciphertext
            );
        } catch (KKGeneralException e) {
            logger.error("Failed to decrypt E2EE certificate signing request", e);
            throw new KKGeneralException(e);
        }
        // Each real line break becomes the two characters backslash and n, so a PEM CSR such as
        // "A" newline "B" is passed on as A\nB.
        csr = csr.replace("\n", "\\n"); /* Escape newlines in the CSR */

        String cert;
        try {
            cert = KKCSConnection.getInstance().certSign(csr, defaultCertificateValidityPeriodDays, defaultCertificateHashAlgo);
        } catch (KKGeneralException e) {
            logger.error("Failed to sign certificate", e);
            throw new KKGeneralException(e);
        }

        return cert; 
    }

    /**
     * Both overloads give each rendered form a new session id and put its metadata under the form
     * attribute e2eemetadata; the first call may trigger the pool set-up in getInstance. On
     * failure the context is marked failed and false is returned.
     */
    public static class FlowContextHelper {
        public static Boolean addE2EEMetadataAttribute(AuthenticationFlowContext context) {
            String e2eeSessionId = RandomGenerator.generateSecureSessionId();
            E2EESessionMetadataBean sessionMetadata;
            try {
                sessionMetadata = ClientPreAuth.getInstance().generateE2EESessionMetadata(e2eeSessionId);
            } catch (KKGeneralException e) {
                logger.error("Failed to generate E2EE session metadata", e);
                // In an authentication flow the failure is reported as INTERNAL_ERROR.
                context.failure(AuthenticationFlowError.INTERNAL_ERROR);
                return false;
            }
            context.form().setAttribute("e2eemetadata", sessionMetadata);
            return true;
        }
        
        public static Boolean addE2EEMetadataAttribute(RequiredActionContext context) {
            String e2eeSessionId = RandomGenerator.generateSecureSessionId();
            E2EESessionMetadataBean sessionMetadata;
            try {
                sessionMetadata = ClientPreAuth.getInstance().generateE2EESessionMetadata(e2eeSessionId);
            } catch (KKGeneralException e) {
                logger.error("Failed to generate E2EE session metadata", e);
                // A required action is failed with a message instead of a flow error.
                context.failure("Failed to generate E2EE session metadata");
                return false;
            }
            context.form().setAttribute("e2eemetadata", sessionMetadata);
            return true;
        }
    }
}
