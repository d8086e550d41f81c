/*
 * WebSocket server through which a browser subscribes to a QR session and later receives the
 * device's scan result. A client sends JSON with a sessionId; if that session exists in the shared
 * SessionManager, the connection is remembered under that ID and the ID is stored as the session's
 * client ID. The HTTP process endpoints then push messages to that connection with
 * broadcastToClient.
 */
package org.prirovel.kriptakey.keycloak.resource.qrcode;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.StringReader;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.jboss.logging.Logger;

public class QRCodeWebSocket extends WebSocketServer {
    private final SessionManager sessionManager;
    /**
     * One socket per session ID: a later registration for the same ID replaces the earlier
     * connection, while one connection may hold several IDs.
     */
    private final Map<String, WebSocket> clients = new ConcurrentHashMap<>();

    public static final Logger logger = Logger.getLogger(QRCodeWebSocket.class);

    public QRCodeWebSocket(Integer port, SessionManager sessionManager) {
        super(new InetSocketAddress(port));
        this.sessionManager = sessionManager;
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        logger.info("WebSocket connection opened: " + conn.getRemoteSocketAddress());
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        // Removes every ID mapped to the closed connection, so a socket registered for several
        // sessions is dropped from all of them.
        clients.values().removeIf(conn::equals);
        logger.info("WebSocket connection closed: " + conn.getRemoteSocketAddress());
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        try {
            JsonObject json = Json.createReader(new StringReader(message)).readObject();
            // getString throws when the key is missing or not a string; the catch below logs it
            // and leaves the connection open.
            String sessionId = json.getString("sessionId");

            SessionManager.SessionData session = sessionManager.getSession(sessionId);
            if (session != null) {
                clients.put(sessionId, conn);
                // The session ID itself becomes the client ID that the process endpoints later
                // pass to processSession.
                session.setClientId(sessionId);
            }
        } catch (Exception e) {
            logger.error("Invalid message: " + message);
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        logger.error("WebSocket error occured", ex);
    }

    @Override
    public void onStart() {
        logger.info("WebSocket server started");
    }

    public void broadcastToClient(String sessionId, String message) {
        WebSocket conn = clients.get(sessionId);
        // Messages for an unregistered or closed connection are dropped without error.
        if (conn != null && conn.isOpen()) {
            conn.send(message);
        }
    }
}
