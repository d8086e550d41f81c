package org.prirovel.kriptakey.keycloak.authentication.authenticators.browser;

import io.vertx.core.json.DecodeException;
import io.vertx.core.json.Json;

import jakarta.ws.rs.core.MultivaluedHashMap;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.Response;

import java.util.Objects;

import org.keycloak.authentication.AuthenticationFlowContext;
import org.keycloak.authentication.AuthenticationFlowError;
import org.keycloak.authentication.authenticators.broker.AbstractIdpAuthenticator;
import org.keycloak.authentication.authenticators.broker.util.SerializedBrokeredIdentityContext;
import org.keycloak.authentication.authenticators.browser.AbstractUsernameFormAuthenticator;
import org.keycloak.forms.login.LoginFormsProvider;
import org.keycloak.forms.login.freemarker.model.LoginBean;
import org.keycloak.models.IdentityProviderModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.keycloak.models.utils.FormMessage;
import org.keycloak.protocol.oidc.OIDCLoginProtocol;
import org.keycloak.services.managers.AuthenticationManager;
import org.keycloak.services.messages.Messages;
import org.keycloak.sessions.AuthenticationSessionModel;
import org.prirovel.kriptakey.keycloak.credential.CertificateCredentialModel;
import org.prirovel.kriptakey.keycloak.credential.CertificateCredentialProvider;
import org.prirovel.kriptakey.keycloak.resource.qrcode.QRCodeResourceProvider;
import org.prirovel.kriptakey.keycloak.resource.qrcode.QRCodeResourceProviderFactory;
import org.prirovel.kriptakey.keycloak.resource.qrcode.SessionManager;

/**
 * Username login form that also accepts a QR-based signature login. Every response is rendered
 * from FORM_NAME and carries the "wsport" attribute.
 */
public class UsernameQRForm extends AbstractUsernameFormAuthenticator {

    public static final String FORM_NAME = "e2ee-login-username.ftl";
    private final KeycloakSession session;

    public UsernameQRForm(KeycloakSession session) {
        this.session = session;
    }

    public void action(AuthenticationFlowContext context) {
        // Set before any branch, so every form rendered from this action carries the port,
        // including the early failure returns.
        context.form().setAttribute("wsport", QRCodeResourceProviderFactory.proxiedPort.toString());
        MultivaluedMap<String, String> formData = context.getHttpRequest().getDecodedFormParameters();

        /* handle cancel button */
        if (formData.containsKey("cancel")) {
            context.cancelLogin();
            return;
        }

        /* 
           handle QR signature form,
           sent with the added parameters
           "qr-username" and "signature-metadata"
        */
        if (formData.containsKey("qr-username") && formData.containsKey("signature-metadata")) {
            validateQR(context, formData);
            return;
        }

        /* handle form where user input the username on form */
        if (!validateForm(context, formData)) {
            return;
        }
        context.success();
    }

    /**
     * Skips the form when the user is already known and has no linked identity provider other than
     * the one in the current brokered context.
     */
    public void authenticate(AuthenticationFlowContext context) {
        if (context.getUser() != null && !hasLinkedBrokers(context)) {
            // if we already have the user, continue!
            context.success();
        }
        else {
            MultivaluedMap<String, String> formData = new MultivaluedHashMap<>();
            Response challengeResponse = challenge(context, formData);
            context.challenge(challengeResponse);
        }
    }

    protected Boolean validateForm(AuthenticationFlowContext context, MultivaluedMap<String, String> formData) {
        return validateUser(context, formData);
    }

