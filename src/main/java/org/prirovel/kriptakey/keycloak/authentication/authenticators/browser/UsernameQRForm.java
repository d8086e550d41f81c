/*
 * Runs the first login step, where a user is identified either by typing a username or by a
 * QR-code login that submits a username together with signature metadata. action sends a posted
 * form down one of two paths. The plain path relies on the Keycloak base-class validateUser.
 * validateQR decodes the metadata, checks that the user has a bound certificate, verifies the
 * signature through CertificateCredentialProvider, and reports each outcome to the matching QR
 * session in QRCodeResourceProviderFactory.sessionManager. A successful QR login sets the
 * "signatureAuthenticated" note, which lets OTPRequestForm and OTPVerifyForm pass. Each form built
 * here gets the login bean and the "wsport" attribute through addDefaultAttribute, and the
 * overridden challenge makes base-class errors use this same template.
 */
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
import org.keycloak.sessions.AuthenticationSessionModel;
import org.prirovel.kriptakey.keycloak.credential.CertificateCredentialModel;
import org.prirovel.kriptakey.keycloak.credential.CertificateCredentialProvider;
import org.prirovel.kriptakey.keycloak.resource.qrcode.QRCodeResourceProvider;
import org.prirovel.kriptakey.keycloak.resource.qrcode.QRCodeResourceProviderFactory;
import org.prirovel.kriptakey.keycloak.resource.qrcode.SessionManager;

public class UsernameQRForm extends AbstractUsernameFormAuthenticator {

    /**
     * Template used for the first display and for each error display of this step.
     */
    public static final String FORM_NAME = "e2ee-login-username.ftl";

    /**
     * Kept only to build a CertificateCredentialProvider when a QR signature is checked.
     */
    private final KeycloakSession session;

    public UsernameQRForm(KeycloakSession session) {
        this.session = session;
    }

    @Override
    public void action(AuthenticationFlowContext context) {
        // Set before any branch, so the port is present whichever form this call ends up showing.
        context.form()
                .setAttribute("wsport", QRCodeResourceProviderFactory.proxiedPort.toString());
        MultivaluedMap<String, String> formData = context.getHttpRequest().getDecodedFormParameters();
        // A posted "cancel" field ends the login before any input is checked.
        if (formData.containsKey("cancel")) {
            context.cancelLogin();
            return;
        }

        // The QR path needs both fields; a form that has only one of them falls through to the
        // plain username check.
        if (formData.containsKey("qr-username") && formData.containsKey("signature-metadata")) {
            // process the QR code input
            validateQR(context, formData);
            return;
        }

        // Directly process the form
        if (!validateForm(context, formData)) {
            return;
        }
        context.success();
    }

    @Override
    public void authenticate(AuthenticationFlowContext context) {
        // A user already set by an earlier step skips the form only when hasLinkedBrokers is
        // false. If that user has other linked providers, the form is shown with the username
        // field hidden by addDefaultAttribute.
        if (context.getUser() != null && !hasLinkedBrokers(context)) {
            // A user is already set and has no linked identity providers,
            // so the challenge is skipped as if this step was done.
            context.success();
            return;
        }

        // The map starts empty; addDefaultAttribute may fill in a username from a login hint or a
        // remember-me cookie.
        MultivaluedMap<String, String> formData = new MultivaluedHashMap<>();
        Response challengeResponse = challenge(context, formData);
        context.challenge(challengeResponse);
    }

    /**
     * Plain-form check; it delegates entirely to the base-class validateUser, which looks up the
     * user and sets it on the context.
     */
    protected Boolean validateForm(AuthenticationFlowContext context, MultivaluedMap<String, String> formData) {
        return validateUser(context, formData);
    }

