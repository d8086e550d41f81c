/*
 * Runs a Keycloak required action that lets a user replace their E2EE certificate:
 * requiredActionChallenge renders the form, and processAction handles the posted, encrypted
 * certificate signing request. The request is parsed into an E2EESessKeyCiphertext, the submitted
 * username is matched against the current user, and a CertificateCredentialModel built from it is
 * stored through the user's credential manager. Most outcomes after parsing are also written to
 * the QR-code SessionManager entry keyed by the ciphertext's e2eeSessionId, as SUCCESS with the
 * model or as FAILED. Every rejected step re-renders the same form with an error.
 */
package org.prirovel.kriptakey.keycloak.requiredactions;

import com.fasterxml.jackson.core.JsonProcessingException;

import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.Response;

import org.keycloak.authentication.AuthenticatorUtil;
import org.keycloak.authentication.InitiatedActionSupport;
import org.keycloak.authentication.RequiredActionContext;
import org.keycloak.authentication.RequiredActionProvider;
import org.keycloak.events.Details;
import org.keycloak.events.Errors;
import org.keycloak.events.EventBuilder;
import org.keycloak.events.EventType;
import org.keycloak.models.ModelException;
import org.keycloak.models.UserModel;
import org.keycloak.models.utils.FormMessage;
import org.keycloak.services.validation.Validation;
import org.keycloak.sessions.AuthenticationSessionModel;
import org.prirovel.kriptakey.keycloak.credential.CertificateCredentialModel;
import org.prirovel.kriptakey.keycloak.dto.E2EESessKeyCiphertext;
import org.prirovel.kriptakey.keycloak.exception.KKGeneralException;
import org.prirovel.kriptakey.keycloak.resource.qrcode.QRCodeResourceProviderFactory;
import org.prirovel.kriptakey.keycloak.resource.qrcode.SessionManager;

public class UpdateCertificateProvider implements RequiredActionProvider {
    public static final String FORM_NAME = "update-e2ee-certificate.ftl";
    public static final String REQUIRED_ACTION_NAME = "kki-up-e2ee-cert";

    @Override
    public InitiatedActionSupport initiatedActionSupport() {
        return InitiatedActionSupport.SUPPORTED;
    }

    @Override
    public void close() {
    }

    @Override
    public void evaluateTriggers(RequiredActionContext context) {
    }

    @Override
    public void requiredActionChallenge(RequiredActionContext context) {
        // The form template receives the proxied port as text; every error path below sets it
        // again before re-rendering the same form.
        context.form().setAttribute("wsport", QRCodeResourceProviderFactory.proxiedPort.toString());
        Response challenge = context.form().createForm(FORM_NAME);
        context.challenge(challenge);
    }

