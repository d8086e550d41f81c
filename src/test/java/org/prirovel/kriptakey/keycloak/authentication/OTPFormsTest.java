/*
 * Drives OTPRequestForm and OTPVerifyForm through FlowMocks contexts, with the KKCS stub and Redis
 * started by TestEnvironment. The steps share state through mocks.notes and mocks.attributes. The
 * request form leaves the stored code under the otp note. The verify form's authenticate puts E2EE
 * session metadata under e2eemetadata, and typeCode encrypts a guess to that metadata. So on each
 * context, authenticate must run before typeCode, and typeCode before action. The mail mock
 * captures the message body so the real code can be read from it.
 */
package org.prirovel.kriptakey.keycloak.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;

import io.vertx.core.json.Json;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.keycloak.authentication.AuthenticationFlowContext;
import org.keycloak.authentication.AuthenticationFlowError;
import org.keycloak.email.EmailSenderProvider;
import org.keycloak.models.UserModel;
import org.mockito.ArgumentCaptor;
import org.prirovel.kriptakey.keycloak.FlowMocks;
import org.prirovel.kriptakey.keycloak.TestEnvironment;
import org.prirovel.kriptakey.keycloak.authentication.authenticators.browser.OTPRequestForm;
import org.prirovel.kriptakey.keycloak.authentication.authenticators.browser.OTPVerifyForm;
import org.prirovel.kriptakey.keycloak.connection.KKCSConnection;
import org.prirovel.kriptakey.keycloak.connection.RedisConnection;
import org.prirovel.kriptakey.keycloak.forms.login.freemarker.model.E2EESessionMetadataBean;

/**
 * The e-mailed code: requested with the account's e-mail, typed back E2EE-encrypted.
 */
class OTPFormsTest {

    @BeforeAll
    static void start() throws Exception {
        TestEnvironment.start();
    }

    private EmailSenderProvider mailer(FlowMocks mocks) {
        // The mock is returned for the session's EmailSenderProvider, so sending is recorded and
        // can be verified rather than performed.
        EmailSenderProvider mailer = mock(EmailSenderProvider.class);
        doReturn(mailer).when(mocks.session).getProvider(EmailSenderProvider.class);
        return mailer;
    }

    private void typeCode(FlowMocks mocks, String code) throws Exception {
        // Reads the e2eemetadata bean that the verify form's authenticate left in the attributes,
        // so it only works after authenticate. The JSON-encoded ciphertext goes into the e2ee-otp
        // form field.
        mocks.formData.putSingle("e2ee-otp", Json.encode(TestEnvironment.e2eeEncrypt((E2EESessionMetadataBean) mocks.attributes.get("e2eemetadata"), code)));
    }

    @Test
    void mailedCodeTypedBackVerifiesTheEmail() throws Exception {
        FlowMocks mocks = new FlowMocks();
        EmailSenderProvider mailer = mailer(mocks);
        UserModel user = mocks.user("alice", "alice@example.com");

        AuthenticationFlowContext request = mocks.flowContext(user);
        new OTPRequestForm().authenticate(request);
        verify(request).challenge(any());
        mocks.formData.putSingle("email", "alice@example.com");
        new OTPRequestForm().action(request);
        verify(request).success();

        ArgumentCaptor<String> body = ArgumentCaptor.forClass(String.class);
        verify(mailer).send(any(), eq(user), anyString(), body.capture(), any());
        // The code is taken as the six digits at the very end of the mail body.
        Matcher code = Pattern.compile("(\\d{6})$").matcher(body.getValue());
        assertTrue(code.find());
        assertNotNull(mocks.notes.get("otp"));
        // The note exists but does not contain the mailed digits, so the code is not stored in
        // clear text.
        assertTrue(!mocks.notes.get("otp").contains(code.group(1)));
        // Kept so the code can be put back after the lockout loop removes it.
        String otpNote = mocks.notes.get("otp");

        OTPVerifyForm verifyForm = new OTPVerifyForm();
        AuthenticationFlowContext wrong = mocks.flowContext(user);
        verifyForm.authenticate(wrong);
        // Any wrong guess will do: 111111 is used only when the real code happens to be 000000.
        typeCode(mocks, code.group(1).equals("000000") ? "111111" : "000000");
        verifyForm.action(wrong);
        verify(wrong).forceChallenge(any());
        assertEquals("Invalid or expired OTP", mocks.firstError());
        // A single wrong guess keeps the stored code, so the user can try again.
        assertNotNull(mocks.notes.get("otp"));

        // the fifth wrong code drops the mailed code and fails the login
        for (int i = 2; i <= 5; i++) {
            AuthenticationFlowContext again = mocks.flowContext(user);
            verifyForm.authenticate(again);
            typeCode(mocks, code.group(1).equals("000000") ? "111111" : "000000");
            verifyForm.action(again);
            if (i == 5) {
                verify(again).failure(AuthenticationFlowError.INVALID_CREDENTIALS);
            }
        }
        assertNull(mocks.notes.get("otp"));
        // Putting the saved note back lets the correct code be tried after the lockout.
        mocks.notes.put("otp", otpNote);

        AuthenticationFlowContext right = mocks.flowContext(user);
        verifyForm.authenticate(right);
        typeCode(mocks, code.group(1));
        verifyForm.action(right);
        verify(right).success();
        // Besides completing the step, the correct code marks the user's e-mail as verified and
        // removes the stored code.
        verify(user).setEmailVerified(true);
        assertNull(mocks.notes.get("otp"));
    }

