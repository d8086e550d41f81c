/*
 * Serves realm REST endpoints that run a QR-code handshake between a browser and a scanning
 * device. A generate endpoint creates a random session ID, registers it as PENDING in the shared
 * SessionManager, schedules its removal after ClientPreAuth.e2eeSessionExpInSeconds, and returns a
 * PNG data URL whose QR payload is JSON for that session. The browser registers that session ID
 * over QRCodeWebSocket. When the device POSTs to a process endpoint, its request is relayed to the
 * browser over that socket, and the HTTP call blocks until the session is marked SUCCESS or FAILED
 * or the wait times out. A process call must come after the generate call for the same ID and
 * before expiry, and only the first one per session gets through.
 */
package org.prirovel.kriptakey.keycloak.resource.qrcode;

import io.vertx.core.json.EncodeException;
import io.vertx.core.json.Json;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.jboss.logging.Logger;
import org.keycloak.models.ClientModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.services.resource.RealmResourceProvider;
import org.prirovel.kriptakey.keycloak.config.KKConfigProperties;
import org.prirovel.kriptakey.keycloak.connection.ClientPreAuth;
import org.prirovel.kriptakey.keycloak.connection.RedisConnection;
import org.prirovel.kriptakey.keycloak.credential.CertificateCredentialModel;
import org.prirovel.kriptakey.keycloak.dto.E2EESessKeyCiphertext;
import org.prirovel.kriptakey.keycloak.exception.KKGeneralException;
import org.prirovel.kriptakey.keycloak.forms.login.freemarker.model.E2EESessionMetadataBean;
import org.prirovel.kriptakey.keycloak.util.QRGenerator;
import org.prirovel.kriptakey.keycloak.util.RandomGenerator;

public class QRCodeResourceProvider implements RealmResourceProvider {
    private final KeycloakSession session;
    private final SessionManager sessionManager;
    private final QRCodeWebSocket wsServer;
    /**
     * Stays null when no logo path is configured or loading it failed; the generate endpoints then
     * draw a plain QR code without a logo.
     */
    private BufferedImage qrLogoImage;

    /**
     * Passed as the length argument to generateSecureRandomString when building the login nonce.
     */
    private static final Integer QR_NONCE_LENGTH = 16;

