/*
 * Models the e2ee-certificate credential in two roles. As a stored credential it comes from a
 * CredentialModel or from a PEM certificate, and the certificate is kept JSON-encoded in the
 * credential data. As a login input it comes from loadSignatureMetadata and holds only the QR
 * signature metadata. getChallengeResponse returns the signature when metadata is present and the
 * certificate otherwise. CertificateCredentialProvider.isValid reads the metadata through
 * getSignatureMetadata.
 */
package org.prirovel.kriptakey.keycloak.credential;

import io.vertx.core.json.Json;

import org.keycloak.credential.CredentialInput;
import org.keycloak.credential.CredentialModel;
import org.prirovel.kriptakey.keycloak.connection.ClientPreAuth;
import org.prirovel.kriptakey.keycloak.dto.E2EESessKeyCiphertext;
import org.prirovel.kriptakey.keycloak.exception.KKGeneralException;
import org.prirovel.kriptakey.keycloak.resource.qrcode.QRCodeResourceProvider;

/**
 * The "e2ee-certificate" credential: the certificate that KKCS issued for the user's phone key
 * (credential data). As a login input it carries the phone's signature over the QR nonce.
 */
public class CertificateCredentialModel extends CredentialModel implements CredentialInput {
    public static final String TYPE = "e2ee-certificate";

    public static class CertificateCredentialData {
        /**
         * Json.encode writes this field as the key "certificate". Renaming the field changes the
         * JSON and stops stored credentials from decoding.
         */
        public String certificate; /* PEM */
    }

    private CertificateCredentialData certificateCredentialData;
    /**
     * Set only by loadSignatureMetadata, and null on every stored form.
     */
    private QRCodeResourceProvider.ProcessQRCodeLoginRequest.SignatureMetadata signatureMetadata;

    /**
     * The constructor is private, so instances come only from the static factories, and each one
     * has the type set.
     */
    private CertificateCredentialModel() {
        setType(TYPE);
    }

    public static CertificateCredentialModel createFromCredentialModel(CredentialModel credentialModel) {
        CertificateCredentialModel model = new CertificateCredentialModel();
        model.setId(credentialModel.getId());
        model.setUserLabel(credentialModel.getUserLabel());
        model.setCreatedDate(credentialModel.getCreatedDate());
        model.setSecretData(credentialModel.getSecretData());
        model.setCredentialData(credentialModel.getCredentialData());
        // Decodes the credential data again to reach the certificate. Credential data that isn't
        // this JSON makes Json.decodeValue throw, so loading that credential fails.
        model.certificateCredentialData = Json.decodeValue(credentialModel.getCredentialData(), CertificateCredentialData.class);
        return model;
    }

    public static CertificateCredentialModel createFromCertificate(String certificate) {
        CertificateCredentialModel model = new CertificateCredentialModel();
        model.certificateCredentialData = new CertificateCredentialData();
        model.certificateCredentialData.certificate = certificate;
        model.setCredentialData(Json.encode(model.certificateCredentialData));
        // No secret is kept for this type; "{}" keeps the secret data valid JSON.
        model.setSecretData("{}");
        return model;
    }

    /**
     * KKCS decrypts the CSR sent with the E2EE session key and issues its certificate.
     */
    public static CertificateCredentialModel createFromE2EEWithSessionKey(E2EESessKeyCiphertext encryptedCSR) throws KKGeneralException {
        // A KKGeneralException from KKCS propagates to the caller. On success the model has no id
        // yet; CertificateCredentialProvider.createCredential reuses the old id or lets storage
        // assign one.
        return createFromCertificate(ClientPreAuth.getInstance().generateE2EECertificate(encryptedCSR));
    }

    public static CertificateCredentialModel loadSignatureMetadata(QRCodeResourceProvider.ProcessQRCodeLoginRequest.SignatureMetadata signatureMetadata) {
        // The model has no certificate data, so getCertificateCredentialData returns null on it.
        CertificateCredentialModel model = new CertificateCredentialModel();
        model.signatureMetadata = signatureMetadata;
        return model;
    }

    public String getCertificateCredentialData() {
        return certificateCredentialData == null ? null : certificateCredentialData.certificate;
    }

    public QRCodeResourceProvider.ProcessQRCodeLoginRequest.SignatureMetadata getSignatureMetadata() {
        return signatureMetadata;
    }

    @Override
    public String getCredentialId() {
        return getId();
    }

    @Override
    public String getChallengeResponse() {
        // For example, an input built by loadSignatureMetadata returns the phone's signature,
        // while a stored model returns its PEM.
        return signatureMetadata == null ? getCertificateCredentialData() : signatureMetadata.signature;
    }
}
