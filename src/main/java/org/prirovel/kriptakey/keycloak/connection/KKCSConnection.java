/*
 * Wraps a remote cryptographic service reached over HTTPS with a client key from a PKCS12
 * keystore. One lazily built shared connection holds the settings and a session token, and each
 * public operation posts one JSON body to a versioned endpoint and unpacks its "result" object.
 * getInstance reads and checks the kk.kkcs.* settings, logs in once on the calling thread, then
 * hands later logins to a one-thread scheduler. Every operation builds a fresh HTTP client, embeds
 * the current session token and partition id, and turns transport errors or any non-200 status
 * into KKGeneralException. Keys the service generates come back wrapped and are passed back into
 * later sign, MAC and decrypt calls.
 */
package org.prirovel.kriptakey.keycloak.connection;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.jboss.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.prirovel.kriptakey.keycloak.config.KKConfigProperties;
import org.prirovel.kriptakey.keycloak.dto.E2EEPermaKeyCiphertext;
import org.prirovel.kriptakey.keycloak.exception.KKGeneralException;

/**
 * The single shared instance is reached only through getInstance, because the constructor is
 * private; close only stops the login scheduler and leaves that instance in place.
 */
public class KKCSConnection implements AutoCloseable {
    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a reference
     * before the fields written under the lock are visible.
     */
    private static volatile KKCSConnection instance;
    /**
     * Written by the scheduler thread on each successful login and read by caller threads when
     * they build request bodies, so it is volatile; an empty string marks that no login has
     * succeeded yet.
     */
    private volatile String sessionToken;

    private String kkcsHost;
    private Integer kkcsPort;
    /**
     * The same password opens both the PKCS12 store and the private key inside it (see
     * getHttpClient).
     */
    private String keystorePath;
    private String keystorePassword;
    /**
     * Sent as a JSON number in every request and copied into each E2EEPermaKeyCiphertext this
     * class returns; 0 is treated as unset by getInstance.
     */
    private Integer partitionId;
    private String partitionPassword;
    /**
     * Used by both certSign and certVerify, so certificates are checked against the same key id
     * that signed them.
     */
    private String certSignKeyId;
    /**
     * Names the key the service wraps generated keys under; every call that sends a wrapped key
     * back sends this id with it.
     */
    private String wrappingKeyId;
    /**
     * Target of encrypt, seal, unseal and the re-encrypt call, and the key the compare call checks
     * against; callers never pass it in.
     */
    private String permanentKeyId;

    /**
     * 50 * 60 = 3000 seconds between logins after a successful one.
     */
    private final static Integer NORMAL_LOGIN_INTERVAL_SECONDS = 50*60;     //50 minutes
    /**
     * Short wait used after a failed login so the token is retried quickly instead of waiting the
     * full interval.
     */
    private final static Integer RETRY_LOGIN_INTERVAL_SECONDS = 10;         //10 seconds
    /**
     * Path segment placed between host:port and the operation path in every endpoint.
     */
    private final static String kkcsAPIVersion = "v24.1";

    /**
     * One thread runs the whole login chain; created only after the settings pass validation.
     */
    private ScheduledExecutorService scheduler;
    private final static Logger logger = Logger.getLogger(KKCSConnection.class);

    /**
     * Private so getInstance is the only way to create the connection.
     */
    private KKCSConnection() {}

    /**
     * Returns the shared connection, building it on first use. On later calls an empty token means
     * no login has succeeded, so appAuthenticate is retried right away on the caller's thread; its
     * false result is ignored and the instance is returned either way. Operations then run with
     * whatever token is current, so a caller can still get a connection whose token is empty.
     */
    public static KKCSConnection getInstance() throws KKGeneralException {
        // Fast path with no lock; safe to read because instance is volatile and is only assigned
        // after it is fully configured.
        if (instance != null) { //Check if it's already been initialized before
            if (instance.sessionToken.isEmpty()) { //If sessionToken is empty, then it's error before (logindn failed) then do a retry login
                instance.appAuthenticate();
            }
            return instance;
        }
        // Only one thread at a time may build the instance; a thread that waited here sees the
        // published instance at the second check and takes the same path as the fast path.
        synchronized (KKCSConnection.class) {
            if (instance != null) {     //Check again inside mutually exclusive lock
                if (instance.sessionToken.isEmpty()) { //If sessionToken is empty, then it's error before (logindn failed) then do a retry login
                    instance.appAuthenticate();
                }
                return instance;
            }
            // This local shadows the static field inside the block, so a half-built object is
            // never visible to the unlocked check above.
            KKCSConnection instance = new KKCSConnection(); //Published below only once configured
            // Reads each setting through KKConfigProperties; string settings default to null and
            // numeric ones to "0", so a missing key is caught by the checks below.
            instance.kkcsHost = KKConfigProperties.getInstance().get("kk.kkcs.host", null);
            // Integer.parseInt throws NumberFormatException on a non-numeric value, which escapes
            // getInstance before any of the checks below run.
            instance.kkcsPort = Integer.parseInt(KKConfigProperties.getInstance().get("kk.kkcs.port", "0"));
            instance.keystorePath = KKConfigProperties.getInstance().get("kk.kkcs.keystore.file", null);
            instance.keystorePassword = KKConfigProperties.getInstance().get("kk.kkcs.keystore.password", null);
            instance.partitionId = Integer.parseInt(KKConfigProperties.getInstance().get("kk.kkcs.partition.id", "0"));
            instance.partitionPassword = KKConfigProperties.getInstance().get("kk.kkcs.partition.password", null);
            instance.certSignKeyId = KKConfigProperties.getInstance().get("kk.kkcs.keyid.certsign", null);
            instance.wrappingKeyId = KKConfigProperties.getInstance().get("kk.kkcs.keyid.wrapping", null);
            instance.permanentKeyId = KKConfigProperties.getInstance().get("kk.kkcs.keyid.permanent", null);

            // Every setting is checked before failing, so one run logs all bad keys at once
            // instead of only the first.
            Boolean isError = false;
            if (instance.kkcsHost == null) {
                logger.error("Invalid kk.kkcs.endpoint variable");
                isError = true;
            }
            // A missing port arrives as "0" and parses to 0, e.g. unset kk.kkcs.port gives "0" ->
            // 0 -> logged and flagged.
            if (instance.kkcsPort.equals(0)) {
                logger.error("Invalid kk.kkcs.port variable");
                isError = true;
            }
            if (instance.keystorePath == null) {
                logger.error("Invalid kk.kkcs.keystore.file variable");
                isError = true;
            }
            if (instance.keystorePassword == null) {
                logger.error("Invalid kk.kkcs.keystore.password variable");
                isError = true;
            }
            // Partition 0 is rejected on the same rule as the port, since "0" is the default for a
            // missing key.
            if (instance.partitionId.equals(0)) {
                logger.error("Invalid kk.kkcs.partition.id variable");
                isError = true;
            }
            if (instance.partitionPassword == null) {
                logger.error("Invalid kk.kkcs.partition.password variable");
                isError = true;
            }
            if (instance.certSignKeyId == null) {
                logger.error("Invalid kk.kkcs.keyid.certsign variable");
                isError = true;
            }
            if (instance.wrappingKeyId == null) {
                logger.error("Invalid kk.kkcs.keyid.wrapping variable");
                isError = true;
            }
            if (instance.permanentKeyId == null) {
                logger.error("Invalid kk.kkcs.keyid.permanent variable");
                isError = true;
            }
            // Throwing here leaves the static field null, so the next getInstance call reads and
            // checks the settings again from scratch.
            if (isError) {
                throw new KKGeneralException("Invalid kk.kkcs.* variable configuration");
            }

            // Created only after validation, so a rejected configuration starts no thread.
            instance.scheduler = Executors.newScheduledThreadPool(1); //Single thread for appAuthenticate
            // Starts empty instead of null so the isEmpty checks in getInstance never hit a null
            // token.
            instance.sessionToken = new String();                               //Initialize with empty token

            // Runs the first login on this thread before returning, then schedules the next one:
            // 3000 seconds later if it worked, 10 seconds if not. A failed first login does not
            // stop publication; the instance is still returned with an empty token.
            instance.appAuthenticateSchedulerRunner(); //LoginDN immediately when init
            // Published last, after the token and scheduler are set, so readers on the fast path
            // see a configured object.
            KKCSConnection.instance = instance;
        }
        // Outside the synchronized block the name refers to the static field again, which was just
        // assigned above.
        return instance;
    }

