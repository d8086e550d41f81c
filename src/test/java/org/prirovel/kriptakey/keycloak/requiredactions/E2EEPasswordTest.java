/*
 * Drives the E2EE password from setting it to logging in with it, against mocked Keycloak flows
 * built by FlowMocks. The required action puts E2EE session metadata into the form attributes, the
 * test encrypts a password for that session and posts it, and the browser form then checks logins
 * against the stored credential. Further tests cover refused input, how many history credentials
 * the realm's password policy keeps, and validation of the max_auth_age setting.
 */
package org.prirovel.kriptakey.keycloak.requiredactions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import io.vertx.core.json.Json;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.keycloak.authentication.AuthenticationFlowContext;
import org.keycloak.authentication.AuthenticationFlowError;
import org.keycloak.authentication.RequiredActionContext;
import org.keycloak.models.PasswordPolicy;
import org.keycloak.models.RequiredActionConfigModel;
import org.keycloak.models.UserModel;
import org.keycloak.userprofile.ValidationException;
import org.prirovel.kriptakey.keycloak.FlowMocks;
import org.prirovel.kriptakey.keycloak.TestEnvironment;
import org.prirovel.kriptakey.keycloak.authentication.authenticators.browser.E2EEPasswordForm;
import org.prirovel.kriptakey.keycloak.connection.ClientPreAuth;
import org.prirovel.kriptakey.keycloak.connection.KKCSConnection;
import org.prirovel.kriptakey.keycloak.credential.E2EEPasswordCredentialModel;
import org.prirovel.kriptakey.keycloak.credential.E2EEPasswordCredentialProvider;
import org.prirovel.kriptakey.keycloak.exception.KKGeneralException;
import org.prirovel.kriptakey.keycloak.forms.login.freemarker.model.E2EESessionMetadataBean;

/**
 * Setting the E2EE password with kki-up-e2ee-pwd and logging in with it.
 */
class E2EEPasswordTest {

    @BeforeAll
    static void start() throws Exception {
        TestEnvironment.start();
    }

    /**
     * Reads the session metadata that the latest challenge or authenticate call put under
     * "e2eemetadata" and encrypts the password for it. It must therefore follow that call, and it
     * returns the JSON text that the form field carries.
     */
    private static String encryptedFor(FlowMocks mocks, String password) throws Exception {
        return Json.encode(TestEnvironment.e2eeEncrypt((E2EESessionMetadataBean) mocks.attributes.get("e2eemetadata"), password));
    }

    @Test
    void passwordSetByTheRequiredActionLogsIn() throws Exception {
        FlowMocks mocks = new FlowMocks();
        UserModel user = mocks.user("alice", "alice@example.com", new E2EEPasswordCredentialProvider(mocks.session));
        // With an empty policy no history is kept, so after the action the single credential at
        // index 0 is the new password.
        when(mocks.realm.getPasswordPolicy()).thenReturn(PasswordPolicy.empty());
        UpdateE2EEPasswordProvider action = new UpdateE2EEPasswordProvider(mocks.session);

        RequiredActionContext setContext = mocks.requiredActionContext(user);
        // The challenge creates the E2EE session that the password is encrypted for.
        action.requiredActionChallenge(setContext);
        mocks.formData.putSingle("e2ee-password", encryptedFor(mocks, "correct horse"));
        action.processAction(setContext);
        verify(setContext).success();
        assertEquals(E2EEPasswordCredentialModel.TYPE, mocks.credentials.get(0).getType());

        E2EEPasswordForm login = new E2EEPasswordForm();
        // Each login attempt gets its own context and authenticate call, and with it a new session
        // to encrypt for. The form data map is shared, and putSingle replaces the previous value.
        AuthenticationFlowContext wrong = mocks.flowContext(user);
        login.authenticate(wrong);
        mocks.formData.putSingle("e2ee-password", encryptedFor(mocks, "wrong horse"));
        login.action(wrong);
        // A wrong password is answered by a failure challenge with INVALID_CREDENTIALS and never
        // by success.
        verify(wrong).failureChallenge(eq(AuthenticationFlowError.INVALID_CREDENTIALS), any());
        verify(wrong, never()).success();

        AuthenticationFlowContext right = mocks.flowContext(user);
        login.authenticate(right);
        mocks.formData.putSingle("e2ee-password", encryptedFor(mocks, "correct horse"));
        login.action(right);
        verify(right).success();
    }

