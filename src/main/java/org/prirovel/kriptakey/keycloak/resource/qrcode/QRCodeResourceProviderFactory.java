/*
 * Keycloak factory that owns the state shared by every QRCodeResourceProvider: one static
 * SessionManager and one QRCodeWebSocket server. init reads the WebSocket ports from
 * KKConfigProperties and starts the server; create hands the same two objects to each new
 * provider; close stops the server. create depends on init having run first, because wsServer is
 * assigned only there.
 */
package org.prirovel.kriptakey.keycloak.resource.qrcode;

import org.jboss.logging.Logger;
import org.keycloak.Config;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;
import org.keycloak.services.resource.RealmResourceProviderFactory;
import org.prirovel.kriptakey.keycloak.config.KKConfigProperties;
import org.prirovel.kriptakey.keycloak.exception.KKGeneralException;

public class QRCodeResourceProviderFactory implements RealmResourceProviderFactory {
    /**
     * Keycloak uses this ID as the path segment of the realm resource, so the endpoints live below
     * /realms/<realm>/kki-e2ee-qrcode-res.
     */
    private static final String PROVIDER_ID = "kki-e2ee-qrcode-res";

    public static final SessionManager sessionManager = new SessionManager();

    private static QRCodeWebSocket wsServer;
    public static Integer port;
    public static Integer proxiedPort;

    public static final Logger logger = Logger.getLogger(QRCodeResourceProviderFactory.class);

    @Override
    public QRCodeResourceProvider create(KeycloakSession session) {
        return new QRCodeResourceProvider(session, wsServer, sessionManager);
    }

    @Override
    public void init(Config.Scope config) {
        try {
            // Defaults to 8082 when unset; a non-numeric value or a config read failure also ends
            // at 8082.
            port = Integer.parseInt(KKConfigProperties.getInstance().get("kk.qrcode.websocket.port", "8082"));
        } catch (NumberFormatException | KKGeneralException e) {
            port = 8082;
            logger.error("Failed to start WebSocket QRCode server on selected port, reverting to default port: 8082", e);
        }

        try {
            // Falls back to the listening port, so with nothing configured and port 8082 both
            // values are 8082.
            proxiedPort = Integer.parseInt(KKConfigProperties.getInstance().get("kk.qrcode.websocket.proxiedport", port.toString()));
        } catch (NumberFormatException | KKGeneralException e) {
            proxiedPort = port;
            logger.error("Failed to read proxied port configuration, reverting to default port: " + port, e);
        }

        wsServer = new QRCodeWebSocket(port, sessionManager);
        // Lets the server bind the port again while a previous socket on it is still in TIME_WAIT.
        wsServer.setReuseAddr(true);
        wsServer.start();
    }

    @Override
    public void postInit(KeycloakSessionFactory factory) {
    }

    @Override
    public void close() {
        try {
            wsServer.stop();
        } catch (InterruptedException e) {
            // Restores the interrupt flag so Keycloak's shutdown thread still sees the
            // interruption.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public String getId() {
        return PROVIDER_ID;
    }

}
