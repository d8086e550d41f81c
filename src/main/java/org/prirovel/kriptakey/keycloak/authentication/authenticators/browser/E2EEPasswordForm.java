/*
 * Runs the password step of a browser login flow. authenticate either passes a login already
 * marked by the signatureAuthenticated auth note, or renders the password page after ClientPreAuth
 * adds the E2EE metadata. action reads the posted ciphertext and parses it into an
 * E2EESessKeyCiphertext. It then asks the user's credential manager to validate it as an
 * e2ee-password input. Each failure in action records an event and re-renders the page through
 * failureChallenge.
 */
package org.prirovel.kriptakey.keycloak.authentication.authenticators.browser;

import com.fasterxml.jackson.core.JsonProcessingException;

import jakarta.ws.rs.core.MultivaluedMap;

import org.keycloak.authentication.AuthenticationFlowContext;
import org.keycloak.authentication.AuthenticationFlowError;
import org.keycloak.authentication.Authenticator;
import org.keycloak.forms.login.LoginFormsProvider;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.keycloak.models.utils.FormMessage;
import org.prirovel.kriptakey.keycloak.connection.ClientPreAuth;
import org.prirovel.kriptakey.keycloak.credential.E2EEPasswordCredentialModel;
import org.prirovel.kriptakey.keycloak.credential.E2EEPasswordCredentialProvider;
import org.prirovel.kriptakey.keycloak.dto.E2EESessKeyCiphertext;
import org.prirovel.kriptakey.keycloak.requiredactions.UpdateE2EEPasswordFactory;

/**
 * Password step with the E2EE password: the page encrypts the typed password with the E2EE
 * session it is given and posts it as "e2ee-password"; the user's credential manager checks it.
 * A login already signed by QR passes.
 */
public class E2EEPasswordForm implements Authenticator {

    /**
     * The same template is rendered for the first challenge and for every retry.
     */
    public static final String FORM_NAME = "e2ee-login-password.ftl";

    @Override
    public void close() {
    }

    @Override
    public void authenticate(AuthenticationFlowContext context) {
        // Only the exact string "true" skips the password. Any other value, or a missing note,
        // goes on to show the form.
        if ("true".equals(context.getAuthenticationSession().getAuthNote("signatureAuthenticated"))) {
            context.success();
            return;
        }
        // On false this returns without calling challenge, success or failure on the context.
        if (!ClientPreAuth.FlowContextHelper.addE2EEMetadataAttribute(context)) {
            // Error in retrieving E2EE metadata
            return;
        }
        context.challenge(context.form().createForm(FORM_NAME));
    }

    @Override
    public void action(AuthenticationFlowContext context) {
        MultivaluedMap<String, String> formData = context.getHttpRequest().getDecodedFormParameters();
        String encryptedPassword = formData.getFirst("e2ee-password");

        // A null field and an empty field are treated alike. The event names the user the flow
        // already identified, which requiresUser guarantees is set.
        if (encryptedPassword == null || encryptedPassword.isEmpty()) {
            context.getEvent().user(context.getUser());
            context.getEvent().error("password_missing");
            failureChallenge(context, AuthenticationFlowError.INVALID_CREDENTIALS, "Password cannot be empty");
            return;
        }

        E2EESessKeyCiphertext decodedPassword;
        try {
            // The field must hold JSON. Malformed JSON is reported as invalid_input, not as a
            // wrong password, though both end in INVALID_CREDENTIALS.
            decodedPassword = E2EESessKeyCiphertext.fromJSON(encryptedPassword);
        } catch (JsonProcessingException e) {
            context.getEvent().user(context.getUser());
            context.getEvent().error("invalid_input");
            failureChallenge(context, AuthenticationFlowError.INVALID_CREDENTIALS, "Failed to decode E2EE password");
            return;
        }

        // The credential manager routes the input by its type, e2ee-password. The model built here
        // carries only the session-key ciphertext, with no id and no secret data.
        if (!context.getUser().credentialManager().isValid(E2EEPasswordCredentialModel.createFromE2EESessKeyCiphertext(decodedPassword))) {
            context.getEvent().user(context.getUser());
            context.getEvent().error("invalid_user_credentials");
            failureChallenge(context, AuthenticationFlowError.INVALID_CREDENTIALS, "Invalid password");
            return;
        }
        context.success();
    }

    /**
     * Shows the form again with the error and a fresh E2EE session.
     */
    private void failureChallenge(AuthenticationFlowContext context, AuthenticationFlowError error, String message) {
        // Binding the current execution id makes the re-rendered form post back to this same step.
        LoginFormsProvider form = context.form().setExecution(context.getExecution().getId());
        form.addError(new FormMessage("password", message));
        // On false the method returns before failureChallenge. The error added above is then never
        // rendered and no failure is recorded.
        if (!ClientPreAuth.FlowContextHelper.addE2EEMetadataAttribute(context)) {
            // Error in retrieving E2EE metadata
            return;
        }
        context.failureChallenge(error, form.createForm(FORM_NAME));
    }

    @Override
    public boolean requiresUser() {
        return true;
    }

    @Override
    public boolean configuredFor(KeycloakSession session, RealmModel realm, UserModel user) {
        // Only whether an e2ee-password credential is stored decides if this step applies to the
        // user.
        return E2EEPasswordCredentialProvider.isPasswordExist(realm, user);
    }

    /**
     * A user without an E2EE password sets one with the required action.
     */
    @Override
    public void setRequiredActions(KeycloakSession session, RealmModel realm, UserModel user) {
        user.addRequiredAction(UpdateE2EEPasswordFactory.PROVIDER_ID);
    }
}