    //Escapes a value for embedding inside a JSON string literal
    private static String jsonEscape(String value) {
        // A null value stays null, and String.format then writes the text null between the
        // template's quotes.
        if (value == null) {
            return null;
        }
        // JSONObject.quote adds surrounding quotes and escapes quotes, backslashes and control
        // characters.
        String quoted = JSONObject.quote(value);
        // Drops the first and last characters, the added quotes, because the request templates
        // supply their own; e.g. a"b quotes to "a\"b" and comes back as a\"b.
        return quoted.substring(1, quoted.length() - 1);
    }

    /**
     * Schedules one delayed run of the runner; the runner schedules the next one itself, so there
     * is only one pending login at a time.
     */
    private void appAuthenticateScheduler(Integer delaySeconds) {
        scheduler.schedule(() -> appAuthenticateSchedulerRunner(), delaySeconds, TimeUnit.SECONDS);
    }

    /**
     * Each run logs in and picks the next delay from the outcome, forming an endless chain on the
     * scheduler thread; e.g. fail, fail, succeed gives waits of 10, 10, then 3000 seconds.
     */
    private void appAuthenticateSchedulerRunner() {
        Boolean isSuccess = appAuthenticate();
        if (isSuccess) {
            appAuthenticateScheduler(NORMAL_LOGIN_INTERVAL_SECONDS);
        }
        else {
            appAuthenticateScheduler(RETRY_LOGIN_INTERVAL_SECONDS);
        }
    }

    /**
     * Builds a new client on every call: reloads the keystore file from keystorePath, puts its key
     * into a KeyManagerFactory, and wraps it in a TLS context. Each failure step is logged and
     * rethrown as KKGeneralException wrapping the cause.
     */
    private HttpClient getHttpClient() throws KKGeneralException {
        KeyStore keystore;
        try {
            // PKCS12 is fixed here, so the file at kk.kkcs.keystore.file must be in that format.
            keystore = KeyStore.getInstance("PKCS12");
        } catch (KeyStoreException e) {
            logger.error("Failed to initialize keystore", e);
            throw new KKGeneralException(e);
        }
        // The stream is closed by try-with-resources whether or not loading succeeds.
        try (FileInputStream fis = new FileInputStream(keystorePath)) {
            keystore.load(fis, keystorePassword.toCharArray());
        } catch (IOException | NoSuchAlgorithmException | CertificateException   e) {
            logger.error("Failed to load key to keystore", e);
            throw new KKGeneralException(e);
        }

        KeyManagerFactory kmf;
        try {
            // Uses the platform's default key manager algorithm rather than naming one.
            kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        } catch (NoSuchAlgorithmException e) {
            logger.error("Failed to create key manager factory", e);
            throw new KKGeneralException(e);
        }
        try {
            // The key password is the same as the store password, so a key protected by a
            // different password fails here with UnrecoverableKeyException.
            kmf.init(keystore, keystorePassword.toCharArray());
        } catch (UnrecoverableKeyException | KeyStoreException | NoSuchAlgorithmException e) {
            logger.error("Failed to initialize key manager factory", e);
            throw new KKGeneralException(e);
        }

        SSLContext sslContext;
        try {
            // Asks for the generic TLS protocol, leaving the exact version to what the JDK
            // provider negotiates.
            sslContext = SSLContext.getInstance("TLS");
        } catch (NoSuchAlgorithmException e) {
            logger.error("Failed to create SSL context", e);
            throw new KKGeneralException(e);
        }
        try {
            // A null trust-manager array makes the context fall back to the JDK's default trust
            // store to check the server certificate; a null SecureRandom uses the default source.
            sslContext.init(kmf.getKeyManagers(), null, null);
        } catch (KeyManagementException e) {
            logger.error("Failed to initialize SSL context", e);
            throw new KKGeneralException(e);
        }

        // The client carries only the custom SSL context; timeouts and other builder settings are
        // left at their defaults.
        return HttpClient.newBuilder()
                .sslContext(sslContext)
                .build();
    }

