/*
 * Checks the code the user types against the encrypted code that OTPRequestForm left in the "otp"
 * session note, and marks the user's email verified on a match. authenticate shows the entry form
 * only when "otpVerificationStep" is "true" and no QR signature login has happened. action decodes
 * both the submitted ciphertext and the stored ciphertext and passes them to
 * ClientPreAuth.otpVerify. Each error path adds E2EE metadata through
 * ClientPreAuth.FlowContextHelper and then shows the same template again; if the helper returns
 * false, the method returns without issuing a challenge. Wrong codes are counted in the
 * "otpWrongCount" note, and the stored code is discarded when the limit is reached.
 */
package org.prirovel.kriptakey.keycloak.authentication.authenticators.browser;

import io.vertx.core.json.DecodeException;
import io.vertx.core.json.Json;

import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.Response;

import org.jboss.logging.Logger;
import org.keycloak.authentication.AuthenticationFlowContext;
import org.keycloak.authentication.AuthenticationFlowError;
import org.keycloak.authentication.Authenticator;
import org.keycloak.forms.login.LoginFormsProvider;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.keycloak.models.utils.FormMessage;
import org.prirovel.kriptakey.keycloak.connection.ClientPreAuth;
import org.prirovel.kriptakey.keycloak.dto.E2EEPermaKeyCiphertext;
import org.prirovel.kriptakey.keycloak.dto.E2EESessKeyCiphertext;
import org.prirovel.kriptakey.keycloak.exception.KKGeneralException;

/**
 * Authenticator that verifies the encrypted OTP entered by the user against
 * the encrypted OTP stored in the authentication session.
 */
public class OTPVerifyForm implements Authenticator {

    public static final String FORM_NAME = "e2ee-otp-verify.ftl";
    /**
     * Number of wrong codes that ends the attempt: with 5, the first four wrong entries show the
     * form again and the fifth fails the login.
     */
    private static final int MAX_WRONG_OTP = 5;

    private static final Logger logger = Logger.getLogger(OTPVerifyForm.class);

    @Override
    public void close() {
    }

    @Override
    @SuppressWarnings("null")
    public void authenticate(AuthenticationFlowContext context) {
        
        // Without the note set by OTPRequestForm, for example when the user already has a
        // certificate or an E2EE password, this step succeeds at once.
        if (!"true".equals(context.getAuthenticationSession().getAuthNote("otpVerificationStep"))) {
            // OTP verification is not required
            context.success();
            return;
        }

        if ("true".equals(context.getAuthenticationSession().getAuthNote("signatureAuthenticated"))) {
            context.success();
            return;
        }

        // The form needs the E2EE metadata attributes; when the helper reports false, neither
        // challenge nor success is called here.
        if (!ClientPreAuth.FlowContextHelper.addE2EEMetadataAttribute(context)) {
            // Error in retrieving E2EE metadata
            return;
        }

        Response challengeResponse = context.form()
                .createForm(FORM_NAME);
        context.challenge(challengeResponse);
    }

