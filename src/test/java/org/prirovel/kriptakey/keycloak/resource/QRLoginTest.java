/*
 * Plays both sides of the QR flows against a real QRCodeWebSocket server on a fixed local port.
 * The phone's POSTs to QRCodeResourceProvider run on a background thread, while the test thread
 * acts as the login page: it joins the QR session over the WebSocket, takes the request broadcast
 * to it and posts it through the form or the required action. The phone's response is read only
 * after the page's form has run, and in these tests it reflects that form's outcome. The session
 * manager is the factory's static one, shared by the server, the resources and the page's join
 * check.
 */
package org.prirovel.kriptakey.keycloak.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import io.vertx.core.json.Json;

import jakarta.ws.rs.core.Response;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.Signature;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.keycloak.authentication.AuthenticationFlowContext;
import org.keycloak.models.ClientModel;
import org.keycloak.models.UserModel;
import org.prirovel.kriptakey.keycloak.FlowMocks;
import org.prirovel.kriptakey.keycloak.TestEnvironment;
import org.prirovel.kriptakey.keycloak.authentication.authenticators.browser.UsernameQRForm;
import org.prirovel.kriptakey.keycloak.connection.KKCSConnection;
import org.prirovel.kriptakey.keycloak.credential.CertificateCredentialModel;
import org.prirovel.kriptakey.keycloak.credential.CertificateCredentialProvider;
import org.prirovel.kriptakey.keycloak.forms.login.freemarker.model.E2EESessionMetadataBean;
import org.prirovel.kriptakey.keycloak.requiredactions.UpdateCertificateProvider;
import org.prirovel.kriptakey.keycloak.resource.qrcode.QRCodeResourceProvider;
import org.prirovel.kriptakey.keycloak.resource.qrcode.QRCodeResourceProviderFactory;
import org.prirovel.kriptakey.keycloak.resource.qrcode.QRCodeWebSocket;

/**
 * The phone registers its certificate through the QR resource and logs in by signing the QR nonce;
 * the page's side is the WebSocket and the forms it posts.
 */
class QRLoginTest {
    /**
     * Also copied into the factory's proxiedPort before any resource is made.
     */
    private static final int WS_PORT = 18083;
    /**
     * One server for all tests, started once and stopped after the last one.
     */
    private static QRCodeWebSocket wsServer;
    /**
     * A single thread for the phone's requests, so that the test thread can play the page while
     * such a request is pending.
     */
    private final ExecutorService phone = Executors.newSingleThreadExecutor();

    /** The login page: joins a QR session on the WebSocket and keeps what is broadcast to it. */
    static class Page extends WebSocketClient {
        /**
         * Filled on the client's own thread as messages arrive; tests poll it with a timeout.
         */
        final BlockingQueue<JSONObject> broadcasts = new LinkedBlockingQueue<>();

        Page() {
            super(URI.create("ws://localhost:" + WS_PORT));
        }

        /**
         * Connects, names the session, then waits at most 50 × 20 ms = 1 s until the session
         * manager shows a client id for it, so that the page is attached before the phone posts.
         * If the wait runs out it carries on without failing. The session must already exist, that
         * is, its QR must have been generated first.
         */
        void join(String sessionId) throws Exception {
            connectBlocking(5, TimeUnit.SECONDS);
            send(new JSONObject().put("sessionId", sessionId).toString());
            for (int i = 0; i < 50 && QRCodeResourceProviderFactory.sessionManager.getSession(sessionId).getClientId() == null; i++) {
                Thread.sleep(20);
            }
        }

        @Override
        public void onMessage(String message) {
            broadcasts.add(new JSONObject(message));
        }

        /**
         * The library declares these handlers abstract; the page has nothing to do on them.
         */
        @Override
        public void onOpen(ServerHandshake handshake) {
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
        }

        @Override
        public void onError(Exception ex) {
        }
    }

