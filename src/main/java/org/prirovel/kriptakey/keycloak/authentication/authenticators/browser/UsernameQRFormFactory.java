/*
 * Registers UsernameQRForm as a login-flow step under kki-username-qr-form, using the shared
 * factory settings.
 */
package org.prirovel.kriptakey.keycloak.authentication.authenticators.browser;

import org.keycloak.authentication.Authenticator;
import org.keycloak.models.KeycloakSession;

public class UsernameQRFormFactory extends E2EEFormAuthenticatorFactory {

    public static final String PROVIDER_ID = "kki-username-qr-form";

    @Override
    public Authenticator create(KeycloakSession session) {
        // Unlike the other form factories, this one passes the KeycloakSession to the
        // authenticator. Each instance is tied to the session it was created for.
        return new UsernameQRForm(session);
    }

    @Override
    public String getId() {
        return PROVIDER_ID;
    }

    @Override
    public String getDisplayType() {
        return "E2EE Username or QR Form";
    }

    @Override
    public String getHelpText() {
        return "Asks for the username, or logs the user in by a QR code signed on the phone";
    }
}