    @Override
    public void action(AuthenticationFlowContext context) {
        MultivaluedMap<String, String> formData = context.getHttpRequest()
                .getDecodedFormParameters();
        // The field is expected to hold a JSON-encoded session-key ciphertext, not the plain code.
        String inputOTP = formData.getFirst("e2ee-otp");

        // Only a missing field is caught here; an empty or malformed value fails later, when it is
        // decoded.
        if (inputOTP == null) {
            context.getEvent()
                    .user(context.getUser());
            context.getEvent()
                    .error("Empty OTP");
            LoginFormsProvider form = context.form()
                    .setExecution(context.getExecution()
                            .getId());
            form.addError(new FormMessage("otp", "OTP cannot be empty"));
            // Each error branch adds the metadata before createForm so the page shown again
            // carries it.
            if (!ClientPreAuth.FlowContextHelper.addE2EEMetadataAttribute(context)) {
                // Error in retrieving E2EE metadata
                return;
            }
            context.forceChallenge(form.createForm(FORM_NAME));
            return;
        }

        String storedEncryptedOTP = context.getAuthenticationSession().getAuthNote("otp");
        // The note is absent when no code was stored for this session, or after it was removed by
        // a successful check or by reaching the wrong-code limit.
        if (storedEncryptedOTP == null) {
            context.getEvent()
                    .user(context.getUser());
            context.getEvent()
                    .error("Expired OTP");
            LoginFormsProvider form = context.form()
                    .setExecution(context.getExecution()
                            .getId());
            form.addError(new FormMessage("otp", "Expired OTP"));
            if (!ClientPreAuth.FlowContextHelper.addE2EEMetadataAttribute(context)) {
                // Error in retrieving E2EE metadata
                return;
            }
            context.forceChallenge(form.createForm(FORM_NAME));
            return;
        }

        // Verify the OTP
        Boolean isVerified;
        try {
            // The input is decoded as a session-key ciphertext and the stored note as a
            // permanent-key ciphertext. A DecodeException from either decode, or a
            // KKGeneralException from otpVerify, goes to the shared error below and does not count
            // as a wrong code.
            isVerified = ClientPreAuth.getInstance()
                    .otpVerify(
                            Json.decodeValue(inputOTP, E2EESessKeyCiphertext.class),
                            Json.decodeValue(storedEncryptedOTP, E2EEPermaKeyCiphertext.class));
        } catch (DecodeException | KKGeneralException e) {
            logger.error("Invalid OTP", e);
            context.getEvent()
                    .user(context.getUser());
            context.getEvent()
                    .error("Invalid OTP");
            LoginFormsProvider form = context.form()
                    .setExecution(context.getExecution()
                            .getId());
            form.addError(new FormMessage("otp", "Invalid or expired OTP"));
            if (!ClientPreAuth.FlowContextHelper.addE2EEMetadataAttribute(context)) {
                // Error in retrieving E2EE metadata
                return;
            }
            context.forceChallenge(form.createForm(FORM_NAME));
            return;
        }
        // A wrong code keeps the stored note, so the user can retry against the same code, up to
        // MAX_WRONG_OTP wrong codes; then the code is dropped and the login fails.
        if (!isVerified) {
            context.getEvent()
                    .user(context.getUser());
            context.getEvent()
                    .error("Wrong OTP");
            String wrongCodes = context.getAuthenticationSession().getAuthNote("otpWrongCount");
            // Worked count: with no note, the first wrong code stores 1, the fourth stores 4, and
            // the fifth computes 5, which meets MAX_WRONG_OTP. In this code the note is written
            // only through String.valueOf below, so parseInt reads back a number.
            int wrongCount = (wrongCodes == null ? 0 : Integer.parseInt(wrongCodes)) + 1;
            if (wrongCount >= MAX_WRONG_OTP) {
                // Both notes are removed before failing, so any later submission in this session
                // finds no code and gets the expired-OTP error.
                context.getAuthenticationSession().removeAuthNote("otp");
                context.getAuthenticationSession().removeAuthNote("otpWrongCount");
                context.failure(AuthenticationFlowError.INVALID_CREDENTIALS);
                return;
            }
            context.getAuthenticationSession().setAuthNote("otpWrongCount", String.valueOf(wrongCount));
            LoginFormsProvider form = context.form()
                    .setExecution(context.getExecution()
                            .getId());
            form.addError(new FormMessage("otp", "Invalid or expired OTP"));
            if (!ClientPreAuth.FlowContextHelper.addE2EEMetadataAttribute(context)) {
                // Error in retrieving E2EE metadata
                return;
            }
            context.forceChallenge(form.createForm(FORM_NAME));
            return;
        }

        // OTP is valid, remove the OTP from the session
        context.getAuthenticationSession().removeAuthNote("otp");
        // The email is marked verified on the user model only after a verified code.
        context.getUser().setEmailVerified(true);

        context.success();
    }

    @Override
    public boolean requiresUser() {
        // A user must be known, because a successful check sets that user's email as verified.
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