    /**
     * Step order matters. The metadata is decoded before the username is checked because its
     * sessionId is needed to mark the QR session FAILED. The two metadata failures cannot mark any
     * session.
     */
    private void validateQR(AuthenticationFlowContext context, MultivaluedMap<String, String> formData) {
        String username = formData.getFirst("qr-username");
        String signatureMetadata = formData.getFirst("signature-metadata");

        if (signatureMetadata == null || signatureMetadata.isEmpty()) {
            context.getEvent().error("invalid_input");
            addDefaultAttribute(context, formData);

            LoginFormsProvider form = context.form().setExecution(context.getExecution().getId());
            form.addError(new FormMessage("signatureMetadata", "Signature metadata cannot be blank"));
            context.failureChallenge(AuthenticationFlowError.INVALID_CREDENTIALS, form.createForm(FORM_NAME));
            return ;
        }

        QRCodeResourceProvider.ProcessQRCodeLoginRequest.SignatureMetadata decodedSignatureMetadata;
        try {
            decodedSignatureMetadata = Json.decodeValue(signatureMetadata, QRCodeResourceProvider.ProcessQRCodeLoginRequest.SignatureMetadata.class);
        } catch (DecodeException e) {
            context.getEvent().error("invalid_input");
            addDefaultAttribute(context, formData);

            LoginFormsProvider form = context.form().setExecution(context.getExecution().getId());
            form.addError(new FormMessage("signatureMetadata", "Failed to decode signature metadata"));
            context.failureChallenge(AuthenticationFlowError.INVALID_CREDENTIALS, form.createForm(FORM_NAME));
            return ;
        }

        if (username == null || username.isEmpty()) {
            context.getEvent().error("username_missing");
            addDefaultAttribute(context, formData);

            LoginFormsProvider form = context.form().setExecution(context.getExecution().getId());
            form.addError(new FormMessage("qrUsername", "Username cannot be blank"));
            // Records the failed outcome on the QR session identified by the decoded sessionId.
            QRCodeResourceProviderFactory.sessionManager.getSession(decodedSignatureMetadata.sessionId).setSessionProcessed(SessionManager.SessionProcessedStatus.FAILED);
            context.failureChallenge(AuthenticationFlowError.UNKNOWN_USER, form.createForm(FORM_NAME));
            return ;
        }

        // validateUser reads the username from the "username" form field. On success it sets the
        // context user, which the steps below read.
        formData.add("username", username);
        if (!validateUser(context, formData)) {
            context.getEvent().error("user_not_found");
            addDefaultAttribute(context, formData);

            LoginFormsProvider form = context.form().setExecution(context.getExecution().getId());
            form.addError(new FormMessage("qrUsername", "Invalid username"));
            QRCodeResourceProviderFactory.sessionManager.getSession(decodedSignatureMetadata.sessionId).setSessionProcessed(SessionManager.SessionProcessedStatus.FAILED);
            context.failureChallenge(AuthenticationFlowError.INVALID_USER, form.createForm(FORM_NAME));
            return ;
        }

        RealmModel realm = context.getRealm();
        UserModel user = context.getUser();

        /* the user must have a certificate bound before the signature can be checked */
        if (!CertificateCredentialProvider.isCertificateExist(realm, user)) {
            context.getEvent().user(user);
            context.getEvent().error("credential_not_found");
            addDefaultAttribute(context, formData);

            LoginFormsProvider form = context.form().setExecution(context.getExecution().getId());
            form.addError(new FormMessage("encryptedSignature", "No certificate bound to this user"));
            QRCodeResourceProviderFactory.sessionManager.getSession(decodedSignatureMetadata.sessionId).setSessionProcessed(SessionManager.SessionProcessedStatus.FAILED);
            // Unlike the other failures, this uses forceChallenge rather than failureChallenge, so
            // it is not reported as an authentication failure.
            context.forceChallenge(form.createForm(FORM_NAME));
            return ;
        }

        // Reached only for a known user who has a certificate bound.
        CertificateCredentialModel encryptedSignatureInput = CertificateCredentialModel.loadSignatureMetadata(decodedSignatureMetadata);

        CertificateCredentialProvider certificateCredentialProvider = new CertificateCredentialProvider(session);
        if (!certificateCredentialProvider.isValid(realm, user, encryptedSignatureInput)) {
            context.getEvent().user(user);
            context.getEvent().error("invalid_user_credentials");
            addDefaultAttribute(context, formData);

            LoginFormsProvider form = context.form().setExecution(context.getExecution().getId());
            form.addError(new FormMessage("encryptedSignature", "Signature not verified"));
            QRCodeResourceProviderFactory.sessionManager.getSession(decodedSignatureMetadata.sessionId).setSessionProcessed(SessionManager.SessionProcessedStatus.FAILED);
            context.failureChallenge(AuthenticationFlowError.INVALID_CREDENTIALS, form.createForm(FORM_NAME));
            return ;
        }

        context.setUser(user);
        // The note is set before success, so later executions in this authentication session can
        // see that the signature was verified.
        context.getAuthenticationSession().setAuthNote("signatureAuthenticated", "true");
        // Marks the QR session SUCCESS only after the signature check passes.
        QRCodeResourceProviderFactory.sessionManager.getSession(decodedSignatureMetadata.sessionId).setSessionProcessed(SessionManager.SessionProcessedStatus.SUCCESS);
        context.success();
    }

