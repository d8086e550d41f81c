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
import org.keycloak.email.EmailSenderProvider;
import org.keycloak.models.UserModel;
import org.mockito.ArgumentCaptor;
import org.prirovel.kriptakey.keycloak.FlowMocks;
import org.prirovel.kriptakey.keycloak.TestEnvironment;
import org.prirovel.kriptakey.keycloak.authentication.authenticators.browser.OTPRequestForm;
import org.prirovel.kriptakey.keycloak.authentication.authenticators.browser.OTPVerifyForm;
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
        EmailSenderProvider mailer = mock(EmailSenderProvider.class);
        doReturn(mailer).when(mocks.session).getProvider(EmailSenderProvider.class);
        return mailer;
    }

    private void typeCode(FlowMocks mocks, String code) throws Exception {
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
        Matcher code = Pattern.compile("(\\d{6})$").matcher(body.getValue());
        assertTrue(code.find());
        assertNotNull(mocks.notes.get("otp"));
        assertTrue(!mocks.notes.get("otp").contains(code.group(1)));

        OTPVerifyForm verifyForm = new OTPVerifyForm();
        AuthenticationFlowContext wrong = mocks.flowContext(user);
        verifyForm.authenticate(wrong);
        typeCode(mocks, code.group(1).equals("000000") ? "111111" : "000000");
        verifyForm.action(wrong);
        verify(wrong).forceChallenge(any());
        assertEquals("Invalid or expired OTP", mocks.firstError());
        assertNotNull(mocks.notes.get("otp"));

        AuthenticationFlowContext right = mocks.flowContext(user);
        verifyForm.authenticate(right);
        typeCode(mocks, code.group(1));
        verifyForm.action(right);
        verify(right).success();
        verify(user).setEmailVerified(true);
        assertNull(mocks.notes.get("otp"));
    }

    @Test
    void requestRefusesAMissingOrOtherEmail() throws Exception {
        FlowMocks mocks = new FlowMocks();
        EmailSenderProvider mailer = mailer(mocks);
        AuthenticationFlowContext context = mocks.flowContext(mocks.user("alice", "alice@example.com"));

        new OTPRequestForm().action(context);
        assertEquals("Email address cannot be empty", mocks.firstError());

        mocks.errors.clear();
        mocks.formData.putSingle("email", "mallory@example.com");
        new OTPRequestForm().action(context);
        assertEquals("Email address mismatch", mocks.firstError());

        verifyNoInteractions(mailer);
        verify(context, never()).success();
    }

    @Test
    void verifyRefusesAnExpiredCodeAndPassesOtherLogins() throws Exception {
        FlowMocks mocks = new FlowMocks();
        UserModel user = mocks.user("alice", "alice@example.com");
        OTPVerifyForm verifyForm = new OTPVerifyForm();

        AuthenticationFlowContext notRequested = mocks.flowContext(user);
        verifyForm.authenticate(notRequested);
        verify(notRequested).success();

        mocks.notes.put("otpVerificationStep", "true");
        AuthenticationFlowContext expired = mocks.flowContext(user);
        verifyForm.authenticate(expired);
        typeCode(mocks, "123456");
        verifyForm.action(expired);
        assertEquals("Expired OTP", mocks.firstError());

        mocks.notes.put("signatureAuthenticated", "true");
        AuthenticationFlowContext signed = mocks.flowContext(user);
        new OTPRequestForm().authenticate(signed);
        verifyForm.authenticate(signed);
        verify(signed, org.mockito.Mockito.times(2)).success();
    }
}