    @Test
    void badInputShowsTheFormAgainWithAFreshSession() throws Exception {
        FlowMocks mocks = new FlowMocks();
        UserModel user = mocks.user("alice", "alice@example.com", new E2EEPasswordCredentialProvider(mocks.session));
        UpdateE2EEPasswordProvider action = new UpdateE2EEPasswordProvider(mocks.session);
        RequiredActionContext context = mocks.requiredActionContext(user);
        action.requiredActionChallenge(context);
        // Kept to show that a refused submission issues new session metadata rather than reusing
        // this one.
        Object firstSession = mocks.attributes.get("e2eemetadata");

        // A blank value counts as no password.
        mocks.formData.putSingle("e2ee-password", " ");
        action.processAction(context);
        assertEquals("Please specify password", mocks.firstError());
        assertNotSame(firstSession, mocks.attributes.get("e2eemetadata"));

        mocks.errors.clear();
        mocks.formData.putSingle("e2ee-password", "{not json");
        action.processAction(context);
        assertEquals("Failed to decode E2EE password", mocks.firstError());

        // a session that KKCS cannot open: encrypted for another session's key
        mocks.errors.clear();
        // Uses a fresh key pair and a session id that KKCS does not know. The client side encrypts
        // without trouble, but the server cannot decrypt it, and the same failure surfaces from
        // ClientPreAuth as KKGeneralException.
        E2EESessionMetadataBean other = new E2EESessionMetadataBean("unknown-session", "label",
                KKCSConnection.getInstance().appstoredRSAKeypairGenerate(2048).publicKey);
        mocks.formData.putSingle("e2ee-password", Json.encode(TestEnvironment.e2eeEncrypt(other, "pw")));
        action.processAction(context);
        assertEquals("Failed to process E2EE password", mocks.firstError());
        assertThrows(KKGeneralException.class, () -> ClientPreAuth.getInstance().reencryptE2EEPassword(TestEnvironment.e2eeEncrypt(other, "pw")));

        // None of the three refused submissions succeeded or stored a credential.
        verify(context, never()).success();
        assertTrue(mocks.credentials.isEmpty());
    }

    @Test
    void historyIsKeptAsTheRealmPolicySays() throws Exception {
        FlowMocks mocks = new FlowMocks();
        UserModel user = mocks.user("alice", null);
        E2EEPasswordCredentialProvider provider = new E2EEPasswordCredentialProvider(mocks.session);

        // A mocked policy whose history setting is 3. After four passwords, one current and two
        // history credentials remain, so the 3 counts the current password too and one earlier
        // password is dropped.
        PasswordPolicy passwordHistory3 = mock(PasswordPolicy.class);
        when(passwordHistory3.getExpiredPasswords()).thenReturn(3);
        when(mocks.realm.getPasswordPolicy()).thenReturn(passwordHistory3);
        for (String password : new String[] { "p1", "p2", "p3", "p4" }) {
            provider.createCredential(mocks.realm, user,
                    E2EEPasswordCredentialModel.createFromE2EEPermaKeyCiphertext(KKCSConnection.getInstance().encrypt(password)));
        }
        assertEquals(1, mocks.credentials.stream().filter(c -> c.getType().equals("e2ee-password")).count());
        assertEquals(2, mocks.credentials.stream().filter(c -> c.getType().equals("e2ee-password-history")).count());

        mocks.credentials.clear();
        // With history off, the second password replaces the first, leaving one credential.
        when(mocks.realm.getPasswordPolicy()).thenReturn(PasswordPolicy.empty());
        provider.createCredential(mocks.realm, user, E2EEPasswordCredentialModel.createFromE2EEPermaKeyCiphertext(KKCSConnection.getInstance().encrypt("p1")));
        provider.createCredential(mocks.realm, user, E2EEPasswordCredentialModel.createFromE2EEPermaKeyCiphertext(KKCSConnection.getInstance().encrypt("p2")));
        assertEquals(1, mocks.credentials.size());
    }

    @Test
    void maxAuthAgeConfig() {
        // The unstubbed mock gives no max_auth_age value, so parsing falls back to 300.
        RequiredActionConfigModel config = mock(RequiredActionConfigModel.class);
        assertEquals(300, UpdateE2EEPasswordProvider.parseMaxAuthAge(config));

        UpdateE2EEPasswordFactory factory = new UpdateE2EEPasswordFactory();
        when(config.getConfigValue("max_auth_age")).thenReturn("x");
        // Validation rejects a non-number and a negative value but accepts 0. A null session and a
        // null realm are enough for it.
        assertThrows(ValidationException.class, () -> factory.validateConfig(null, null, config));
        when(config.getConfigValue("max_auth_age")).thenReturn("-1");
        assertThrows(ValidationException.class, () -> factory.validateConfig(null, null, config));
        when(config.getConfigValue("max_auth_age")).thenReturn("0");
        factory.validateConfig(null, null, config);
    }
}
