/*
 * Sets the user's E2EE password credential without this server handling the password in the clear.
 * Each challenge first attaches fresh E2EE session metadata to the flow, then renders the form.
 * processAction reads the encrypted password from the e2ee-password field, decodes the JSON and
 * has ClientPreAuth re-encrypt it to the permanent key. It then may log out other sessions and
 * hands the result to the credential manager. A failing step re-renders the form with an error and
 * records an UPDATE_CREDENTIAL_ERROR event instead of calling success.
 */
package org.prirovel.kriptakey.keycloak.requiredactions;

import com.fasterxml.jackson.core.JsonProcessingException;

import jakarta.ws.rs.core.MultivaluedMap;

import org.keycloak.authentication.AuthenticatorUtil;
import org.keycloak.authentication.InitiatedActionSupport;
import org.keycloak.authentication.RequiredActionContext;
import org.keycloak.authentication.RequiredActionProvider;
import org.keycloak.events.Details;
import org.keycloak.events.Errors;
import org.keycloak.events.EventBuilder;
import org.keycloak.events.EventType;
import org.keycloak.forms.login.LoginFormsProvider;
import org.keycloak.models.Constants;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.ModelException;
import org.keycloak.models.RealmModel;
import org.keycloak.models.RequiredActionConfigModel;
import org.keycloak.models.UserModel;
import org.keycloak.models.utils.FormMessage;
import org.keycloak.services.validation.Validation;
import org.keycloak.sessions.AuthenticationSessionModel;
import org.prirovel.kriptakey.keycloak.connection.ClientPreAuth;
import org.prirovel.kriptakey.keycloak.credential.E2EEPasswordCredentialModel;
import org.prirovel.kriptakey.keycloak.dto.E2EEPermaKeyCiphertext;
import org.prirovel.kriptakey.keycloak.dto.E2EESessKeyCiphertext;
import org.prirovel.kriptakey.keycloak.exception.KKGeneralException;

/**
 * Required action that sets or changes the E2EE password. The page encrypts the new password with
 * the E2EE session it is given; KKCS re-encrypts it to the permanent key before it is stored.
 */
public class UpdateE2EEPasswordProvider implements RequiredActionProvider {
    public static final String FORM_NAME = "update-e2ee-password.ftl";

    private final KeycloakSession session;

    public UpdateE2EEPasswordProvider(KeycloakSession session) {
        this.session = session;
    }

    /**
     * The max_auth_age config in seconds; 300 when it is not set.
     */
    public static int parseMaxAuthAge(RequiredActionConfigModel model) throws NumberFormatException {
        String maxAuthAge = model.getConfigValue(Constants.MAX_AUTH_AGE_KEY);
        // When the value is set but is not an integer, the NumberFormatException reaches the
        // caller.
        return maxAuthAge == null ? Constants.KC_ACTION_MAX_AGE : Integer.parseInt(maxAuthAge);
    }

    @Override
    public InitiatedActionSupport initiatedActionSupport() {
        return InitiatedActionSupport.SUPPORTED;
    }

    /**
     * The realm's maximum authentication age password policy first, then this action's config.
     */
    @Override
    public int getMaxAuthAge(KeycloakSession session) {
        // Without a session there is no realm to read, so the default applies.
        if (session == null) {
            return Constants.KC_ACTION_MAX_AGE;
        }
        RealmModel realm = session.getContext().getRealm();
        int maxAge = realm.getPasswordPolicy().getMaxAuthAge();
        // A negative policy value means the realm sets none, and only then is the action config
        // read; a policy of 0 is returned as it is.
        if (maxAge >= 0) {
            return maxAge;
        }
        // The action config is found by the factory's provider id; when there is none, the default
        // applies.
        RequiredActionConfigModel configModel = realm.getRequiredActionConfigByAlias(UpdateE2EEPasswordFactory.PROVIDER_ID);
        return configModel == null ? Constants.KC_ACTION_MAX_AGE : parseMaxAuthAge(configModel);
    }

    @Override
    public void close() {
    }

    @Override
    public void evaluateTriggers(RequiredActionContext context) {
    }

    @Override
    public void requiredActionChallenge(RequiredActionContext context) {
        challenge(context, null);
    }