    /**
     * addDefaultAttribute may add a login hint or remember-me username to formData. It therefore
     * runs before the emptiness check, so prefilled values reach the form.
     */
    protected Response challenge(AuthenticationFlowContext context, MultivaluedMap<String, String> formData) {
        addDefaultAttribute(context, formData);

        LoginFormsProvider forms = context.form();
        if (!formData.isEmpty()) {
            forms.setFormData(formData);
        }
        return forms.createForm(FORM_NAME);
    }

    @Override
    protected Response challenge(AuthenticationFlowContext context, String error, String field) {
        // A fresh map is used, so the only prefill is the login hint or remember-me username.
        addDefaultAttribute(context, new MultivaluedHashMap<>());

        LoginFormsProvider form = context.form().setExecution(context.getExecution().getId());
        if (error != null) {
            if (field != null) {
                form.addError(new FormMessage(field, error));
            } else {
                form.setError(error);
            }
        }
        return createLoginForm(form);
    }

    @Override
    protected Response createLoginForm(LoginFormsProvider form) {
        return form.createForm(FORM_NAME);
    }

    @Override
    protected String getDefaultChallengeMessage(AuthenticationFlowContext context) {
        if (context.getRealm().isLoginWithEmailAllowed()) {
            return Messages.INVALID_USERNAME_OR_EMAIL;
        }
        return Messages.INVALID_USERNAME;
    }

    /**
     * Returns true if the user has a federated identity whose provider differs from the one in the
     * current brokered context. Links whose alias no longer resolves to a provider are ignored.
     * With no brokered context, any resolvable link counts.
     */
    private Boolean hasLinkedBrokers(AuthenticationFlowContext context) {
        KeycloakSession session = context.getSession();
        UserModel user = context.getUser();
        if (user == null) return false;

        AuthenticationSessionModel authSession = context.getAuthenticationSession();
        SerializedBrokeredIdentityContext serializedCtx = SerializedBrokeredIdentityContext.readFromAuthenticationSession(authSession,
                AbstractIdpAuthenticator.BROKERED_CONTEXT_NOTE);
        IdentityProviderModel existingIdp = (serializedCtx == null) ? null
                : serializedCtx.deserialize(session, authSession).getIdpConfig();

        return session.users().getFederatedIdentitiesStream(session.getContext().getRealm(), user)
                .map(fedIdentity -> session.identityProviders().getByAlias(fedIdentity.getIdentityProvider()))
                .filter(Objects::nonNull)
                .anyMatch(idpModel ->
                        existingIdp == null || !Objects.equals(existingIdp.getAlias(), idpModel.getAlias())
                );
    }

    /**
     * When the user is known, the username is hidden, registration is disabled and the note is
     * set. Otherwise the note is removed, so it does not persist from an earlier pass. A login
     * hint takes precedence over the remember-me username, and "rememberMe" is checked only for
     * the remember-me path.
     */
    private void addDefaultAttribute(AuthenticationFlowContext context, MultivaluedMap<String, String> formData) {
        String loginHint = context.getAuthenticationSession().getClientNote(OIDCLoginProtocol.LOGIN_HINT_PARAM);
        String rememberMeUsername = AuthenticationManager.getRememberMeUsername(context.getSession());

        if (context.getUser() != null) {
            LoginFormsProvider form = context.form();
            form.setAttribute(LoginFormsProvider.USERNAME_HIDDEN, true);
            form.setAttribute(LoginFormsProvider.REGISTRATION_DISABLED, true);
            context.getAuthenticationSession().setAuthNote(AbstractUsernameFormAuthenticator.USER_SET_BEFORE_USERNAME_PASSWORD_AUTH, "true");
        } else {
            context.getAuthenticationSession().removeAuthNote(AbstractUsernameFormAuthenticator.USER_SET_BEFORE_USERNAME_PASSWORD_AUTH);
            if (loginHint != null || rememberMeUsername != null) {
                if (loginHint != null) {
                    formData.add(AuthenticationManager.FORM_USERNAME, loginHint);
                } else {
                    formData.add(AuthenticationManager.FORM_USERNAME, rememberMeUsername);
                    formData.add("rememberMe", "on");
                }
            }
        }
        context.form().setAttribute("login", new LoginBean(formData));
        context.form().setAttribute("wsport", QRCodeResourceProviderFactory.proxiedPort.toString());
    }

    /**
     * Runs before a user is identified; the user is established here.
     */
    public boolean requiresUser() {
        return false;
    }

    /**
     * Always offered, regardless of user or realm.
     */
    public boolean configuredFor(KeycloakSession session, RealmModel realm, UserModel user) {
        return true;
    }

    public void setRequiredActions(KeycloakSession session, RealmModel realm, UserModel user) {
    }

    @Override
    public void close() {

    }
}