    /**
     * Logs in with the partition id and password and stores the returned session token. It reports
     * failure as false instead of throwing, because the scheduler runner and getInstance use that
     * result to choose a retry; only a 200 reply leads to a new token.
     */
    private Boolean appAuthenticate() {
        // The login request carries no session token, unlike every other call in this class.
        String apiEndpoint = String.format("https://%s:%d/%s/app/authenticate", kkcsHost, kkcsPort, kkcsAPIVersion);
        // Only the password goes through jsonEscape, since it is free text; partitionId is an
        // Integer written as a bare JSON number.
        String requestBody = String.format("""
            {
                "partitionId": %d,
                "password": "%s"
            }
            """,
            partitionId,
            jsonEscape(partitionPassword));

        HttpClient client;
        try {
            // A keystore or TLS setup failure counts as a failed login, so it is retried after 10
            // seconds like a network error.
            client = getHttpClient();
        } catch (KKGeneralException e) {
            logger.error("Failed to create HTTP client", e);
            return false;
        }
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(apiEndpoint))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(requestBody))
                .build();

        HttpResponse<String> response;
        try {
            // The call blocks until the whole response body has arrived as a String.
            response = client.send(request, HttpResponse.BodyHandlers.ofString());
        }
        catch (IOException | InterruptedException e) {
            logger.error("Failed to send HTTP request to server", e);
            return false;
        }

        // Any status other than 200 leaves the previous token in place and logs the service's body
        // for diagnosis.
        if (response.statusCode() != 200) {
            logger.error("Failed to call API appAuthenticate. KKCS response: " + response.body());
            return false;
        }

        // The token is read from result.sessionToken; getJSONObject and getString throw the
        // library's runtime JSONException if either is absent.
        JSONObject jsonResponse = new JSONObject(response.body());
        JSONObject result = jsonResponse.getJSONObject("result");
        // Single volatile write; requests already built keep the token they read, later requests
        // use this one.
        sessionToken = result.getString("sessionToken");

        // Returning true sets the next login 3000 seconds away.
        return true;

    }

    /**
     * Asks the service for length random bytes and converts the JSON number array into a byte
     * array of the same length as the array returned.
     */
    public byte[] generateRandomBytes(Integer length) throws KKGeneralException {
        String apiEndpoint = String.format("https://%s:%d/%s/rng", kkcsHost, kkcsPort, kkcsAPIVersion);
        // The length goes out as a JSON number; it is not checked here, so its range is whatever
        // the service accepts.
        String requestBody = String.format("""
            {
                "sessionToken": "%s",
                "partitionId": %d,
                "length": %d
            }
            """,
            sessionToken,
            partitionId,
            length);

        HttpClient client;
        try {
            client = getHttpClient();
        } catch (KKGeneralException e) {
            logger.error("Failed to create HTTP client", e);
            throw new KKGeneralException(e);
        }
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(apiEndpoint))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(requestBody))
                .build();

        HttpResponse<String> response;
        try {
            response = client.send(request, HttpResponse.BodyHandlers.ofString());
        }
        catch (IOException | InterruptedException e) {
            logger.error("Failed to send HTTP request to server", e);
            throw new KKGeneralException(e);
        }

        if (response.statusCode() != 200) {
            logger.error("Failed to call API rng. KKCS response: " + response.body());
            throw new KKGeneralException("KKCS API call failed");
        }

        JSONObject jsonResponse = new JSONObject(response.body());
        JSONObject result = jsonResponse.getJSONObject("result");
        JSONArray random = result.getJSONArray("random");
        // Sized from the reply, not from the requested length.
        byte[] randomBytes = new byte[random.length()];
        for (int i = 0; i < randomBytes.length; i++) {
            // Each element is narrowed to a byte, so values 128 to 255 wrap negative, e.g. 200 ->
            // -56 and 255 -> -1, keeping the same bit pattern.
            randomBytes[i] = (byte) random.getInt(i);
        }
        return randomBytes;

    }

    /**
     * Has the service sign a certificate request with the configured certificate-signing key and
     * returns the certificate text from result.certificate; validityPeriodDays is sent as the JSON
     * field validityPeriod and hashAlgo is passed through as given.
     */
    public String certSign(String csr, Integer validityPeriodDays, String hashAlgo) throws KKGeneralException {
        String apiEndpoint = String.format("https://%s:%d/%s/cert/sign", kkcsHost, kkcsPort, kkcsAPIVersion);
        // The csr string is placed between quotes as given, so it must already be valid inside a
        // JSON string.
        String requestBody = String.format("""
            {
                "sessionToken": "%s",
                "partitionId": %d,
                "validityPeriod": %d,
                "keyId": "%s",
                "csr": "%s",
                "hashAlgo": "%s"
            }
            """,
            sessionToken,
            partitionId,
            validityPeriodDays,
            certSignKeyId,
            csr,
            hashAlgo);

        HttpClient client;
        try {
            client = getHttpClient();
        } catch (KKGeneralException e) {
            logger.error("Failed to create HTTP client", e);
            throw new KKGeneralException(e);
        }
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(apiEndpoint))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(requestBody))
                .build();

        HttpResponse<String> response;
        try {
            response = client.send(request, HttpResponse.BodyHandlers.ofString());
        }
        catch (IOException | InterruptedException e) {
            logger.error("Failed to send HTTP request to server", e);
            throw new KKGeneralException(e);
        }

        if (response.statusCode() != 200) {
            logger.error("Failed to call API cert sign. KKCS response: " + response.body());
            throw new KKGeneralException("KKCS API call failed");
        }

        // Like every operation below, a 200 reply missing the expected fields throws the library's
        // runtime JSONException rather than KKGeneralException.
        JSONObject jsonResponse = new JSONObject(response.body());
        JSONObject result = jsonResponse.getJSONObject("result");
        return result.getString("certificate");
    }

    /**
     * Asks the service whether certificate was issued under certSignKeyId and returns
     * result.verified; a failed check comes back as false, while a transport or status failure
     * throws.
     */
    public Boolean certVerify(String certificate) throws KKGeneralException {
        String apiEndpoint = String.format("https://%s:%d/%s/cert/verify", kkcsHost, kkcsPort, kkcsAPIVersion);
        String requestBody = String.format("""
            {
                "sessionToken": "%s",
                "partitionId": %d,
                "keyId": "%s",
                "certificate": "%s"
            }
            """,
            sessionToken,
            partitionId,
            certSignKeyId,
            certificate);

        HttpClient client;
        try {
            client = getHttpClient();
        } catch (KKGeneralException e) {
            logger.error("Failed to create HTTP client", e);
            throw new KKGeneralException(e);
        }
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(apiEndpoint))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(requestBody))
                .build();

        HttpResponse<String> response;
        try {
            response = client.send(request, HttpResponse.BodyHandlers.ofString());
        }
        catch (IOException | InterruptedException e) {
            logger.error("Failed to send HTTP request to server", e);
            throw new KKGeneralException(e);
        }

        if (response.statusCode() != 200) {
            logger.error("Failed to call API cert verify. KKCS response: " + response.body());
            throw new KKGeneralException("KKCS API call failed");
        }

        JSONObject jsonResponse = new JSONObject(response.body());
        JSONObject result = jsonResponse.getJSONObject("result");

        return result.getBoolean("verified");
    }

    /**
     * Generates an AES key of aesKeyLength bits inside the service and returns it wrapped under
     * wrappingKeyId as the string result.wrappedKey; no key material is seen in the clear here.
     */
    public String appstoredKeyGenerate(Integer aesKeyLength) throws KKGeneralException {
        String apiEndpoint = String.format("https://%s:%d/%s/appstored/key/generate", kkcsHost, kkcsPort, kkcsAPIVersion);
        // internalKey tells the service to wrap with one of its own keys, named by
        // internalWrappingKeyId.
        String requestBody = String.format("""
            {
                "sessionToken": "%s",
                "partitionId": %d,
                "wrappingMethod": "internalKey",
                "internalWrappingKeyId": "%s",
                "algo": "AES",
                "algoLength": %d
            }
            """,
            sessionToken,
            partitionId,
            wrappingKeyId,
            aesKeyLength);

        HttpClient client;
        try {
            client = getHttpClient();
        } catch (KKGeneralException e) {
            logger.error("Failed to create HTTP client", e);
            throw new KKGeneralException(e);
        }
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(apiEndpoint))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(requestBody))
                .build();

        HttpResponse<String> response;
        try {
            response = client.send(request, HttpResponse.BodyHandlers.ofString());
        }
        catch (IOException | InterruptedException e) {
            logger.error("Failed to send HTTP request to server", e);
            throw new KKGeneralException(e);
        }

        if (response.statusCode() != 200) {
            logger.error("Failed to call API appstored key generate. KKCS response: " + response.body());
            throw new KKGeneralException("KKCS API call failed");
        }

        JSONObject jsonResponse = new JSONObject(response.body());
        JSONObject result = jsonResponse.getJSONObject("result");

        // The returned string is the form later passed as wrappedKey to the sign and MAC calls.
        return result.getString("wrappedKey");
    }

    /**
     * Plain holder for a generated key pair: the wrapped private key to pass back later, and the
     * public part read from the service's publicKeyOrCert field.
     */
    public static class AppstoredKeypair {
        public String wrappedPrivateKey;
        public String publicKey;
    };

    /**
     * Generates an RSA key pair of rsaKeyLength bits inside the service and returns it as an
     * AppstoredKeypair. It shares the endpoint with the ECDSA variant; only the algo and
     * algoLength fields differ.
     */
    public AppstoredKeypair appstoredRSAKeypairGenerate(Integer rsaKeyLength) throws KKGeneralException {
        String apiEndpoint = String.format("https://%s:%d/%s/appstored/keypair/generate", kkcsHost, kkcsPort, kkcsAPIVersion);
        // Unlike the ECDSA request, this body sends algo RSA together with an explicit algoLength.
        String requestBody = String.format("""
            {
                "sessionToken": "%s",
                "partitionId": %d,
                "wrappingMethod": "internalKey",
                "internalWrappingKeyId": "%s",
                "algo": "RSA",
                "algoLength": %d
            }
            """,
            sessionToken,
            partitionId,
            wrappingKeyId,
            rsaKeyLength);

        HttpClient client;
        try {
            client = getHttpClient();
        } catch (KKGeneralException e) {
            logger.error("Failed to create HTTP client", e);
            throw new KKGeneralException(e);
        }
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(apiEndpoint))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(requestBody))
                .build();

        HttpResponse<String> response;
        try {
            response = client.send(request, HttpResponse.BodyHandlers.ofString());
        }
        catch (IOException | InterruptedException e) {
            logger.error("Failed to send HTTP request to server", e);
            throw new KKGeneralException(e);
        }

        if (response.statusCode() != 200) {
            logger.error("Failed to call API appstored keypair generate. KKCS response: " + response.body());
            throw new KKGeneralException("KKCS API call failed");
        }

        JSONObject jsonResponse = new JSONObject(response.body());
        JSONObject result = jsonResponse.getJSONObject("result");

        AppstoredKeypair keypair = new AppstoredKeypair();
        keypair.wrappedPrivateKey = result.getString("wrappedPrivateKey");
        // Filled from publicKeyOrCert, so the value may be a public key or a certificate,
        // whichever the service returns.
        keypair.publicKey = result.getString("publicKeyOrCert");

        return keypair;
    }

    /**
     * Maps each supported curve to the exact algo label sent to the service, e.g. P384 goes out as
     * "ECDSA P-384".
     */
    public enum ECDSAAlgo {
        P256("ECDSA P-256"),
        P384("ECDSA P-384"),
        P521("ECDSA P-521");

        private final String label;

        ECDSAAlgo(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * Same call as the RSA variant but selects a curve by label and sends no algoLength, since the
     * curve fixes the key size.
     */
    public AppstoredKeypair appstoredECDSAKeypairGenerate(ECDSAAlgo ecdsaAlgo) throws KKGeneralException {
        String apiEndpoint = String.format("https://%s:%d/%s/appstored/keypair/generate", kkcsHost, kkcsPort, kkcsAPIVersion);
        // The algo value comes from ECDSAAlgo.getLabel, so only the three enum labels can be sent.
        String requestBody = String.format("""
            {
                "sessionToken": "%s",
                "partitionId": %d,
                "wrappingMethod": "internalKey",
                "internalWrappingKeyId": "%s",
                "algo": "%s"
            }
            """,
            sessionToken,
            partitionId,
            wrappingKeyId,
            ecdsaAlgo.getLabel());

        HttpClient client;
        try {
            client = getHttpClient();
        } catch (KKGeneralException e) {
            logger.error("Failed to create HTTP client", e);
            throw new KKGeneralException(e);
        }
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(apiEndpoint))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(requestBody))
                .build();

        HttpResponse<String> response;
        try {
            response = client.send(request, HttpResponse.BodyHandlers.ofString());
        }
        catch (IOException | InterruptedException e) {
            logger.error("Failed to send HTTP request to server", e);
            throw new KKGeneralException(e);
        }

        if (response.statusCode() != 200) {
            logger.error("Failed to call API appstored keypair generate. KKCS response: " + response.body());
            throw new KKGeneralException("KKCS API call failed");
        }

        JSONObject jsonResponse = new JSONObject(response.body());
        JSONObject result = jsonResponse.getJSONObject("result");

        AppstoredKeypair keypair = new AppstoredKeypair();
        keypair.wrappedPrivateKey = result.getString("wrappedPrivateKey");
        keypair.publicKey = result.getString("publicKeyOrCert");

        return keypair;
    }

    /**
     * Has the service decrypt one session-key-encrypted block with the wrapped private key and
     * re-encrypt the plaintext under the configured permanent key with AES, so the plaintext never
     * reaches this process. Returns the first ciphertext as an E2EEPermaKeyCiphertext with text,
     * MAC and IV.
     */
    public E2EEPermaKeyCiphertext e2eeReencryptFromSessionKeyToPermanentKey(String wrappedPrivateKey, String sessionKeyAlgo, String macAlgo, String oaepLabel, String metadata, String encryptedDataBlock) throws KKGeneralException {
        String apiEndpoint = String.format("https://%s:%d/%s/e2ee/reencryptFromSessionKeyToPermanentKey", kkcsHost, kkcsPort, kkcsAPIVersion);
        // The ciphertext array holds exactly one element here, matching the single element read
        // back from the reply.
        String requestBody = String.format("""
            {
                "sessionToken": "%s",
                "partitionId": %d,
                "source": {
                    "wrappingKeyId": "%s",
                    "wrappedPrivateKey": "%s",
                    "sessionKeyAlgo": "%s",
                    "macAlgo": "%s",
                    "oaepLabel": "%s",
                    "metadata": "%s",
                    "ciphertext": [
                        "%s"
                    ]
                },
                "destination": {
                    "permanentKeyId": "%s",
                    "algo": "AES"
                }
            }
            """,
            sessionToken,
            partitionId,
            wrappingKeyId,
            wrappedPrivateKey,
            jsonEscape(sessionKeyAlgo),
            jsonEscape(macAlgo),
            oaepLabel,
            jsonEscape(metadata),
            jsonEscape(encryptedDataBlock),
            permanentKeyId);

        HttpClient client;
        try {
            client = getHttpClient();
        } catch (KKGeneralException e) {
            logger.error("Failed to create HTTP client", e);
            throw new KKGeneralException(e);
        }
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(apiEndpoint))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(requestBody))
                .build();

        HttpResponse<String> response;
        try {
            response = client.send(request, HttpResponse.BodyHandlers.ofString());
        }
        catch (IOException | InterruptedException e) {
            logger.error("Failed to send HTTP request to server", e);
            throw new KKGeneralException(e);
        }

        if (response.statusCode() != 200) {
            logger.error("Failed to call API E2EE reencrypt from session key to permanent key. KKCS response: " + response.body());
            throw new KKGeneralException("KKCS API call failed");
        }

        JSONObject jsonResponse = new JSONObject(response.body());
        JSONObject result = jsonResponse.getJSONObject("result");
        // Only index 0 is read, consistent with the single block sent.
        JSONObject ciphertext = result.getJSONArray("ciphertext").getJSONObject(0);

        // Partition id and permanent key id come from this connection's settings, not the reply,
        // so the stored record names the key this connection used.
        E2EEPermaKeyCiphertext e2eePermaKeyPasswordCiphertext = new E2EEPermaKeyCiphertext();
        e2eePermaKeyPasswordCiphertext.partitionId = partitionId;
        e2eePermaKeyPasswordCiphertext.permanentKeyId = permanentKeyId;
        // Set to match the destination algo sent in the request.
        e2eePermaKeyPasswordCiphertext.algo = "AES";
        // keyVersion comes from the reply and is needed later by e2eeCompare, which sends it back
        // in compareWith.
        e2eePermaKeyPasswordCiphertext.keyVersion = result.getInt("keyVersion");
        e2eePermaKeyPasswordCiphertext.b64Ciphertext = ciphertext.getString("text");
        e2eePermaKeyPasswordCiphertext.b64MAC = ciphertext.getString("mac");
        e2eePermaKeyPasswordCiphertext.b64IV = ciphertext.getString("iv");

        return e2eePermaKeyPasswordCiphertext;
    }

    /**
     * Has the service decrypt one session-key-encrypted block and check whether it matches a
     * stored permanent-key ciphertext, returning the equivalent flag of the first comparison. The
     * compareWith fields take the parts of an E2EEPermaKeyCiphertext as produced by encrypt or the
     * re-encrypt call.
     */
    public Boolean e2eeCompare(String wrappedPrivateKey, String sessionKeyAlgo, String macAlgo, String oaepLabel, String metadata, String encryptedDataBlock, Integer keyVersion, String compareWithAlgo, String compareWithText, String compareWithMAC, String compareWithIV) throws KKGeneralException {
        String apiEndpoint = String.format("https://%s:%d/%s/e2ee/compare", kkcsHost, kkcsPort, kkcsAPIVersion);
        // The compareWith block always names this connection's permanent key; only the version,
        // algo and ciphertext parts come from the caller.
        String requestBody = String.format("""
            {
                "sessionToken": "%s",
                "partitionId": %d,
                "source": {
                    "wrappingKeyId": "%s",
                    "wrappedPrivateKey": "%s",
                    "sessionKeyAlgo": "%s",
                    "macAlgo": "%s",
                    "oaepLabel": "%s",
                    "metadata": "%s",
                    "ciphertext": [
                        "%s"
                    ]
                },
                "compareWith": {
                    "permanentKeyId": "%s",
                    "keyVersion": %d,
                    "algo": "%s",
                    "ciphertext": [
                        {
                            "text": "%s",
                            "mac": "%s",
                            "iv": "%s"
                        }
                    ]
                }
            }
            """,
            sessionToken,
            partitionId,
            wrappingKeyId,
            wrappedPrivateKey,
            jsonEscape(sessionKeyAlgo),
            jsonEscape(macAlgo),
            oaepLabel,
            jsonEscape(metadata),
            jsonEscape(encryptedDataBlock),
            permanentKeyId,
            keyVersion,
            compareWithAlgo,
            compareWithText,
            compareWithMAC,
            compareWithIV);

        HttpClient client;
        try {
            client = getHttpClient();
        } catch (KKGeneralException e) {
            logger.error("Failed to create HTTP client", e);
            throw new KKGeneralException(e);
        }
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(apiEndpoint))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(requestBody))
                .build();

        HttpResponse<String> response;
        try {
            response = client.send(request, HttpResponse.BodyHandlers.ofString());
        }
        catch (IOException | InterruptedException e) {
            logger.error("Failed to send HTTP request to server", e);
            throw new KKGeneralException(e);
        }

        if (response.statusCode() != 200) {
            logger.error("Failed to call API E2EE compare. KKCS response: " + response.body());
            throw new KKGeneralException("KKCS API call failed");
        }

        JSONObject jsonResponse = new JSONObject(response.body());
        JSONObject result = jsonResponse.getJSONObject("result");
        // Reads equivalents[0].equivalent, matching the single source block and single stored
        // ciphertext sent.
        return result.getJSONArray("equivalents").getJSONObject(0).getBoolean("equivalent");
    }

    //Do E2EE decrypting data that was encrypted using session key
    public String decryptFromSessionKey(String wrappedPrivateKey, String sessionKeyAlgo, String macAlgo, String oaepLabel, String metadata, String encryptedDataBlock) throws KKGeneralException {
        // Posts one session-key ciphertext with the wrapped private key needed to recover the
        // session key inside the service.
        String apiEndpoint = String.format("https://%s:%d/%s/e2ee/decryptFromSessionKey", kkcsHost, kkcsPort, kkcsAPIVersion);
        String requestBody = String.format("""
                {
                    "sessionToken": "%s",
                    "partitionId": %d,
                    "wrappingKeyId": "%s",
                    "wrappedPrivateKey": "%s",
                    "sessionKeyAlgo": "%s",
                    "macAlgo": "%s",
                    "oaepLabel": "%s",
                    "metadata": "%s",
                    "ciphertext": [
                        "%s"
                    ]
                }
                """,
                sessionToken,
                partitionId,
                wrappingKeyId,
                wrappedPrivateKey,
                jsonEscape(sessionKeyAlgo),
                jsonEscape(macAlgo),
                oaepLabel,
                jsonEscape(metadata),
                jsonEscape(encryptedDataBlock));

        HttpClient client;
        try {
            client = getHttpClient();
        } catch (KKGeneralException e) {
            logger.error("Failed to create HTTP client", e);
            throw new KKGeneralException(e);
        }
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(apiEndpoint))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(requestBody))
                .build();

        HttpResponse<String> response;
        try {
            response = client.send(request, HttpResponse.BodyHandlers.ofString());
        }
        catch (IOException | InterruptedException e) {
            logger.error("Failed to send HTTP request to server", e);
            throw new KKGeneralException(e);
        }

        if (response.statusCode() != 200) {
            logger.error("Failed to call API E2EE decrypt from session key. KKCS response: " + response.body());
            throw new KKGeneralException("KKCS API call failed");
        }

        JSONObject jsonResponse = new JSONObject(response.body());
        JSONObject result = jsonResponse.getJSONObject("result");
        // Returns plaintext[0], the only block requested.
        return result.getJSONArray("plaintext").getString(0);
    }

    //Encrypt data with the permanent key
    public E2EEPermaKeyCiphertext encrypt(String plaintext) throws KKGeneralException {
        // Encrypts one plaintext under the configured permanent key and returns it in the same
        // E2EEPermaKeyCiphertext shape as the re-encrypt call, so both results can be stored and
        // compared the same way.
        String apiEndpoint = String.format("https://%s:%d/%s/encrypt", kkcsHost, kkcsPort, kkcsAPIVersion);
        // isTextEncoded false sends the text as plain characters rather than an encoded form;
        // jsonEscape keeps quotes and newlines in the text from breaking the body.
        String requestBody = String.format("""
                {
                    "sessionToken": "%s",
                    "partitionId": %d,
                    "keyId": "%s",
                    "plaintext": [
                        {
                            "text": "%s",
                            "isTextEncoded": false
                        }
                    ]
                }
                """,
                sessionToken,
                partitionId,
                permanentKeyId,
                jsonEscape(plaintext));

        HttpClient client;
        try {
            client = getHttpClient();
        } catch (KKGeneralException e) {
            logger.error("Failed to create HTTP client", e);
            throw new KKGeneralException(e);
        }
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(apiEndpoint))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(requestBody))
                .build();

        HttpResponse<String> response;
        try {
            response = client.send(request, HttpResponse.BodyHandlers.ofString());
        }
        catch (IOException | InterruptedException e) {
            logger.error("Failed to send HTTP request to server", e);
            throw new KKGeneralException(e);
        }

        if (response.statusCode() != 200) {
            logger.error("Failed to call API encrypt. KKCS response: " + response.body());
            throw new KKGeneralException("KKCS API call failed");
        }

        JSONObject jsonResponse = new JSONObject(response.body());
        JSONObject result = jsonResponse.getJSONObject("result");
        // Only the first ciphertext is kept, matching the one-element plaintext array sent.
        JSONObject ciphertext = result.getJSONArray("ciphertext").getJSONObject(0);

        E2EEPermaKeyCiphertext e2eePermaKeyCiphertext = new E2EEPermaKeyCiphertext();
        e2eePermaKeyCiphertext.partitionId = partitionId;
        e2eePermaKeyCiphertext.permanentKeyId = permanentKeyId;
        e2eePermaKeyCiphertext.algo = "AES";
        e2eePermaKeyCiphertext.keyVersion = result.getInt("keyVersion");
        e2eePermaKeyCiphertext.b64Ciphertext = ciphertext.getString("text");
        e2eePermaKeyCiphertext.b64MAC = ciphertext.getString("mac");
        e2eePermaKeyCiphertext.b64IV = ciphertext.getString("iv");

        return e2eePermaKeyCiphertext;
    }

    //Seal data at rest with the permanent key; the same plaintext always seals to the same text
    public String seal(String plaintext) throws KKGeneralException {
        // Null short-circuits before any network call, so null passes through seal and unseal
        // unchanged.
        if (plaintext == null) {
            return null;
        }
        // Seals under the permanent key and returns the string at result.sealed, the form unseal
        // takes back.
        String apiEndpoint = String.format("https://%s:%d/%s/seal", kkcsHost, kkcsPort, kkcsAPIVersion);
        String requestBody = String.format("""
            {
                "sessionToken": "%s",
                "partitionId": %d,
                "keyId": "%s",
                "plaintext": "%s"
            }
            """,
            sessionToken,
            partitionId,
            permanentKeyId,
            jsonEscape(plaintext));

        HttpClient client;
        try {
            client = getHttpClient();
        } catch (KKGeneralException e) {
            logger.error("Failed to create HTTP client", e);
            throw new KKGeneralException(e);
        }
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(apiEndpoint))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(requestBody))
                .build();

        HttpResponse<String> response;
        try {
            response = client.send(request, HttpResponse.BodyHandlers.ofString());
        }
        catch (IOException | InterruptedException e) {
            logger.error("Failed to send HTTP request to server", e);
            throw new KKGeneralException(e);
        }

        if (response.statusCode() != 200) {
            logger.error("Failed to call API seal. KKCS response: " + response.body());
            throw new KKGeneralException("KKCS API call failed");
        }

        JSONObject jsonResponse = new JSONObject(response.body());
        JSONObject result = jsonResponse.getJSONObject("result");
        return result.getString("sealed");
    }

    //Unseal data sealed by seal
    public String unseal(String sealed) throws KKGeneralException {
        // Null in gives null out without contacting the service, mirroring seal.
        if (sealed == null) {
            return null;
        }
        String apiEndpoint = String.format("https://%s:%d/%s/unseal", kkcsHost, kkcsPort, kkcsAPIVersion);
        String requestBody = String.format("""
            {
                "sessionToken": "%s",
                "partitionId": %d,
                "keyId": "%s",
                "sealed": "%s"
            }
            """,
            sessionToken,
            partitionId,
            permanentKeyId,
            jsonEscape(sealed));

        HttpClient client;
        try {
            client = getHttpClient();
        } catch (KKGeneralException e) {
            logger.error("Failed to create HTTP client", e);
            throw new KKGeneralException(e);
        }
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(apiEndpoint))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(requestBody))
                .build();

        HttpResponse<String> response;
        try {
            response = client.send(request, HttpResponse.BodyHandlers.ofString());
        }
        catch (IOException | InterruptedException e) {
            logger.error("Failed to send HTTP request to server", e);
            throw new KKGeneralException(e);
        }

        if (response.statusCode() != 200) {
            logger.error("Failed to call API unseal. KKCS response: " + response.body());
            throw new KKGeneralException("KKCS API call failed");
        }

        JSONObject jsonResponse = new JSONObject(response.body());
        JSONObject result = jsonResponse.getJSONObject("result");
        return result.getString("plaintext");
    }

    /**
     * Tells the sign and verify calls whether data is the raw message or an already computed
     * digest, by the label sent as inputType.
     */
    public enum InputType {
        Raw("raw"),
        SHA256Hashed("sha256Hashed"),
        SHA384Hashed("sha384Hashed"),
        SHA512Hashed("sha512Hashed");

        private final String label;

        InputType(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * Signs data with a wrapped private key, sent together with wrappingKeyId, and returns
     * result.signature. With a hashed inputType the data is expected to be the digest in the form
     * the service takes; with Raw it is the message itself.
     */
    public String appstoredSignHashedData(String wrappedKey, InputType inputType, String data) throws KKGeneralException {
        String apiEndpoint = String.format("https://%s:%d/%s/appstored/sign", kkcsHost, kkcsPort, kkcsAPIVersion);
        String requestBody = String.format("""
            {
                "sessionToken": "%s",
                "partitionId": %d,
                "wrappingKeyId": "%s",
                "wrappedKey": "%s",
                "inputType": "%s",
                "data": "%s"
            }
            """,
            sessionToken,
            partitionId,
            wrappingKeyId,
            wrappedKey,
            inputType.getLabel(),
            jsonEscape(data));

        HttpClient client;
        try {
            client = getHttpClient();
        } catch (KKGeneralException e) {
            logger.error("Failed to create HTTP client", e);
            throw new KKGeneralException(e);
        }
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(apiEndpoint))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(requestBody))
                .build();

        HttpResponse<String> response;
        try {
            response = client.send(request, HttpResponse.BodyHandlers.ofString());
        }
        catch (IOException | InterruptedException e) {
            logger.error("Failed to send HTTP request to server", e);
            throw new KKGeneralException(e);
        }

        if (response.statusCode() != 200) {
            logger.error("Failed to call API appstored sign. KKCS response: " + response.body());
            throw new KKGeneralException("KKCS API call failed");
        }

        JSONObject jsonResponse = new JSONObject(response.body());
        JSONObject result = jsonResponse.getJSONObject("result");
        return result.getString("signature");
    }

    /**
     * Checks a signature against a public key or certificate and returns result.verified; no
     * wrapping key is sent since only public material is used. The inputType must match the one
     * used when signing.
     */
    public Boolean appstoredVerifyHashedData(String publicKeyPEM, InputType inputType, String data, String signature) throws KKGeneralException {
        String apiEndpoint = String.format("https://%s:%d/%s/appstored/verify", kkcsHost, kkcsPort, kkcsAPIVersion);
        // Only data is escaped; the PEM text and signature go between quotes as given.
        String requestBody = String.format("""
            {
                "sessionToken": "%s",
                "partitionId": %d,
                "publicKeyOrCert": "%s",
                "inputType": "%s",
                "data": "%s",
                "signature": "%s"
            }
            """,
            sessionToken,
            partitionId,
            publicKeyPEM,
            inputType.getLabel(),
            jsonEscape(data),
            signature);

        HttpClient client;
        try {
            client = getHttpClient();
        } catch (KKGeneralException e) {
            logger.error("Failed to create HTTP client", e);
            throw new KKGeneralException(e);
        }
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(apiEndpoint))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(requestBody))
                .build();

        HttpResponse<String> response;
        try {
            response = client.send(request, HttpResponse.BodyHandlers.ofString());
        }
        catch (IOException | InterruptedException e) {
            logger.error("Failed to send HTTP request to server", e);
            throw new KKGeneralException(e);
        }

        if (response.statusCode() != 200) {
            logger.error("Failed to call API appstored sign. KKCS response: " + response.body());
            throw new KKGeneralException("KKCS API call failed");
        }

        JSONObject jsonResponse = new JSONObject(response.body());
        JSONObject result = jsonResponse.getJSONObject("result");
        return result.getBoolean("verified");
    }

    /**
     * HMAC variants offered by the MAC calls, each mapped to the label the service expects in
     * hashAlgo.
     */
    public enum HashMACAlgo {
        HMACSHA256("HMAC-SHA256"),
        HMACSHA384("HMAC-SHA384"),
        HMACSHA512("HMAC-SHA512");

        private final String label;

        HashMACAlgo(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * Computes an HMAC over data with a wrapped key, such as one from appstoredKeyGenerate, and
     * returns the MAC string from result.mac.
     */
    public String appstoredMACGenerate(String wrappedKey, HashMACAlgo hashAlgo, String data) throws KKGeneralException {
        String apiEndpoint = String.format("https://%s:%d/%s/appstored/mac/generate", kkcsHost, kkcsPort, kkcsAPIVersion);
        String requestBody = String.format("""
            {
                "sessionToken": "%s",
                "partitionId": %d,
                "wrappingKeyId": "%s",
                "wrappedKey": "%s",
                "hashAlgo": "%s",
                "data": "%s"
            }
            """,
            sessionToken,
            partitionId,
            wrappingKeyId,
            wrappedKey,
            hashAlgo.getLabel(),
            jsonEscape(data));

        HttpClient client;
        try {
            client = getHttpClient();
        } catch (KKGeneralException e) {
            logger.error("Failed to create HTTP client", e);
            throw new KKGeneralException(e);
        }
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(apiEndpoint))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(requestBody))
                .build();

        HttpResponse<String> response;
        try {
            response = client.send(request, HttpResponse.BodyHandlers.ofString());
        }
        catch (IOException | InterruptedException e) {
            logger.error("Failed to send HTTP request to server", e);
            throw new KKGeneralException(e);
        }

        if (response.statusCode() != 200) {
            logger.error("Failed to call API appstored MAC generate. KKCS response: " + response.body());
            throw new KKGeneralException("KKCS API call failed");
        }

        JSONObject jsonResponse = new JSONObject(response.body());
        JSONObject result = jsonResponse.getJSONObject("result");
        return result.getString("mac");
    }

    /**
     * Recomputes the HMAC in the service and returns result.verified; key, algo and data must
     * match the generate call for a stored mac to check as true.
     */
    public Boolean appstoredMACVerify(String wrappedKey, HashMACAlgo hashAlgo, String data, String mac) throws KKGeneralException {
        String apiEndpoint = String.format("https://%s:%d/%s/appstored/mac/verify", kkcsHost, kkcsPort, kkcsAPIVersion);
        // The mac value is the string returned by appstoredMACGenerate, placed between quotes as
        // given.
        String requestBody = String.format("""
            {
                "sessionToken": "%s",
                "partitionId": %d,
                "wrappingKeyId": "%s",
                "wrappedKey": "%s",
                "hashAlgo": "%s",
                "data": "%s",
                "mac": "%s"
            }
            """,
            sessionToken,
            partitionId,
            wrappingKeyId,
            wrappedKey,
            hashAlgo.getLabel(),
            jsonEscape(data),
            mac);

        HttpClient client;
        try {
            client = getHttpClient();
        } catch (KKGeneralException e) {
            logger.error("Failed to create HTTP client", e);
            throw new KKGeneralException(e);
        }
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(apiEndpoint))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(requestBody))
                .build();

        HttpResponse<String> response;
        try {
            response = client.send(request, HttpResponse.BodyHandlers.ofString());
        }
        catch (IOException | InterruptedException e) {
            logger.error("Failed to send HTTP request to server", e);
            throw new KKGeneralException(e);
        }

        if (response.statusCode() != 200) {
            logger.error("Failed to call API appstored MAC verify. KKCS response: " + response.body());
            throw new KKGeneralException("KKCS API call failed");
        }

        JSONObject jsonResponse = new JSONObject(response.body());
        JSONObject result = jsonResponse.getJSONObject("result");
        return result.getBoolean("verified");
    }

    /**
     * Shuts down the login scheduler so it takes no new tasks; the static instance and its token
     * are left as they are.
     */
    @Override
    public void close() throws Exception {
        scheduler.shutdown();
    }
}
