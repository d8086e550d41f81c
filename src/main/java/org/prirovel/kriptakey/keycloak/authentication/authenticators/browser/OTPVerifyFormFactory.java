/*
 * Registers OTPVerifyForm as a login-flow step under kki-otp-verify-form. Each create call builds
 * a new instance.
 */
package org.prirovel.kriptakey.keycloak.authentication.authenticators.browser;

import org.keycloak.authentication.Authenticator;
import org.keycloak.models.KeycloakSession;

public class OTPVerifyFormFactory extends E2EEFormAuthenticatorFactory {

    /**
     * Flow executions store this id. Renaming it breaks existing flow configurations that use the
     * step.
     */
    public static final String PROVIDER_ID = "kki-otp-verify-form";

    @Override
    public Authenticator create(KeycloakSession session) {
        return new OTPVerifyForm();
    }

    @Override
    public String getId() {
        return PROVIDER_ID;
    }

    @Override
    public String getDisplayType() {
        return "E2EE OTP Verify Form";
    }

    @Override
    public String getHelpText() {
        return "Checks the mailed one-time code, sent end-to-end encrypted";
    }
}