    @BeforeAll
    static void start() throws Exception {
        TestEnvironment.start();
        QRCodeResourceProviderFactory.proxiedPort = WS_PORT;
        wsServer = new QRCodeWebSocket(WS_PORT, QRCodeResourceProviderFactory.sessionManager);
        // Lets the port be bound again while a socket from an earlier run is still closing.
        wsServer.setReuseAddr(true);
        wsServer.start();
        // start() runs the server on its own thread, so the test waits for it to begin listening.
        Thread.sleep(300);
    }

    @AfterAll
    static void stop() throws Exception {
        wsServer.stop();
    }

    /**
     * Client lookup gives null for every client id except "kk-app". The any() stub comes first,
     * and the later, narrower stub wins for "kk-app"; this is how "unknown-client" gets its 400.
     */
    private static QRCodeResourceProvider resource(FlowMocks mocks) {
        ClientModel client = mock(ClientModel.class);
        when(client.getClientId()).thenReturn("kk-app");
        when(mocks.session.clients().getClientByClientId(any(), any())).thenReturn(null);
        when(mocks.session.clients().getClientByClientId(any(), eq("kk-app"))).thenReturn(client);
        return new QRCodeResourceProvider(mocks.session, wsServer, QRCodeResourceProviderFactory.sessionManager);
    }