    private void validateQR(AuthenticationFlowContext context, MultivaluedMap<String, String> formData) {
        String username = formData.getFirst("qr-username");
        String signatureMetadata = formData.getFirst("signature-metadata");
        
        // The metadata is checked and decoded before the username because the failures further
        // down need its sessionId to mark the QR session FAILED. These first two failures have no
        // session id yet and leave the QR session untouched.
        if (signatureMetadata == null || signatureMetadata.isEmpty()) {
            context.getEvent().error("invalid_input");

            addDefaultAttribute(context, formData);
            LoginFormsProvider form = context.form()
                    .setExecution(context.getExecution().getId());
            form.addError(new FormMessage("signatureMetadata", "Signature metadata cannot be blank"));
            context.failureChallenge(AuthenticationFlowError.INVALID_CREDENTIALS,
                    form.createForm(FORM_NAME));
            return;
        }

        QRCodeResourceProvider.ProcessQRCodeLoginRequest.SignatureMetadata decodedSignatureMetadata;
        try {
            // Malformed JSON is reported to the user as invalid credentials and is not rethrown.
            decodedSignatureMetadata = Json.decodeValue(signatureMetadata,
                    QRCodeResourceProvider.ProcessQRCodeLoginRequest.SignatureMetadata.class);
        } catch (DecodeException e) {
            context.getEvent().error("invalid_input");

            addDefaultAttribute(context, formData);
            LoginFormsProvider form = context.form()
                    .setExecution(context.getExecution().getId());
            form.addError(new FormMessage("signatureMetadata", "Failed to decode signature metadata"));
            context.failureChallenge(AuthenticationFlowError.INVALID_CREDENTIALS,
                    form.createForm(FORM_NAME));
            return;
        }

        if (username == null || username.isEmpty()) {
            context.getEvent().error("username_missing");

            addDefaultAttribute(context, formData);
            LoginFormsProvider form = context.form()
                    .setExecution(context.getExecution().getId());
            form.addError(new FormMessage("qrUsername", "Username cannot be blank"));
            QRCodeResourceProviderFactory.sessionManager.getSession(decodedSignatureMetadata.sessionId)
                    .setSessionProcessed(SessionManager.SessionProcessedStatus.FAILED);
            context.failureChallenge(AuthenticationFlowError.UNKNOWN_USER,
                    form.createForm(FORM_NAME));
            return;
        }

        // The scanned name is copied into the standard "username" field because validateUser reads
        // that field; this adds to the request's own form-data map.
        formData.add("username", username);
        if (!validateUser(context, formData)) {
            context.getEvent().error("user_not_found");

            addDefaultAttribute(context, formData);
            LoginFormsProvider form = context.form()
                    .setExecution(context.getExecution().getId());
            form.addError(new FormMessage("qrUsername", "Invalid username"));
            QRCodeResourceProviderFactory.sessionManager.getSession(decodedSignatureMetadata.sessionId)
                    .setSessionProcessed(SessionManager.SessionProcessedStatus.FAILED);
            context.failureChallenge(AuthenticationFlowError.INVALID_USER,
                    form.createForm(FORM_NAME));
            return;
        }

        RealmModel realm = context.getRealm();
        UserModel user = context.getUser();
        // A user with no bound certificate cannot log in by QR. This branch uses forceChallenge,
        // so unlike the other failures it records no AuthenticationFlowError.
        if (!CertificateCredentialProvider.isCertificateExist(realm, user)) {
            context.getEvent().user(user);
            context.getEvent().error("credential_not_found");

            addDefaultAttribute(context, formData);
            LoginFormsProvider form = context.form()
                    .setExecution(context.getExecution().getId());
            form.addError(new FormMessage("encryptedSignature", "No certificate bound to this user"));
            QRCodeResourceProviderFactory.sessionManager.getSession(decodedSignatureMetadata.sessionId)
                    .setSessionProcessed(SessionManager.SessionProcessedStatus.FAILED);
            context.forceChallenge(form.createForm(FORM_NAME));
            return;
        }

        // The decoded metadata becomes a credential model so that isValid can compare it with the
        // certificate stored for the user.
        CertificateCredentialModel encryptedSignatureInput = CertificateCredentialModel.loadSignatureMetadata(decodedSignatureMetadata);
        if (!new CertificateCredentialProvider(this.session).isValid(realm, user, encryptedSignatureInput)) {
            context.getEvent().user(user);
            context.getEvent().error("invalid_user_credentials");

            addDefaultAttribute(context, formData);
            LoginFormsProvider form = context.form()
                    .setExecution(context.getExecution().getId());
            form.addError(new FormMessage("encryptedSignature", "Signature not verified"));
            QRCodeResourceProviderFactory.sessionManager.getSession(decodedSignatureMetadata.sessionId)
                    .setSessionProcessed(SessionManager.SessionProcessedStatus.FAILED);
            context.failureChallenge(AuthenticationFlowError.INVALID_CREDENTIALS,
                    form.createForm(FORM_NAME));
            return;
        }
        context.setUser(user);

        // mark authenticated
        context.getAuthenticationSession().setAuthNote("signatureAuthenticated", "true");
        // The QR session is marked SUCCESS only after the note is set, just before success is
        // reported.
        QRCodeResourceProviderFactory.sessionManager.getSession(decodedSignatureMetadata.sessionId)
                .setSessionProcessed(SessionManager.SessionProcessedStatus.SUCCESS);
        context.success();
    }

    protected Response challenge(AuthenticationFlowContext context, MultivaluedMap<String, String> formData) {
        addDefaultAttribute(context, formData);
        LoginFormsProvider forms = context.form();
        // Only a non-empty map is passed on: a username filled in from a hint is prefilled, while
        // an empty map leaves the provider's form data as it was.
        if (!formData.isEmpty()) {
            forms.setFormData(formData);
        }
        return forms.createForm(FORM_NAME);
    }

