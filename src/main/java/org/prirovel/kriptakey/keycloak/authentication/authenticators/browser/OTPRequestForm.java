/*
 * Asks a user who has neither a certificate nor an E2EE password to confirm their account email,
 * then mails them a one-time code and keeps that code encrypted in the authentication session.
 * authenticate decides whether the step applies; if it does, it sets the "otpVerificationStep"
 * note and shows the email form. action checks the submitted address, generates the code, encrypts
 * it through KKCSConnection, emails the plain code and stores the ciphertext as JSON in the "otp"
 * note. OTPVerifyForm reads both notes and runs its check only when "otpVerificationStep" is
 * "true".
 */
package org.prirovel.kriptakey.keycloak.authentication.authenticators.browser;

import io.vertx.core.json.Json;

import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.Response;

import org.keycloak.authentication.AuthenticationFlowContext;
import org.keycloak.authentication.Authenticator;
import org.keycloak.email.EmailException;
import org.keycloak.email.EmailSenderProvider;
import org.keycloak.forms.login.LoginFormsProvider;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.keycloak.models.utils.FormMessage;
import org.prirovel.kriptakey.keycloak.connection.KKCSConnection;
import org.prirovel.kriptakey.keycloak.credential.CertificateCredentialProvider;
import org.prirovel.kriptakey.keycloak.credential.E2EEPasswordCredentialProvider;
import org.prirovel.kriptakey.keycloak.dto.E2EEPermaKeyCiphertext;
import org.prirovel.kriptakey.keycloak.exception.KKGeneralException;
import org.prirovel.kriptakey.keycloak.util.RandomGenerator;

public class OTPRequestForm implements Authenticator {

    /**
     * Template shown for the first challenge and shown again with an error after each failed
     * submission.
     */
    public static final String FORM_NAME = "e2ee-otp-request.ftl";

    @Override
    public void close() {
    }

    @Override
    public void authenticate(AuthenticationFlowContext context) {
        // Each of these three checks lets the user pass without setting "otpVerificationStep", so
        // OTPVerifyForm, which tests that note, also lets them through. "signatureAuthenticated"
        // is set by a successful QR signature login in UsernameQRForm.
        if (CertificateCredentialProvider.isCertificateExist(context.getRealm(), context.getUser())) {
            context.success();
            return;
        }
        if (E2EEPasswordCredentialProvider.isPasswordExist(context.getRealm(), context.getUser())) {
            context.success();
            return;
        }
        if ("true".equals(context.getAuthenticationSession().getAuthNote("signatureAuthenticated"))) {
            context.success();
            return;
        }
        
        // Set note for next steps
        context.getAuthenticationSession().setAuthNote("otpVerificationStep", "true");

        // Shown only on first entry; the checks and the sending happen in action when the form is
        // posted.
        Response challengeResponse = context.form()
                .createForm(FORM_NAME);
        context.challenge(challengeResponse);
    }

    @Override
    public void action(AuthenticationFlowContext context) {
        MultivaluedMap<String, String> formData = context.getHttpRequest()
                .getDecodedFormParameters();
        // Only the first value of a repeated "email" field is used.
        String email = formData.getFirst("email");

        // Only a missing field is caught here; an empty string is not null and reaches the
        // mismatch check below.
        if (email == null) {
            // No email address
            context.getEvent()
                    .user(context.getUser());
            context.getEvent()
                    .error("invalid_email");
            LoginFormsProvider form = context.form()
                    .setExecution(context.getExecution()
                            .getId());
            form.addError(new FormMessage("email", "Email address cannot be empty"));
            context.forceChallenge(form.createForm(FORM_NAME));
            return;
        }
        // String.equals is exact and case-sensitive, so an address that differs only in letter
        // case is a mismatch. A user with no stored email never matches.
        if (!email.equals(context.getUser().getEmail())) {
            // Mismatched email address
            context.getEvent()
                    .user(context.getUser());
            context.getEvent()
                    .error("invalid_email");
            LoginFormsProvider form = context.form()
                    .setExecution(context.getExecution()
                            .getId());
            form.addError(new FormMessage("email", "Email address mismatch"));
            context.forceChallenge(form.createForm(FORM_NAME));
            return;
        }

        // Generate and send OTP
        String otp = RandomGenerator.generateSecureRandomNumber(6);

        E2EEPermaKeyCiphertext encryptedOTP;
        // Encryption comes before sending, so if it fails no email goes out and the user stays on
        // this form.
        try {
            encryptedOTP = KKCSConnection.getInstance().encrypt(otp);
        } catch (KKGeneralException e) {
            // Error in encrypting OTP
            context.getEvent()
                    .user(context.getUser());
            context.getEvent()
                    .error("generic_authentication_error");
            LoginFormsProvider form = context.form()
                    .setExecution(context.getExecution()
                            .getId());
            // Uses the same message key as the email failure below, so the user sees the same
            // error in both cases.
            form.addError(new FormMessage("email", "emailSendErrorMessage"));
            context.forceChallenge(form.createForm(FORM_NAME));
            return;
        }

        try {
            EmailSenderProvider emailSender = context.getSession()
                    .getProvider(EmailSenderProvider.class);
            // Sent with the realm's SMTP settings to the user's own address; the last argument,
            // the HTML body, is null, so only the text part carries the code.
            emailSender.send(
                    context.getRealm()
                            .getSmtpConfig(),
                    context.getUser(),
                    "Account Activation OTP",
                    "Your OTP for account activation is: " + otp,
                    null);
        } catch (EmailException e) {
            // Error in sending email
            context.getEvent()
                    .user(context.getUser());
            context.getEvent()
                    .error("email_send_failed");
            LoginFormsProvider form = context.form()
                    .setExecution(context.getExecution()
                            .getId());
            form.addError(new FormMessage("email", "emailSendErrorMessage"));
            context.forceChallenge(form.createForm(FORM_NAME));
            return;
        }

        // Successfully sent the email
        context.getAuthenticationSession().setAuthNote("otp", Json.encode(encryptedOTP));

        context.success();
    }

    @Override
    public boolean requiresUser() {
        // The step needs an identified user because it reads that user's credentials and email.
        return true;
    }

    @Override
    public boolean configuredFor(KeycloakSession session, RealmModel realm, UserModel user) {
        return true;
    }

    @Override
    public void setRequiredActions(KeycloakSession session, RealmModel realm, UserModel user) {
    }
}
