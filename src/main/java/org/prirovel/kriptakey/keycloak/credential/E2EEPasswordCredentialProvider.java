/*
 * Manages a user's "e2ee-password" credential in Keycloak, whose secret is a session-key
 * ciphertext carried by E2EEPasswordCredentialModel. updateCredential decodes the input and passes
 * it to createCredential. createCredential overwrites the current credential in place and, when
 * the realm password policy asks for it, saves the previous value as "e2ee-password-history" and
 * prunes old history. isValid loads the stored credential through getPassword and lets it compare
 * itself with the input ciphertext. getCredentialTypeMetadata offers the "kki-up-e2ee-pwd" action
 * as create or update, depending on whether the user already has one.
 */
package org.prirovel.kriptakey.keycloak.credential;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;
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
import org.keycloak.models.ModelException;
import org.keycloak.models.PasswordPolicy;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;

public class E2EEPasswordCredentialProvider implements CredentialProvider<E2EEPasswordCredentialModel>, CredentialInputUpdater, CredentialInputValidator {

    /**
     * Used only to build the credential type metadata.
     */
    private final KeycloakSession session;
    private static final Logger logger = Logger.getLogger(E2EEPasswordCredentialProvider.class);

    public E2EEPasswordCredentialProvider(KeycloakSession session) {
        this.session = session;
    }

    /**
     * Returns the first "e2ee-password" credential the store yields, or null when there is none;
     * createCredential and isValid only ever use this first entry.
     */
    public E2EEPasswordCredentialModel getPassword(RealmModel realm, UserModel user) {
        List<CredentialModel> passwords = user.credentialManager().getStoredCredentialsByTypeStream("e2ee-password")
                .collect(Collectors.toList());
        if (passwords.isEmpty())
            return null;
        return E2EEPasswordCredentialModel.createFromCredentialModel(passwords.get(0));
    }

    /**
     * Static, so it can be called without a provider; true when the user has at least one
     * "e2ee-password" credential, and never null.
     */
    public static Boolean isPasswordExist(RealmModel realm, UserModel user) {
        return user.credentialManager().getStoredCredentialsByTypeStream("e2ee-password")
                .collect(Collectors.toList()).isEmpty() == false;
    }

    @Override
    public String getType() {
        return "e2ee-password";
    }

    @Override
    public E2EEPasswordCredentialModel getCredentialFromModel(CredentialModel model) {
        return E2EEPasswordCredentialModel.createFromCredentialModel(model);
    }

    @Override
    public CredentialModel createCredential(RealmModel realm, UserModel user, E2EEPasswordCredentialModel credentialModel) {
        PasswordPolicy policy = realm.getPasswordPolicy();

        int expiredPasswordsPolicy = policy.getExpiredPasswords();
        // Negative ages are clamped to 0, so the pruning cutoff below never lies in the future.
        int passwordAgeInDaysPolicy = Math.max(0, policy.getPasswordAgeInDays());

        CredentialModel oldPassword = getPassword(realm, user);

        if (credentialModel.getCreatedDate() == null) {
            credentialModel.setCreatedDate(Time.currentTimeMillis());
        }

        final CredentialModel createdCredential;

        if (oldPassword == null) {
            createdCredential = user.credentialManager().createStoredCredential(credentialModel);
        } else {
            // The new password takes over the id of the current one; the old one is stored as history under a new id.
            credentialModel.setId(oldPassword.getId());
            user.credentialManager().updateStoredCredential(credentialModel);
            createdCredential = credentialModel;

            // History is written only if the policy keeps more than the current password or sets a
            // maximum age; otherwise the previous value is simply overwritten.
            if (expiredPasswordsPolicy > 1 || passwordAgeInDaysPolicy > 0) {
                oldPassword.setId(null);
                oldPassword.setType("e2ee-password-history");
                // oldPassword now holds the stored copy with the id it was stored under, which the
                // pruning filter uses to spare this fresh entry.
                oldPassword = user.credentialManager().createStoredCredential(oldPassword);
            }
        }

        // how many old passwords to keep; 0 if nothing is to be kept
        int passwordHistoryListMaxSize = Math.max(0, expiredPasswordsPolicy - 1);

        // E.g. an age of 90 days puts the cutoff 7,776,000,000 ms before now; an age of 0 puts it
        // at now, so every earlier entry is old enough.
        long passwordMaxAgeMillis = Time.currentTimeMillis() - Duration.ofDays(passwordAgeInDaysPolicy).toMillis();

        final CredentialModel finalOldPassword = oldPassword;

        // History is sorted newest first by start date, and the first passwordHistoryListMaxSize
        // entries are kept. The fresh copy of oldPassword is spared, and the rest are removed only
        // if older than the cutoff. Example: expiredPasswords 3, age 0 and five history entries
        // keep the two newest and remove the other three. Removal runs on the collected list,
        // after the store's stream has been fully read.
        user.credentialManager().getStoredCredentialsByTypeStream("e2ee-password-history")
                .sorted(CredentialModel.comparingByStartDateDesc())
                .skip(passwordHistoryListMaxSize)
                .filter(credential -> !credential.getId().equals(finalOldPassword != null ? finalOldPassword.getId() : null))
                .filter(credential -> {
                    // Entries without a created date count as the oldest possible, so they always
                    // pass the age test.
                    long createdDate = credential.getCreatedDate() == null ? Long.MIN_VALUE : credential.getCreatedDate();
                    return createdDate < passwordMaxAgeMillis;
                }).collect(Collectors.toList())
                .forEach(p -> user.credentialManager().removeStoredCredentialById(p.getId()));
        return createdCredential;
    }

