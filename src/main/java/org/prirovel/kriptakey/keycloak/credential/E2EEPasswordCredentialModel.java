/*
 * Represents the e2ee-password credential both as stored data and as login input. The stored forms
 * are built from a CredentialModel or a permanent-key ciphertext, and both paths go through
 * createFromEncodedSecretData, which parses the secret data JSON. The input form holds only the
 * session-key ciphertext. compareTo, called on a stored model, sends both ciphertexts to KKCS for
 * comparison.
 */
package org.prirovel.kriptakey.keycloak.credential;

import io.vertx.core.json.Json;

import org.keycloak.credential.CredentialInput;
import org.keycloak.credential.CredentialModel;
import org.prirovel.kriptakey.keycloak.connection.ClientPreAuth;
import org.prirovel.kriptakey.keycloak.dto.E2EEPermaKeyCiphertext;
import org.prirovel.kriptakey.keycloak.dto.E2EESessKeyCiphertext;
import org.prirovel.kriptakey.keycloak.exception.KKGeneralException;

/**
 * The "e2ee-password" credential. The stored form keeps the password encrypted under the KKCS
 * permanent key (secret data, JSON of E2EEPermaKeyCiphertext); the input form carries the
 * password as typed, encrypted with an E2EE session key.
 */
public class E2EEPasswordCredentialModel extends CredentialModel implements CredentialInput {
    public static final String TYPE = "e2ee-password";

    /**
     * Set on stored forms only; compareTo passes it to KKCS.
     */
    private E2EEPermaKeyCiphertext e2eePermaKeyPasswordCiphertext;
    /**
     * Set on input forms only; getE2EESessKeyPasswordCiphertext exposes it.
     */
    private E2EESessKeyCiphertext e2eeSessKeyPasswordCiphertext;

    private E2EEPasswordCredentialModel() {
        setType(TYPE);
    }

    public static E2EEPasswordCredentialModel createFromCredentialModel(CredentialModel credentialModel) {
        E2EEPasswordCredentialModel model = createFromEncodedSecretData(credentialModel.getSecretData());
        model.setId(credentialModel.getId());
        // Copies the type from the source model, replacing the one the constructor set.
        model.setType(credentialModel.getType());
        model.setUserLabel(credentialModel.getUserLabel());
        model.setCreatedDate(credentialModel.getCreatedDate());
        model.setCredentialData(credentialModel.getCredentialData());
        return model;
    }

    public static E2EEPasswordCredentialModel createFromEncodedSecretData(String secretData) {
        E2EEPasswordCredentialModel model = new E2EEPasswordCredentialModel();
        // Secret data that isn't E2EEPermaKeyCiphertext JSON makes Json.decodeValue throw.
        model.e2eePermaKeyPasswordCiphertext = Json.decodeValue(secretData, E2EEPermaKeyCiphertext.class);
        model.setSecretData(secretData);
        // The credential data is an empty JSON object; all the content lives in the secret data.
        model.setCredentialData("{}");
        return model;
    }

    public static E2EEPasswordCredentialModel createFromE2EEPermaKeyCiphertext(E2EEPermaKeyCiphertext ciphertext) {
        // Encoding first and then parsing again keeps the secret-data string and the parsed field
        // in step.
        return createFromEncodedSecretData(Json.encode(ciphertext));
    }

    public static E2EEPasswordCredentialModel createFromE2EESessKeyCiphertext(E2EESessKeyCiphertext ciphertext) {
        // This model has no id, secret data or credential data. E2EEPasswordForm.action builds it
        // only to pass to isValid.
        E2EEPasswordCredentialModel model = new E2EEPasswordCredentialModel();
        model.e2eeSessKeyPasswordCiphertext = ciphertext;
        return model;
    }

    public E2EESessKeyCiphertext getE2EESessKeyPasswordCiphertext() {
        return e2eeSessKeyPasswordCiphertext;
    }

    /**
     * True when the session-key ciphertext holds the same password as this stored one; KKCS
     * decrypts and compares both.
     */
    public boolean compareTo(E2EESessKeyCiphertext input) throws KKGeneralException {
        return ClientPreAuth.getInstance().passwordAuthentication(input, e2eePermaKeyPasswordCiphertext);
    }

    @Override
    public String getCredentialId() {
        return getId();
    }

    @Override
    public String getChallengeResponse() {
        // Returns the stored secret-data JSON. On an input-form model it is unset.
        return getSecretData();
    }
}