    @Override
    public void processAction(RequiredActionContext context) {
        EventBuilder event = context.getEvent();
        AuthenticationSessionModel authSession = context.getAuthenticationSession();
        UserModel user = context.getUser();
        MultivaluedMap<String, String> formData = context.getHttpRequest().getDecodedFormParameters();

        // The event is typed before any early exit, so the error clone below inherits the
        // credential-type detail.
        event.event(EventType.UPDATE_CREDENTIAL).detail(Details.CREDENTIAL_TYPE, "e2ee-certificate");

        // Cancel is honoured before any input is read, so nothing is validated and no QR session
        // is marked.
        if (formData.containsKey("cancel-aia")) {
            // cancel button user input
            context.failure("Action cancelled");
            return;
        }

        String username = formData.getFirst("username");
        String encryptedCSR = formData.getFirst("encrypted-csr");

        // A clone is used so that logging an error does not change the event type of the original
        // builder.
        EventBuilder errorEvent = event.clone().event(EventType.UPDATE_CREDENTIAL_ERROR)
                .client(authSession.getClient())
                .user(authSession.getAuthenticatedUser());


        // Nothing has been decoded yet, so there is no E2EE session id and the QR session is left
        // untouched on this path.
        if (Validation.isBlank(encryptedCSR)) {
            context.form().setAttribute("wsport", QRCodeResourceProviderFactory.proxiedPort.toString());
            Response challenge = context.form()
                    .addError(new FormMessage("csr", "Please specify E2EE Certificate Signing Request"))
                    .createForm(FORM_NAME);
            context.challenge(challenge);

            errorEvent.error(Errors.INVALID_INPUT);
            return;
        }

        E2EESessKeyCiphertext decodedEncryptedCSR;

        try {
            // The posted value is JSON text, and parsing it yields the e2eeSessionId that the
            // later failure paths use to find the QR session.
            decodedEncryptedCSR = E2EESessKeyCiphertext.fromJSON(encryptedCSR);
        } catch (JsonProcessingException e) {
            context.form().setAttribute("wsport", QRCodeResourceProviderFactory.proxiedPort.toString());
            Response challenge = context.form()
                    .addError(new FormMessage("csr", "Failed to decode E2EE Certificate Signing Request"))
                    .createForm(FORM_NAME);
            context.challenge(challenge);
            errorEvent.error(Errors.INVALID_INPUT);
            return;
        }

        // The username checks run only after decoding, so a failure here can also mark the QR
        // session of that E2EE session as FAILED.
        if (Validation.isBlank(username)) {
            context.form().setAttribute("wsport", QRCodeResourceProviderFactory.proxiedPort.toString());
            Response challenge = context.form()
                    .addError(new FormMessage(UserModel.USERNAME, "Please specify username"))
                    .createForm(FORM_NAME);
            context.challenge(challenge);

            errorEvent.error(Errors.USERNAME_MISSING);

            QRCodeResourceProviderFactory.sessionManager.getSession(decodedEncryptedCSR.e2eeSessionId)
                    .setSessionProcessed(SessionManager.SessionProcessedStatus.FAILED);

            return;
        }

        // The comparison is an exact, case-sensitive String.equals against the user being
        // authenticated, so "Alice" submitted for user "alice" ends here.
        if (!username.equals(user.getUsername())) {
            context.form().setAttribute("wsport", QRCodeResourceProviderFactory.proxiedPort.toString());
            Response challenge = context.form()
                    .addError(new FormMessage(UserModel.USERNAME, "Username mismatch"))
                    .createForm(FORM_NAME);
            context.challenge(challenge);

            errorEvent.error(Errors.USER_NOT_FOUND);

            QRCodeResourceProviderFactory.sessionManager.getSession(decodedEncryptedCSR.e2eeSessionId)
                    .setSessionProcessed(SessionManager.SessionProcessedStatus.FAILED);

            return;
        }

        CertificateCredentialModel credentialModel;

        try {
            // Builds the credential from the decrypted CSR; a KKGeneralException is shown to the
            // user as an invalid request.
            credentialModel = CertificateCredentialModel.createFromE2EEWithSessionKey(decodedEncryptedCSR);
        } catch (KKGeneralException e) {
            context.form().setAttribute("wsport", QRCodeResourceProviderFactory.proxiedPort.toString());
            Response challenge = context.form()
                    .addError(new FormMessage("csr", "Invalid Certificate Signing Request"))
                    .createForm(FORM_NAME);
            context.challenge(challenge);
            errorEvent.error(Errors.INVALID_INPUT);

            // The QR session is gone when the E2EE session has expired or is unknown
            SessionManager.SessionData qrSession = QRCodeResourceProviderFactory.sessionManager.getSession(decodedEncryptedCSR.e2eeSessionId);
            if (qrSession != null) {
                qrSession.setSessionProcessed(SessionManager.SessionProcessedStatus.FAILED);
            }
            return;
        }

        // Browsers post "on" for a checked checkbox that has no value attribute. Other sessions
        // are logged out before the credential is stored, so this happens even if the update below
        // fails.
        if ("on".equals(formData.getFirst("logout-sessions"))) {
            AuthenticatorUtil.logoutOtherSessions(context);
        }

        try {
            user.credentialManager().updateCredential(credentialModel);

            // Success is reported to the QR session, together with the stored model, only after
            // updateCredential returns; context.success() follows so the action completes.
            QRCodeResourceProviderFactory.sessionManager.getSession(decodedEncryptedCSR.e2eeSessionId)
                    .setSessionProcessed(SessionManager.SessionProcessedStatus.SUCCESS, credentialModel);
            context.success();
        } catch (ModelException me) {
            errorEvent.detail(Details.REASON, me.getMessage()).error(Errors.INVALID_INPUT);
            context.form().setAttribute("wsport", QRCodeResourceProviderFactory.proxiedPort.toString());

            // A ModelException carries message parameters, which are passed on for formatting; the
            // generic branch below shows only the raw message.
            Response challenge = context.form().setError(me.getMessage(), me.getParameters())
                    .createForm(FORM_NAME);

            context.challenge(challenge);
            QRCodeResourceProviderFactory.sessionManager.getSession(decodedEncryptedCSR.e2eeSessionId)
                    .setSessionProcessed(SessionManager.SessionProcessedStatus.FAILED);
        } catch (Exception ape) {
            errorEvent.detail(Details.REASON, ape.getMessage()).error(Errors.INVALID_INPUT);
            context.form().setAttribute("wsport", QRCodeResourceProviderFactory.proxiedPort.toString());

            Response challenge = context.form().setError(ape.getMessage())
                    .createForm(FORM_NAME);

            context.challenge(challenge);
            QRCodeResourceProviderFactory.sessionManager.getSession(decodedEncryptedCSR.e2eeSessionId)
                    .setSessionProcessed(SessionManager.SessionProcessedStatus.FAILED);
        }
    }
}