    @Override
    public boolean deleteCredential(RealmModel realm, UserModel user, String credentialId) {
        return user.credentialManager().removeStoredCredentialById(credentialId);
    }

    /**
     * Any created date in the decoded input is overwritten with now. Every failure, including
     * decoding errors, is rethrown as ModelException; on success the result is always true.
     */
    @Override
    public boolean updateCredential(RealmModel realm, UserModel user, CredentialInput input) {
        try {
            E2EEPasswordCredentialModel credentialModel = E2EEPasswordCredentialModel.createFromEncodedSecretData(input.getChallengeResponse());
            credentialModel.setCreatedDate(Time.currentTimeMillis());
            createCredential(realm, user, credentialModel);
            return true;
        } catch (Throwable t) {
            throw new ModelException(t.getMessage(), t);
        }
    }

    /**
     * Exact, case-sensitive match; a null argument throws NullPointerException.
     */
    @Override
    public boolean supportsCredentialType(String credentialType) {
        return credentialType.equals(getType());
    }

    /**
     * Checks whatever type is passed, not only this provider's: true when at least one stored
     * credential of that type exists.
     */
    @Override
    public boolean isConfiguredFor(RealmModel realm, UserModel user, String credentialType) {
        return user.credentialManager().getStoredCredentialsByTypeStream(credentialType)
                .anyMatch(c -> c.getType().equals(credentialType));
    }

    /**
     * Every failure path returns false rather than throwing: wrong input class, null ciphertext,
     * no stored password, a mismatch, or an exception during comparison, which is logged as a
     * warning.
     */
    @Override
    public boolean isValid(RealmModel realm, UserModel user, CredentialInput input) {
        if (!(input instanceof E2EEPasswordCredentialModel)) {
            logger.debug("Expected instance of E2EEPasswordCredentialModel for CredentialInput");
            return false;
        }

        E2EEPasswordCredentialModel inputPassword = (E2EEPasswordCredentialModel) input;
        if (inputPassword.getE2EESessKeyPasswordCiphertext() == null) {
            logger.debugv("Input password was null for user {0} ", user.getUsername());
            return false;
        }

        E2EEPasswordCredentialModel storedPassword = getPassword(realm, user);

        if (storedPassword == null) {
            logger.debugv("No password stored for user {0} ", user.getUsername());
            return false;
        }

        try {
            // The comparison is done by E2EEPasswordCredentialModel.compareTo, which is given only
            // the input's ciphertext.
            boolean isValid = storedPassword.compareTo(inputPassword.getE2EESessKeyPasswordCiphertext());

            if (isValid) {
                return true;
            }

            logger.debugv("Failed password validation for user {0} ", user.getUsername());
            return false;
        } catch (Throwable t) {
            logger.warn("Error when validating user password", t);
            return false;
        }
    }

    @Override
    public CredentialTypeMetadata getCredentialTypeMetadata(CredentialTypeMetadataContext metadataContext) {
        CredentialTypeMetadata.CredentialTypeMetadataBuilder metadataBuilder = CredentialTypeMetadata.builder()
                .type(getType())
                .category(CredentialTypeMetadata.Category.BASIC_AUTHENTICATION)
                .displayName("E2EE Password")
                .helpText("password-help-text")
                .iconCssClass("kcAuthenticatorPasswordClass");

        UserModel user = metadataContext.getUser();
        // A context without a user is treated as not configured and gets the create action.
        if (user != null && user.credentialManager().isConfiguredFor(getType())) {
            metadataBuilder.updateAction("kki-up-e2ee-pwd");
        } else {
            metadataBuilder.createAction("kki-up-e2ee-pwd");
        }
        return metadataBuilder.removeable(false).build(session);
    }

    /**
     * Does nothing, and no type is reported as disableable, so this credential cannot be switched
     * off through these hooks.
     */
    @Override
    public void disableCredentialType(RealmModel realm, UserModel user, String credentialType) {

    }

    @Override
    public Stream<String> getDisableableCredentialTypesStream(RealmModel realm, UserModel user) {
        return Stream.empty();
    }
}