    /**
     * Overrides the base-class hook used when user validation fails, so its errors appear on this
     * template with the default attributes. An error with a field becomes a field error, an error
     * without a field becomes a form-wide error, and a null error shows nothing.
     */
    @Override
    protected Response challenge(AuthenticationFlowContext context, String error, String field) {
        addDefaultAttribute(context, new MultivaluedHashMap<>());
        LoginFormsProvider form = context.form()
                .setExecution(context.getExecution()
                        .getId());
        if (error != null) {
            if (field != null) {
                form.addError(new FormMessage(field, error));
            } else {
                form.setError(error);
            }
        }
        return createLoginForm(form);
    }

    /**
     * Hook that builds this step's template from a prepared provider.
     */
    protected Response createLoginForm(LoginFormsProvider form) {
        return form.createForm(FORM_NAME);
    }

    @Override
    protected String getDefaultChallengeMessage(AuthenticationFlowContext context) {
        // Picks the message key that matches whether the realm lets users log in by email.
        if (context.getRealm()
                .isLoginWithEmailAllowed()) {
            return "invalidUsernameOrEmailMessage";
        }
        return "invalidUsernameMessage";
    }

    /**
     * Returns true when the user has a federated identity whose provider still exists and is not
     * the provider of the brokered login in progress. Example: a user linked to providers aliased
     * "a" and "b" who logs in through "a" gets true, because "b" differs; a user linked only to
     * "a" gets false. With no brokered context in the session, any existing linked provider gives
     * true.
     */
    private Boolean hasLinkedBrokers(AuthenticationFlowContext context) {
        KeycloakSession session = context.getSession();
        UserModel user = context.getUser();

        if (user == null) {
            return false;
        }

        AuthenticationSessionModel authSession = context.getAuthenticationSession();
        SerializedBrokeredIdentityContext serializedCtx = SerializedBrokeredIdentityContext
                .readFromAuthenticationSession(authSession,
                        AbstractIdpAuthenticator.BROKERED_CONTEXT_NOTE);
        // Provider of the brokered login being completed, or null when the session holds no
        // serialized broker context.
        IdentityProviderModel idp = serializedCtx == null ? null : serializedCtx.deserialize(session, authSession)
                .getIdpConfig();

        // Links whose provider alias no longer resolves are dropped by the nonNull filter and
        // never count.
        return session.users()
                .getFederatedIdentitiesStream(session.getContext()
                        .getRealm(), user)
                .map(f -> session.identityProviders()
                        .getByAlias(f.getIdentityProvider()))
                .filter(Objects::nonNull)
                .anyMatch(identityProviderModel -> idp == null
                || !Objects.equals(idp.getAlias(), identityProviderModel.getAlias()));
    }

    /**
     * Prepares the shared form attributes and may add a username to the given map, so the caller's
     * map can change.
     */
    private void addDefaultAttribute(AuthenticationFlowContext context, MultivaluedMap<String, String> formData) {
        String loginHint = context.getAuthenticationSession()
                .getClientNote(OIDCLoginProtocol.LOGIN_HINT_PARAM);
        String rememberMeUsername = AuthenticationManager.getRememberMeUsername(context.getSession());

        // With a known user, the username field is hidden, registration is disabled and the
        // base-class note is set; otherwise that note is removed so a value left from an earlier
        // pass does not remain.
        if (context.getUser() != null) {
            LoginFormsProvider form = context.form();
            form.setAttribute(LoginFormsProvider.USERNAME_HIDDEN, true);
            form.setAttribute(LoginFormsProvider.REGISTRATION_DISABLED, true);

            context.getAuthenticationSession()
                    .setAuthNote(AbstractUsernameFormAuthenticator.USER_SET_BEFORE_USERNAME_PASSWORD_AUTH, "true");
        } else {
            context.getAuthenticationSession()
                    .removeAuthNote(AbstractUsernameFormAuthenticator.USER_SET_BEFORE_USERNAME_PASSWORD_AUTH);
            if (loginHint != null || rememberMeUsername != null) {
                // A login hint takes precedence over the remembered username, and "rememberMe" is
                // ticked only when the remembered name is used.
                if (loginHint != null) {
                    formData.add(AuthenticationManager.FORM_USERNAME, loginHint);
                } else {
                    formData.add(AuthenticationManager.FORM_USERNAME, rememberMeUsername);
                    formData.add("rememberMe", "on");
                }
            }
        }
        // The login bean is built after a username may have been added, so the template sees the
        // prefilled value.
        context.form()
                .setAttribute("login", new LoginBean(formData));
        context.form()
                .setAttribute("wsport", QRCodeResourceProviderFactory.proxiedPort.toString());
    }

    @Override
    public boolean requiresUser() {
        // This step identifies the user itself, so it must be able to run before any user is
        // known.
        return false;
    }

    @Override
    public boolean configuredFor(KeycloakSession session, RealmModel realm, UserModel user) {
        return true;
    }

    @Override
    public void setRequiredActions(KeycloakSession session, RealmModel realm, UserModel user) {
    }

    @Override
    public void close() {
    }

}