    /**
     * Every render gets a fresh E2EE session; on failure the action has already failed.
     */
    private void challenge(RequiredActionContext context, FormMessage error) {
        // Returning before the form means this call sets no challenge, so the page is never shown
        // without E2EE metadata.
        if (!ClientPreAuth.FlowContextHelper.addE2EEMetadataAttribute(context)) {
            return;
        }
        // error is null on the first render and is set when processAction re-renders after a
        // failure.
        LoginFormsProvider form = context.form().setAttribute("username", context.getUser().getUsername());
        if (error != null) {
            form.addError(error);
        }
        context.challenge(form.createForm(FORM_NAME));
    }

    @Override
    public void processAction(RequiredActionContext context) {
        EventBuilder event = context.getEvent();
        AuthenticationSessionModel authSession = context.getAuthenticationSession();
        UserModel user = context.getUser();
        MultivaluedMap<String, String> formData = context.getHttpRequest().getDecodedFormParameters();

        // The credential type is set before any check, so the cloned error event carries it as
        // well.
        event.event(EventType.UPDATE_CREDENTIAL).detail(Details.CREDENTIAL_TYPE, E2EEPasswordCredentialModel.TYPE);
        // A separate clone, so recording an error on it leaves the main event unchanged.
        EventBuilder errorEvent = event.clone().event(EventType.UPDATE_CREDENTIAL_ERROR)
                .client(authSession.getClient())
                .user(authSession.getAuthenticatedUser());

        String encryptedPassword = formData.getFirst("e2ee-password");
        // A missing or blank field shows "Please specify password" and logs PASSWORD_MISSING; like
        // every failure branch below, it returns without calling success.
        if (Validation.isBlank(encryptedPassword)) {
            challenge(context, new FormMessage(Validation.FIELD_PASSWORD, "Please specify password"));
            errorEvent.error(Errors.PASSWORD_MISSING);
            return;
        }

        E2EESessKeyCiphertext decodedPassword;
        try {
            // The field holds JSON for a session-key ciphertext; malformed JSON is reported as
            // INVALID_INPUT instead of being thrown.
            decodedPassword = E2EESessKeyCiphertext.fromJSON(encryptedPassword);
        } catch (JsonProcessingException e) {
            challenge(context, new FormMessage(Validation.FIELD_PASSWORD, "Failed to decode E2EE password"));
            errorEvent.error(Errors.INVALID_INPUT);
            return;
        }

        E2EEPermaKeyCiphertext permaKeyPassword;
        try {
            // KKCS turns the session-key ciphertext into one under the permanent key.
            // RuntimeException is caught as well, so any failure here becomes a form error with
            // its message as the event REASON.
            permaKeyPassword = ClientPreAuth.getInstance().reencryptE2EEPassword(decodedPassword);
        } catch (KKGeneralException | RuntimeException e) {
            challenge(context, new FormMessage(Validation.FIELD_PASSWORD, "Failed to process E2EE password"));
            errorEvent.detail(Details.REASON, e.getMessage()).error(Errors.PASSWORD_REJECTED);
            return;
        }

        // Logout happens only when the checkbox value is exactly "on". It runs before the
        // credential is stored, so a later storage failure still leaves the other sessions logged
        // out.
        if ("on".equals(formData.getFirst("logout-sessions"))) {
            AuthenticatorUtil.logoutOtherSessions(context);
        }

        try {
            // The credential model is built from the permanent-key ciphertext, and success ends
            // the action only if the update does not throw.
            user.credentialManager().updateCredential(E2EEPasswordCredentialModel.createFromE2EEPermaKeyCiphertext(permaKeyPassword));
            context.success();
        } catch (ModelException me) {
            errorEvent.detail(Details.REASON, me.getMessage()).error(Errors.PASSWORD_REJECTED);
            challenge(context, new FormMessage(null, me.getMessage(), me.getParameters()));
        } catch (Exception ape) {
            errorEvent.detail(Details.REASON, ape.getMessage()).error(Errors.PASSWORD_REJECTED);
            challenge(context, new FormMessage(null, ape.getMessage()));
        }
    }
}