    /**
     * One static daemon thread, shared by every provider instance, runs all delayed session
     * cleanups. Being a daemon it does not keep the JVM alive at shutdown, and because it is
     * single-threaded the tasks run one after another.
     */
    private static final ScheduledExecutorService SESSION_CLEANUP_SCHEDULER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "qrcode-session-cleanup");
        t.setDaemon(true);
        return t;
    });

    public static final Logger logger = Logger.getLogger(QRCodeResourceProvider.class);

    /**
     * Built for each Keycloak session by the factory, which passes in the same WebSocket server
     * and SessionManager each time, so sessions created in one request are visible to later ones.
     * A missing, unreadable or misconfigured logo is logged and does not stop construction.
     */
    public QRCodeResourceProvider(KeycloakSession session, QRCodeWebSocket wsServer, SessionManager sessionManager) {
        this.session = session;
        this.wsServer = wsServer;
        this.sessionManager = sessionManager;

        this.qrLogoImage = null;
        try {
            String qrLogoPath = KKConfigProperties.getInstance().get("kk.qrcode.logo.file", null);
            if (qrLogoPath != null && !qrLogoPath.isEmpty()) {
                // ImageIO.read returns null when no installed reader can decode the file, so the
                // logo can also stay null this way without an exception.
                this.qrLogoImage = ImageIO.read(new File(qrLogoPath));
            }
        } catch (IOException | KKGeneralException e) {
            logger.error("Failed to load QR code logo", e);
        }
    }

    /**
     * Returning this makes the JAX-RS annotated methods of this class the endpoints of the realm
     * resource.
     */
    @Override
    public QRCodeResourceProvider getResource() {
        return this;
    }

    @Override
    public void close() {
    }

    /**
     * JSON body returned by both generate endpoints: the QR image as a data URL, plus the session
     * ID that the browser sends over the WebSocket to be told of the scan.
     */
    public static class QrCodeResponse {
        public String qrCodeDataUrl;
        public String sessionId;

        public QrCodeResponse(String qrCodeDataUrl, String sessionId) {
            this.qrCodeDataUrl = qrCodeDataUrl;
            this.sessionId = sessionId;
        }
    }

    /**
     * Body posted by the device for registration; sessionMetadata.e2eeSessionId must name a
     * session created by generateQrCodeRegisterCSR that has not yet expired.
     */
    public static class ProcessQRCodeRegisterCSRRequest {
        public String username;
        public E2EESessKeyCiphertext sessionMetadata;
    }

    /**
     * Body posted by the device for login; signatureMetadata.sessionId selects the session, and
     * the whole object is forwarded to the browser unchanged.
     */
    public static class ProcessQRCodeLoginRequest {
        public String username;
        public SignatureMetadata signatureMetadata;

        public static class SignatureMetadata {
            public String sessionId;
            public String nonce;
            public String signature;
        }
    }

    public static class ProcessQRCodeResponse {
        public Boolean success;
        public String message;

        public ProcessQRCodeResponse(Boolean success, String message) {
            this.success = success;
            this.message = message;
        }
    }

    /**
     * Returned only when processing ended in SUCCESS and left a CertificateCredentialModel as the
     * session data.
     */
    public static class ProcessQRCodeResponseWithCertificate {
        public Boolean success;
        public String message;
        public String certificate;

        public ProcessQRCodeResponseWithCertificate(Boolean success, String message, String certificate) {
            this.success = success;
            this.message = message;
            this.certificate = certificate;
        }
    }

    /**
     * Envelope pushed to the browser over the WebSocket; qrCodeRequest holds the device's request
     * on success or an empty request object on failure. The no-argument constructor lets JSON
     * mappers that need one create instances.
     */
    public static class BroadcastedQRCodeResponse<T> {
        public Boolean success;
        public String message;
        public T qrCodeRequest;

        public BroadcastedQRCodeResponse() {
        }

        public BroadcastedQRCodeResponse(Boolean success, String message, T qrCodeRequest) {
            this.success = success;
            this.message = message;
            this.qrCodeRequest = qrCodeRequest;
        }
    }

    // This endpoint generates a QR code containing the client metadata and session metadata
    // for the registration process. The QR code is returned as a base64 encoded data URL.
    // The session ID is also returned to the client.
    @GET
    @Path("/generate/register-csr/{clientid}")
    @Produces("application/json")
    public Response generateQrCodeRegisterCSR(@PathParam("clientid") String clientId) {
        // The client is looked up in the current realm; an unknown client ID returns 400 before
        // any session is created.
        ClientModel cm = session.clients().getClientByClientId(session.getContext().getRealm(), clientId);
        if (cm == null)
            return Response.status(Response.Status.BAD_REQUEST).entity("Invalid client id").build();

        // The session is registered before the QR image is built, so if generation fails below,
        // the ID stays in the SessionManager until the scheduled cleanup removes it.
        String sessionId = RandomGenerator.generateSecureSessionId();
        sessionManager.createSession(sessionId);
        // terminate the session once the QR code has expired
        SESSION_CLEANUP_SCHEDULER.schedule(() -> sessionManager.cleanupSession(sessionId),
                ClientPreAuth.e2eeSessionExpInSeconds, TimeUnit.SECONDS);

        try {
            // The metadata comes from ClientPreAuth for this session ID; client ID and display
            // name are added so the QR payload also names the client.
            E2EESessionMetadataBean sessionMetadata = ClientPreAuth.getInstance().generateE2EESessionMetadata(sessionId);
            sessionMetadata.setClientId(cm.getClientId());
            sessionMetadata.setClientName(cm.getName());

            // The JSON text itself is the QR payload. With a logo the size is DEFAULT_SIZE once;
            // without one, width and height are both DEFAULT_SIZE.
            String encodedSessionMetadata = Json.encode(sessionMetadata);
            String qrCodeDataUrl;
            if (this.qrLogoImage != null)
                qrCodeDataUrl = QRGenerator.generateBase64PNGWithLogo(encodedSessionMetadata, QRGenerator.DEFAULT_SIZE, this.qrLogoImage);
            else
                qrCodeDataUrl = QRGenerator.generateBase64PNG(encodedSessionMetadata, QRGenerator.DEFAULT_SIZE, QRGenerator.DEFAULT_SIZE);
            return Response.ok(new QrCodeResponse(qrCodeDataUrl, sessionId)).build();
        } catch (KKGeneralException e) {
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("Error generating QR code").build();
        }
    }

    /**
     * QR payload and Redis value for login: the session ID, a random nonce, and the client's ID
     * and name, all serialized from these public fields.
     */
    public static class GeneratedNonce {
        public String sessionId;
        public String nonce;
        public String clientId;
        public String clientName;

        public GeneratedNonce() {
        }

        public GeneratedNonce(String sessionId, String nonce) {
            this.sessionId = sessionId;
            this.nonce = nonce;
        }
    }

    // This endpoint generates a QR code containing the client metadata and nonce for the login process.
    // The QR code is returned as a base64 encoded data URL.
    // The session ID is also returned to the client.
    @GET
    @Path("/generate/login/{clientid}")
    @Produces("application/json")
    public Response generateQrCodeLogin(@PathParam("clientid") String clientId) {
        // Same client check as registration: an unknown client gives 400 and nothing is written to
        // Redis or the SessionManager.
        ClientModel cm = session.clients().getClientByClientId(session.getContext().getRealm(), clientId);
        if (cm == null)
            return Response.status(Response.Status.BAD_REQUEST).entity("Invalid client id").build();

        // init fields
        GeneratedNonce nonce = new GeneratedNonce(
                RandomGenerator.generateSecureSessionId(),
                RandomGenerator.generateSecureRandomString(QR_NONCE_LENGTH));
        nonce.clientId = cm.getClientId();
        nonce.clientName = cm.getName();

        // write the session nonce to redis for other endpoints to access
        Boolean redisStatus;
        try {
            // Stored under standardSessionId_ followed by the ID (for session abc the key is
            // standardSessionId_abc), with a lifetime of e2eeSessionExpInSeconds, the same delay
            // as the in-memory cleanup scheduled below.
            redisStatus = RedisConnection
                    .getInstance()
                    .set(String.format("standardSessionId_%s", nonce.sessionId),
                            Json.encode(nonce),
                            ClientPreAuth.e2eeSessionExpInSeconds);
        } catch (EncodeException | KKGeneralException e) {
            logger.error("Failed to write standard session metadata to Redis", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("Error generating session metadata").build();
        }
        // A false result from Redis is handled like an exception and returns 500. Since
        // createSession comes after this check, no in-memory session exists for a failed write.
        if (!redisStatus) {
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("Error generating session metadata").build();
        }

        sessionManager.createSession(nonce.sessionId);
        // terminate the session once the QR code has expired
        SESSION_CLEANUP_SCHEDULER.schedule(() -> sessionManager.cleanupSession(nonce.sessionId),
                ClientPreAuth.e2eeSessionExpInSeconds, TimeUnit.SECONDS);

        try {
            // The same JSON that was stored in Redis is encoded into the QR image.
            String encodedNonce = Json.encode(nonce);
            String qrCodeDataUrl;
            if (this.qrLogoImage != null)
                qrCodeDataUrl = QRGenerator.generateBase64PNGWithLogo(encodedNonce, QRGenerator.DEFAULT_SIZE, this.qrLogoImage);
            else
                qrCodeDataUrl = QRGenerator.generateBase64PNG(encodedNonce, QRGenerator.DEFAULT_SIZE, QRGenerator.DEFAULT_SIZE);
            return Response.ok(new QrCodeResponse(qrCodeDataUrl, nonce.sessionId)).build();
        } catch (KKGeneralException e) {
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("Error generating QR code").build();
        }
    }

    // This endpoint processes the login data from the client. The session ID is validated.
    // The login data is broadcasted to the client via WebSocket.
    @POST
    @Path("/process/login")
    @Consumes("application/json")
    @Produces("application/json")
    public Response processNonceLogin(ProcessQRCodeLoginRequest request) {
        // Malformed bodies get 400 without any broadcast, since there is no session ID to address.
        if (request == null || request.signatureMetadata == null || request.signatureMetadata.sessionId == null) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ProcessQRCodeResponse(false, "Invalid request"))
                    .build();
        }
        String sessionId = request.signatureMetadata.sessionId;

        // Null once the scheduled cleanup has removed the session, or if the ID was never created.
        SessionManager.SessionData session = sessionManager.getSession(sessionId);
        // processSession switches PENDING to PROCESSED atomically, so of two POSTs with the same
        // ID the first proceeds and the second falls through to the 404 path below. The client ID
        // passed in is the value the WebSocket handler stored when the browser registered, or null
        // if it never did.
        if (session != null && sessionManager.processSession(sessionId, session.getClientId())) {
            // The request is broadcast before the wait; if no browser socket is registered or
            // open, the message is dropped, and the wait below usually ends at its 30-second
            // timeout.
            wsServer.broadcastToClient(sessionId, Json.encode(new BroadcastedQRCodeResponse<>(true, "QR code scanned", request)));

            try {
                // Blocks this request thread until setSessionProcessed is called on this
                // SessionData or 30 seconds pass.
                session.waitForSessionProcessed();
            } catch (InterruptedException e) {
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ProcessQRCodeResponse(false, "Login data processing interrupted")).build();
            }

            // Each enum value returns, so control reaches the 404 below only when the session is
            // missing or was already processed.
            switch (session.getSessionProcessed()) {
                case FAILED:
                    return Response.status(Response.Status.BAD_REQUEST)
                            .entity(new ProcessQRCodeResponse(false, "Login data processing failed"))
                            .build();
                case SUCCESS:
                    return Response.ok(new ProcessQRCodeResponse(true, "Login data successfully processed")).build();
                case WAIT:
                    // still WAIT when waitForSessionProcessed() timed out
                    return Response.status(Response.Status.REQUEST_TIMEOUT)
                            .entity(new ProcessQRCodeResponse(false, "Login data processing timeout"))
                            .build();
            }
        }

        // The failure is also pushed to any browser socket registered under this ID, with an empty
        // request object in place of the device data.
        wsServer.broadcastToClient(sessionId, Json.encode(new BroadcastedQRCodeResponse<>(false, "Invalid or expired session ID", new ProcessQRCodeLoginRequest())));
        return Response.status(Response.Status.NOT_FOUND)
                .entity(new ProcessQRCodeResponse(false, "Invalid or expired session ID"))
                .build();
    }

    // This endpoint processes the E2EE data from the client. The session ID is validated.
    // The E2EE data is broadcasted to the client via WebSocket.
    // A certificate is returned if one was provided by the processing.
    @POST
    @Path("/process/register-csr")
    @Consumes("application/json")
    @Produces("application/json")
    public Response processNonceRegisterCSR(ProcessQRCodeRegisterCSRRequest request) {
        // Same checks as login, but the session ID is read from sessionMetadata.e2eeSessionId.
        if (request == null || request.sessionMetadata == null || request.sessionMetadata.e2eeSessionId == null) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ProcessQRCodeResponse(false, "Invalid request"))
                    .build();
        }
        String sessionId = request.sessionMetadata.e2eeSessionId;

        SessionManager.SessionData session = sessionManager.getSession(sessionId);
        // Only the first POST for a still-PENDING session gets past this check; repeats and
        // expired IDs go to the 404 path.
        if (session != null && sessionManager.processSession(sessionId, session.getClientId())) {
            wsServer.broadcastToClient(sessionId, Json.encode(new BroadcastedQRCodeResponse<>(true, "QR code scanned", request)));

            try {
                session.waitForSessionProcessed();
            } catch (InterruptedException e) {
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new ProcessQRCodeResponse(false, "E2EE data processing interrupted")).build();
            }

            switch (session.getSessionProcessed()) {
                case FAILED:
                    return Response.status(Response.Status.BAD_REQUEST)
                            .entity(new ProcessQRCodeResponse(false, "E2EE data processing failed"))
                            .build();
                case SUCCESS:
                    // A SUCCESS whose data is null or of another type still returns 200, only
                    // without a certificate.
                    if (!(session.getData() instanceof CertificateCredentialModel))
                        return Response.ok(new ProcessQRCodeResponse(true, "E2EE data successfully processed. No response certificate provided.")).build();

                    CertificateCredentialModel ccm = (CertificateCredentialModel) session.getData();
                    // The certificate text from the stored credential model is returned to the
                    // device in the response body.
                    return Response.ok(new ProcessQRCodeResponseWithCertificate(true, "E2EE data successfully processed", ccm.getCertificateCredentialData())).build();
                case WAIT:
                    // still WAIT when waitForSessionProcessed() timed out
                    return Response.status(Response.Status.REQUEST_TIMEOUT)
                            .entity(new ProcessQRCodeResponse(false, "E2EE data processing timeout"))
                            .build();
            }
        }

        // Tells a registered browser that the ID was rejected, using an empty registration request
        // as the payload.
        wsServer.broadcastToClient(sessionId, Json.encode(new BroadcastedQRCodeResponse<>(false, "Invalid or expired E2EE Session ID", new ProcessQRCodeRegisterCSRRequest())));
        return Response.status(Response.Status.NOT_FOUND)
                .entity(new ProcessQRCodeResponse(false, "Invalid or expired E2EE Session ID"))
                .build();
    }
}