    @Test
    void requestRefusesAMissingOrOtherEmail() throws Exception {
        FlowMocks mocks = new FlowMocks();
        EmailSenderProvider mailer = mailer(mocks);
        AuthenticationFlowContext context = mocks.flowContext(mocks.user("alice", "alice@example.com"));

        // The form data has no email field yet, so the empty-address check is the one that fires.
        new OTPRequestForm().action(context);
        assertEquals("Email address cannot be empty", mocks.firstError());

        // errors accumulates across actions, so it is cleared before the next message is checked.
        mocks.errors.clear();
        mocks.formData.putSingle("email", "mallory@example.com");
        new OTPRequestForm().action(context);
        assertEquals("Email address mismatch", mocks.firstError());

        // Neither refusal sends mail or completes the step.
        verifyNoInteractions(mailer);
        verify(context, never()).success();
    }

    @Test
    void verifyRefusesAnExpiredCodeAndPassesOtherLogins() throws Exception {
        FlowMocks mocks = new FlowMocks();
        UserModel user = mocks.user("alice", "alice@example.com");
        OTPVerifyForm verifyForm = new OTPVerifyForm();

        AuthenticationFlowContext notRequested = mocks.flowContext(user);
        // Without the otpVerificationStep note, the verify form succeeds straight away.
        verifyForm.authenticate(notRequested);
        verify(notRequested).success();

        // The step note is set but there is no otp note, which the form reports as an expired
        // code.
        mocks.notes.put("otpVerificationStep", "true");
        AuthenticationFlowContext expired = mocks.flowContext(user);
        verifyForm.authenticate(expired);
        typeCode(mocks, "123456");
        verifyForm.action(expired);
        assertEquals("Expired OTP", mocks.firstError());

        // the page's E2EE session has expired by the time the code is typed
        mocks.notes.put("otp", Json.encode(KKCSConnection.getInstance().encrypt("123456")));
        mocks.errors.clear();
        AuthenticationFlowContext lateSession = mocks.flowContext(user);
        verifyForm.authenticate(lateSession);
        typeCode(mocks, "123456");
        // The guess is encrypted first, and only then is the Redis entry for its session id, under
        // the e2eeSessionId_ prefix, deleted. The ciphertext therefore refers to a session that no
        // longer exists.
        RedisConnection.getInstance().del("e2eeSessionId_" + ((E2EESessionMetadataBean) mocks.attributes.get("e2eemetadata")).getSessionId());
        verifyForm.action(lateSession);
        assertEquals("Invalid or expired OTP", mocks.firstError());
        verify(lateSession, never()).success();

        // With signatureAuthenticated set, both the request and verify forms call success on the
        // same context, hence times(2).
        mocks.notes.put("signatureAuthenticated", "true");
        AuthenticationFlowContext signed = mocks.flowContext(user);
        new OTPRequestForm().authenticate(signed);
        verifyForm.authenticate(signed);
        verify(signed, org.mockito.Mockito.times(2)).success();
    }
}
