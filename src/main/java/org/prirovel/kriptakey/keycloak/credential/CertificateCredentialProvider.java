/*
 * Keeps a user's e2ee-certificate credential and validates QR logins against it. createCredential
 * and updateCredential store a certificate, overwriting an existing one in place. isValid takes a
 * CertificateCredentialModel that carries signature metadata and checks the nonce kept in Redis
 * for the QR session, then deletes it. It then asks KKCS to accept the stored certificate and to
 * verify the signature over the nonce. getCredentialTypeMetadata offers the
 * UpdateCertificateProvider required action to create or update the certificate.
 */
package org.prirovel.kriptakey.keycloak.credential;

import io.vertx.core.json.Json;

import java.util.stream.Stream;

import org.jboss.logging.Logger;
import org.keycloak.common.util.Time;
import org.keycloak.credential.CredentialInput;
import org.keycloak.credential.CredentialInputUpdater;
import org.keycloak.credential.CredentialInputValidator;
import org.keycloak.credential.CredentialModel;
import org.keycloak.credential.CredentialProvider;
import org.keycloak.credential.CredentialTypeMetadata;
import org.keycloak.credential.CredentialTypeMetadataContext;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.prirovel.kriptakey.keycloak.connection.KKCSConnection;
import org.prirovel.kriptakey.keycloak.connection.RedisConnection;
import org.prirovel.kriptakey.keycloak.requiredactions.UpdateCertificateProvider;
import org.prirovel.kriptakey.keycloak.resource.qrcode.QRCodeResourceProvider;

/**
 * Credential provider for the "e2ee-certificate" type. A user has at most one certificate; a QR
 * login is valid when the phone signed the nonce of its QR session with the certified key.
 */
public class CertificateCredentialProvider implements CredentialProvider<CertificateCredentialModel>, CredentialInputUpdater, CredentialInputValidator {

    /**
     * Used only when building the credential type metadata.
     */
    private final KeycloakSession session;
    private static final Logger logger = Logger.getLogger(CertificateCredentialProvider.class);

    public CertificateCredentialProvider(KeycloakSession session) {
        this.session = session;
    }

    /**
     * Returns the stored "e2ee-certificate" credential, or null when the user has none.
     */
    public CertificateCredentialModel getCertificate(RealmModel realm, UserModel user) {
        // Takes the first stored credential of the type. If several exist, the store's order
        // decides which one that is.
        return user.credentialManager().getStoredCredentialsByTypeStream(CertificateCredentialModel.TYPE)
                .findFirst().map(CertificateCredentialModel::createFromCredentialModel).orElse(null);
    }

    /**
     * Static, so it needs no provider instance. The realm is unused; only the user's stored
     * credentials are checked.
     */
    public static Boolean isCertificateExist(RealmModel realm, UserModel user) {
        return user.credentialManager().getStoredCredentialsByTypeStream(CertificateCredentialModel.TYPE).findAny().isPresent();
    }

    @Override
    public String getType() {
        return CertificateCredentialModel.TYPE;
    }

    @Override
    public CertificateCredentialModel getCredentialFromModel(CredentialModel model) {
        return CertificateCredentialModel.createFromCredentialModel(model);
    }

    /**
     * A new certificate replaces the one the user had, under the same credential id.
     */
    @Override
    public CredentialModel createCredential(RealmModel realm, UserModel user, CertificateCredentialModel credentialModel) {
        // A date the caller already set is kept, so only models without one get the current time.
        if (credentialModel.getCreatedDate() == null) {
            credentialModel.setCreatedDate(Time.currentTimeMillis());
        }
        CertificateCredentialModel oldCertificate = getCertificate(realm, user);
        if (oldCertificate == null) {
            return user.credentialManager().createStoredCredential(credentialModel);
        }
        // Reusing the old id turns the write into an update. For example, if the user holds
        // credential X, the new certificate is saved as X with the new PEM in its credential data.
        credentialModel.setId(oldCertificate.getId());
        user.credentialManager().updateStoredCredential(credentialModel);
        // Returns the caller's model, now carrying the old id, not a fresh read from storage.
        return credentialModel;
    }

    @Override
    public boolean deleteCredential(RealmModel realm, UserModel user, String credentialId) {
        return user.credentialManager().removeStoredCredentialById(credentialId);
    }

    @Override
    public boolean updateCredential(RealmModel realm, UserModel user, CredentialInput input) {
        // Any other input type is rejected and nothing is written. Every certificate input is
        // stored and reported as true.
        if (!(input instanceof CertificateCredentialModel)) {
            return false;
        }
        createCredential(realm, user, (CertificateCredentialModel) input);
        return true;
    }