    /**
     * Asserts a 200, strips the data-URL prefix and decodes the PNG. It then reads the image as a
     * QR code with the pure-barcode hint, which suits an image holding only the code, and parses
     * the text as JSON.
     */
    private static JSONObject scan(Response response) throws Exception {
        assertEquals(200, response.getStatus());
        String dataUrl = ((QRCodeResourceProvider.QrCodeResponse) response.getEntity()).qrCodeDataUrl;
        byte[] png = Base64.getDecoder().decode(dataUrl.substring("data:image/png;base64,".length()));
        return new JSONObject(new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new BufferedImageLuminanceSource(ImageIO.read(new ByteArrayInputStream(png))))),
                Map.of(DecodeHintType.PURE_BARCODE, true)).getText());
    }

    /**
     * Signs the nonce's UTF-8 bytes with SHA256withRSA and Base64-encodes the result, as the phone
     * would.
     */
    private static String sign(KeyPair keyPair, String nonce) throws Exception {
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(keyPair.getPrivate());
        signer.update(nonce.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signer.sign());
    }

    /** Phone scans the login QR and posts its signature; the page posts what is broadcast to it. */
    private Future<Response> qrLogin(FlowMocks mocks, QRCodeResourceProvider resource, KeyPair phoneKey, AuthenticationFlowContext context,
            boolean signOtherText) throws Exception {
        JSONObject nonce = scan(resource.generateQrCodeLogin("kk-app"));
        Page page = new Page();
        page.join(nonce.getString("sessionId"));

        QRCodeResourceProvider.ProcessQRCodeLoginRequest request = new QRCodeResourceProvider.ProcessQRCodeLoginRequest();
        request.username = "alice";
        request.signatureMetadata = new QRCodeResourceProvider.ProcessQRCodeLoginRequest.SignatureMetadata();
        request.signatureMetadata.sessionId = nonce.getString("sessionId");
        request.signatureMetadata.nonce = nonce.getString("nonce");
        // With signOtherText the signature is over "other", so it is a valid RSA signature that
        // does not match the nonce.
        request.signatureMetadata.signature = sign(phoneKey, signOtherText ? "other" : nonce.getString("nonce"));
        Future<Response> phoneResponse = phone.submit(() -> resource.processNonceLogin(request));

        JSONObject broadcast = page.broadcasts.poll(10, TimeUnit.SECONDS);
        assertTrue(broadcast.getBoolean("success"));
        // The page posts the username and signature metadata exactly as broadcast, under the QR
        // form's field names.
        mocks.formData.putSingle("qr-username", broadcast.getJSONObject("qrCodeRequest").getString("username"));
        mocks.formData.putSingle("signature-metadata", broadcast.getJSONObject("qrCodeRequest").getJSONObject("signatureMetadata").toString());
        new UsernameQRForm(mocks.session).action(context);
        // The page is closed before returning; the caller waits on the phone's response.
        page.close();
        return phoneResponse;
    }

    @Test
    void phoneRegistersItsCertificateThenLogsInByQR() throws Exception {
        FlowMocks mocks = new FlowMocks();
        // Certificates issued later land in mocks.credentials through this provider.
        UserModel user = mocks.user("alice", "alice@example.com", new CertificateCredentialProvider(mocks.session));
        when(mocks.session.users().getUserByUsername(any(), eq("alice"))).thenReturn(user);
        QRCodeResourceProvider resource = resource(mocks);
        KeyPair phoneKey = TestEnvironment.rsaKeyPair();

        // The registration QR carries an E2EE session (id, OAEP label, public key) that the phone
        // encrypts its CSR for.
        Response qr = resource.generateQrCodeRegisterCSR("kk-app");
        JSONObject session = scan(qr);
        Page page = new Page();
        page.join(((QRCodeResourceProvider.QrCodeResponse) qr.getEntity()).sessionId);

        QRCodeResourceProvider.ProcessQRCodeRegisterCSRRequest request = new QRCodeResourceProvider.ProcessQRCodeRegisterCSRRequest();
        request.username = "alice";
        request.sessionMetadata = TestEnvironment.e2eeEncrypt(new E2EESessionMetadataBean(session.getString("e2eeSessionId"),
                session.getString("oaepLabel"), session.getString("publicKey")), TestEnvironment.csr(phoneKey, "CN=alice"));
        Future<Response> registered = phone.submit(() -> resource.processNonceRegisterCSR(request));

        // The page forwards the CSR still encrypted, as the encrypted-csr field, for the required
        // action to process.
        JSONObject broadcast = page.broadcasts.poll(10, TimeUnit.SECONDS);
        mocks.formData.putSingle("username", broadcast.getJSONObject("qrCodeRequest").getString("username"));
        mocks.formData.putSingle("encrypted-csr", broadcast.getJSONObject("qrCodeRequest").getJSONObject("sessionMetadata").toString());
        new UpdateCertificateProvider().processAction(mocks.requiredActionContext(user));
        page.close();

        Response registeredResponse = registered.get(20, TimeUnit.SECONDS);
        assertEquals(200, registeredResponse.getStatus());
        String certificate = ((QRCodeResourceProvider.ProcessQRCodeResponseWithCertificate) registeredResponse.getEntity()).certificate;
        // The certificate the phone receives is the one stored as alice's credential.
        assertEquals(certificate, CertificateCredentialModel.createFromCredentialModel(mocks.credentials.get(0)).getCertificateCredentialData());

        // No user is set on the flow; the QR form finds alice through the username lookup stubbed
        // above.
        AuthenticationFlowContext context = mocks.flowContext(null);
        Response loggedIn = qrLogin(mocks, resource, phoneKey, context, false).get(20, TimeUnit.SECONDS);
        assertEquals(200, loggedIn.getStatus());
        verify(context).success();
        // Only the signed QR login leaves this note; the plain-username test checks that it is
        // absent.
        assertEquals("true", mocks.notes.get("signatureAuthenticated"));
    }

    @Test
    void plainUsernameSetsTheUser() {
        FlowMocks mocks = new FlowMocks();
        UserModel user = mocks.user("alice", "alice@example.com");
        when(mocks.session.users().getUserByUsername(any(), eq("alice"))).thenReturn(user);
        AuthenticationFlowContext context = mocks.flowContext(null);
        // The plain "username" field, not "qr-username", selects the user without any signature
        // check.
        mocks.formData.putSingle("username", "alice");
        new UsernameQRForm(mocks.session).action(context);
        verify(context).success();
        assertEquals(user, mocks.flowUser);
        assertFalse(mocks.notes.containsKey("signatureAuthenticated"));
    }

    @Test
    void wrongSignatureSpentNonceAndUnknownClientOrSessionAreRefused() throws Exception {
        FlowMocks mocks = new FlowMocks();
        CertificateCredentialProvider certificates = new CertificateCredentialProvider(mocks.session);
        UserModel user = mocks.user("alice", "alice@example.com", certificates);
        when(mocks.session.users().getUserByUsername(any(), eq("alice"))).thenReturn(user);
        QRCodeResourceProvider resource = resource(mocks);
        KeyPair phoneKey = TestEnvironment.rsaKeyPair();
        // Gives alice a certificate for the phone's key straight from KKCS, so this test needs no
        // registration flow.
        certificates.createCredential(mocks.realm, user, CertificateCredentialModel.createFromCertificate(
                KKCSConnection.getInstance().certSign(TestEnvironment.csr(phoneKey, "CN=alice").replace("\n", "\\n"), 30, "SHA512")));

        AuthenticationFlowContext context = mocks.flowContext(null);
        // The wrong signature yields 400 for the phone, "Signature not verified" on the page's
        // form, and no authenticated note.
        Response refused = qrLogin(mocks, resource, phoneKey, context, true).get(20, TimeUnit.SECONDS);
        assertEquals(400, refused.getStatus());
        assertEquals("Login data processing failed", ((QRCodeResourceProvider.ProcessQRCodeResponse) refused.getEntity()).message);
        assertEquals("Signature not verified", mocks.firstError());
        assertFalse(mocks.notes.containsKey("signatureAuthenticated"));

        // a nonce is good for one check only
        JSONObject nonce = scan(resource.generateQrCodeLogin("kk-app"));
        QRCodeResourceProvider.ProcessQRCodeLoginRequest.SignatureMetadata signed = new QRCodeResourceProvider.ProcessQRCodeLoginRequest.SignatureMetadata();
        signed.sessionId = nonce.getString("sessionId");
        signed.nonce = nonce.getString("nonce");
        signed.signature = sign(phoneKey, signed.nonce);
        // isValid consumes the nonce: the same signed metadata passes once and fails the second
        // time.
        assertTrue(certificates.isValid(mocks.realm, user, CertificateCredentialModel.loadSignatureMetadata(signed)));
        assertFalse(certificates.isValid(mocks.realm, user, CertificateCredentialModel.loadSignatureMetadata(signed)));

        assertEquals(400, resource.generateQrCodeLogin("unknown-client").getStatus());
        assertEquals(400, resource.generateQrCodeRegisterCSR("unknown-client").getStatus());
        QRCodeResourceProvider.ProcessQRCodeLoginRequest unknown = new QRCodeResourceProvider.ProcessQRCodeLoginRequest();
        // The signed metadata is reused and pointed at a session that was never created.
        unknown.signatureMetadata = signed;
        unknown.signatureMetadata.sessionId = "unknown-session";
        // join is not used here, since it waits on the session manager for this nonexistent
        // session.
        Page stranger = new Page();
        stranger.connectBlocking(5, TimeUnit.SECONDS);
        stranger.send(new JSONObject().put("sessionId", "unknown-session").toString());
        Thread.sleep(200);
        assertEquals(404, resource.processNonceLogin(unknown).getStatus());
        // Nothing is broadcast to a page that joined an unknown session.
        assertNull(stranger.broadcasts.poll(500, TimeUnit.MILLISECONDS));
        stranger.close();
        // A request with no fields at all gets 400.
        assertEquals(400, resource.processNonceLogin(new QRCodeResourceProvider.ProcessQRCodeLoginRequest()).getStatus());

        // a CSR sent in an E2EE session that has expired
        mocks.errors.clear();
        // The form reports only the generic message when the CSR cannot be opened.
        E2EESessionMetadataBean expired = new E2EESessionMetadataBean("expired-session", "label",
                KKCSConnection.getInstance().appstoredRSAKeypairGenerate(2048).publicKey);
        mocks.formData.putSingle("username", "alice");
        mocks.formData.putSingle("encrypted-csr", Json.encode(TestEnvironment.e2eeEncrypt(expired, TestEnvironment.csr(phoneKey, "CN=alice"))));
        new UpdateCertificateProvider().processAction(mocks.requiredActionContext(user));
        assertEquals("Invalid Certificate Signing Request", mocks.firstError());
    }
}
