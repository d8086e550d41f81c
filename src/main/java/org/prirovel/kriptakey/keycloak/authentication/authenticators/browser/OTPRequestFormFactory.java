/*
 * Registers OTPRequestForm as a login-flow step under kki-otp-request-form. Each create call
 * builds a new instance.
 */
package org.prirovel.kriptakey.keycloak.authentication.authenticators.browser;

import org.keycloak.authentication.Authenticator;
import org.keycloak.models.KeycloakSession;

public class OTPRequestFormFactory extends E2EEFormAuthenticatorFactory {

    /**
     * Flow executions refer to this step by this id. Changing it detaches executions that were
     * configured with the old value.
     */
    public static final String PROVIDER_ID = "kki-otp-request-form";

    @Override
    public Authenticator create(KeycloakSession session) {
        return new OTPRequestForm();
    }

    @Override
    public String getId() {
        return PROVIDER_ID;
    }

    @Override
    public String getDisplayType() {
        return "E2EE OTP Request Form";
    }

    @Override
    public String getHelpText() {
        return "Asks for the account e-mail and mails a one-time code";
    }
}