    @Override
    public boolean supportsCredentialType(String credentialType) {
        return getType().equals(credentialType);
    }

    @Override
    public boolean isConfiguredFor(RealmModel realm, UserModel user, String credentialType) {
        // The type is checked first, so other types answer false without a storage lookup.
        return supportsCredentialType(credentialType) && isCertificateExist(realm, user);
    }

    /**
     * Valid when the nonce is the one kept in Redis for the QR session (it is then spent), KKCS
     * accepts the user's certificate, and the signature over the nonce verifies with it.
     */
    @Override
    public boolean isValid(RealmModel realm, UserModel user, CredentialInput input) {
        if (!(input instanceof CertificateCredentialModel)) {
            logger.debug("Expected instance of CertificateCredentialModel for CredentialInput");
            return false;
        }
        // Only inputs built by loadSignatureMetadata carry metadata. A stored model passed here
        // fails the next check.
        QRCodeResourceProvider.ProcessQRCodeLoginRequest.SignatureMetadata signatureMetadata = ((CertificateCredentialModel) input).getSignatureMetadata();
        if (signatureMetadata == null || signatureMetadata.sessionId == null || signatureMetadata.nonce == null || signatureMetadata.signature == null) {
            logger.debugv("Incomplete signature metadata for user {0}", user.getUsername());
            return false;
        }
        CertificateCredentialModel storedCertificate = getCertificate(realm, user);
        if (storedCertificate == null) {
            logger.debugv("No certificate stored for user {0}", user.getUsername());
            return false;
        }

        try {
            // The key is built from the QR session id; for example, session abc gives
            // standardSessionId_abc.
            String nonceKey = String.format("standardSessionId_%s", signatureMetadata.sessionId);
            String serializedNonce = RedisConnection.getInstance().get(nonceKey);
            // The stored value is the JSON of a GeneratedNonce, and only its nonce field is
            // compared. A missing key fails the same way as a mismatch.
            if (serializedNonce == null
                    || !signatureMetadata.nonce.equals(Json.decodeValue(serializedNonce, QRCodeResourceProvider.GeneratedNonce.class).nonce)) {
                logger.debugv("Unknown or expired nonce for user {0}", user.getUsername());
                return false;
            }
            // The nonce is deleted before the certificate and signature checks, so it is spent
            // even when those checks fail or throw.
            RedisConnection.getInstance().del(nonceKey);

            String certificate = storedCertificate.getCertificateCredentialData().replace("\n", "\\n"); /* Escape newlines in the PEM */
            // Certificate acceptance is checked first. A rejected certificate stops here, before
            // signature verification.
            if (!KKCSConnection.getInstance().certVerify(certificate)) {
                logger.debugv("Certificate of user {0} not accepted", user.getUsername());
                return false;
            }
            // With the Raw input type, the nonce string itself is sent along with the signature,
            // for KKCS to verify against the certified key.
            return KKCSConnection.getInstance().appstoredVerifyHashedData(certificate, KKCSConnection.InputType.Raw, signatureMetadata.nonce, signatureMetadata.signature);
        } catch (Throwable t) {
            logger.warn("Error when validating user signature", t);
            return false;
        }
    }

    @Override
    public CredentialTypeMetadata getCredentialTypeMetadata(CredentialTypeMetadataContext metadataContext) {
        CredentialTypeMetadata.CredentialTypeMetadataBuilder metadataBuilder = CredentialTypeMetadata.builder()
                .type(getType())
                .category(CredentialTypeMetadata.Category.TWO_FACTOR)
                .displayName("E2EE Certificate")
                .helpText("E2EE certificate of the user's phone")
                .iconCssClass("kcAuthenticatorDefaultClass");

        UserModel user = metadataContext.getUser();
        // A user who already holds a certificate gets the required action as an update; everyone
        // else gets it as a create. The credential is marked removable.
        if (user != null && user.credentialManager().isConfiguredFor(getType())) {
            metadataBuilder.updateAction(UpdateCertificateProvider.REQUIRED_ACTION_NAME);
        } else {
            metadataBuilder.createAction(UpdateCertificateProvider.REQUIRED_ACTION_NAME);
        }
        return metadataBuilder.removeable(true).build(session);
    }

    @Override
    public void disableCredentialType(RealmModel realm, UserModel user, String credentialType) {
    }

    /**
     * No type can be disabled here: this list is empty and disableCredentialType does nothing.
     */
    @Override
    public Stream<String> getDisableableCredentialTypesStream(RealmModel realm, UserModel user) {
        return Stream.empty();
    }
}
