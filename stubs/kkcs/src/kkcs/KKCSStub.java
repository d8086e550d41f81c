package kkcs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Date;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the KKCS crypto service, for running and testing this project only: it answers the
 * calls that KKCSConnection makes, over HTTPS with a client certificate required. Its keys live in
 * a PKCS12 file whose aliases are the key ids (see keys.sh); app-stored keys go out wrapped with
 * AES-GCM under the wrapping key.
 */
public class KKCSStub {
    private static final String PREFIX = "/v24.1/";
    private static final int PERMANENT_KEY_VERSION = 1;

    private final int partitionId;
    private final String partitionPassword;
    private final Map<String, Key> keys = new ConcurrentHashMap<>();
    private X509Certificate caCertificate;
    private final Set<String> sessionTokens = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();
    private HttpsServer server;

    /** A refused request: answered with its status and message. */
    static class Refused extends Exception {
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public KKCSStub(Properties settings) throws Exception {
        partitionId = Integer.parseInt(settings.getProperty("partition.id"));
        partitionPassword = settings.getProperty("partition.password");
        char[] keysPassword = settings.getProperty("keys.password").toCharArray();
        KeyStore keyStore = load(settings.getProperty("keys.file"), keysPassword);
        for (String alias : java.util.Collections.list(keyStore.aliases())) {
            keys.put(alias, keyStore.getKey(alias, keysPassword));
            if (keyStore.isKeyEntry(alias) && keyStore.getCertificate(alias) != null) {
                caCertificate = (X509Certificate) keyStore.getCertificate(alias);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        try (FileInputStream in = new FileInputStream(args[0])) {
            settings.load(in);
        }
        new KKCSStub(settings).start(settings);
        System.out.println("KKCS stand-in listening on https://localhost:" + settings.getProperty("port"));
    }

    private static KeyStore load(String file, char[] password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(file)) {
            keyStore.load(in, password);
        }
        return keyStore;
    }

    public void start(Properties settings) throws Exception {
        char[] password = settings.getProperty("tls.password").toCharArray();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(load(settings.getProperty("tls.keystore"), password), password);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(load(settings.getProperty("tls.truststore"), password));
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        server = HttpsServer.create(new InetSocketAddress("localhost", Integer.parseInt(settings.getProperty("port"))), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters sslParameters = sslContext.getDefaultSSLParameters();
                sslParameters.setNeedClientAuth(true);
                params.setSSLParameters(sslParameters);
            }
        });
        server.createContext(PREFIX, this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            String call = exchange.getRequestURI().getPath().substring(PREFIX.length());
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            body = new JSONObject().put("result", dispatch(call, request)).toString();
        } catch (Refused e) {
            status = e.status;
            body = new JSONObject().put("error", e.getMessage()).toString();
        } catch (Exception e) {
            status = 400;
            body = new JSONObject().put("error", String.valueOf(e.getMessage())).toString();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private JSONObject dispatch(String call, JSONObject request) throws Exception {
        if (request.getInt("partitionId") != partitionId) {
            throw new Refused(401, "Unknown partition");
        }
        if (call.equals("app/authenticate")) {
            if (!partitionPassword.equals(request.getString("password"))) {
                throw new Refused(401, "Wrong partition password");
            }
            String token = UUID.randomUUID().toString();
            sessionTokens.add(token);
            return new JSONObject().put("sessionToken", token);
        }
        if (!sessionTokens.contains(request.optString("sessionToken"))) {
            throw new Refused(401, "Invalid session token");
        }
        switch (call) {
            case "rng": {
                byte[] bytes = new byte[request.getInt("length")];
                random.nextBytes(bytes);
                JSONArray numbers = new JSONArray();
                for (byte b : bytes) {
                    numbers.put(b & 0xff);
                }
                return new JSONObject().put("random", numbers);
            }
            case "appstored/keypair/generate": return generateKeypair(request);
            case "appstored/key/generate": return generateKey(request);
            case "appstored/sign": return sign(request);
            case "appstored/verify": return new JSONObject().put("verified", verify(request));
            case "appstored/mac/generate":
                return new JSONObject().put("mac", Base64.getEncoder().encodeToString(mac(request)));
            case "appstored/mac/verify":
                return new JSONObject().put("verified", MessageDigest.isEqual(mac(request), Base64.getDecoder().decode(request.getString("mac"))));
            case "encrypt":
                return permanentCiphertext(request.getString("keyId"),
                        request.getJSONArray("plaintext").getJSONObject(0).getString("text").getBytes(StandardCharsets.UTF_8));
            case "e2ee/reencryptFromSessionKeyToPermanentKey":
                return permanentCiphertext(request.getJSONObject("destination").getString("permanentKeyId"),
                        e2eeDecrypt(request.getJSONObject("source")));
            case "e2ee/compare": return compare(request);
            case "e2ee/decryptFromSessionKey":
                return new JSONObject().put("plaintext", new JSONArray().put(new String(e2eeDecrypt(request), StandardCharsets.UTF_8)));
            case "cert/sign": return new JSONObject().put("certificate", signCertificate(request));
            case "cert/verify": return new JSONObject().put("verified", verifyCertificate(request));
            case "seal": return new JSONObject().put("sealed", seal(request));
            case "unseal": return new JSONObject().put("plaintext", unseal(request));
            default: throw new Refused(404, "Unknown call " + call);
        }
    }

    private <T extends Key> T key(String keyId, Class<T> type) throws Refused {
        Key key = keys.get(keyId);
        if (!type.isInstance(key)) {
            throw new Refused(404, "Unknown key id " + keyId);
        }
        return type.cast(key);
    }

    // ---- app-stored keys: wrapped with AES-GCM under the wrapping key ----

    private String wrap(String wrappingKeyId, byte[] keyMaterial) throws Exception {
        byte[] iv = new byte[12];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key(wrappingKeyId, SecretKey.class), new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(keyMaterial);
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array());
    }

    private byte[] unwrap(String wrappingKeyId, String wrapped) throws Exception {
        byte[] data = Base64.getDecoder().decode(wrapped);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(wrappingKeyId, SecretKey.class), new GCMParameterSpec(128, data, 0, 12));
        try {
            return cipher.doFinal(data, 12, data.length - 12);
        } catch (GeneralSecurityException e) {
            throw new Refused(400, "Wrapped key does not unwrap");
        }
    }

    private PrivateKey unwrapPrivateKey(String wrappingKeyId, String wrapped) throws Exception {
        PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(unwrap(wrappingKeyId, wrapped));
        try {
            return KeyFactory.getInstance("RSA").generatePrivate(spec);
        } catch (GeneralSecurityException e) {
            return KeyFactory.getInstance("EC").generatePrivate(spec);
        }
    }

    private JSONObject generateKeypair(JSONObject request) throws Exception {
        String algo = request.getString("algo");
        KeyPairGenerator generator;
        if (algo.equals("RSA")) {
            generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(request.getInt("algoLength"));
        } else if (algo.startsWith("ECDSA P-")) {
            generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp" + algo.substring("ECDSA P-".length()) + "r1"));
        } else {
            throw new Refused(400, "Unsupported algorithm " + algo);
        }
        KeyPair keyPair = generator.generateKeyPair();
        return new JSONObject()
                .put("wrappedPrivateKey", wrap(request.getString("internalWrappingKeyId"), keyPair.getPrivate().getEncoded()))
                .put("publicKeyOrCert", pem("PUBLIC KEY", keyPair.getPublic().getEncoded()));
    }

    private JSONObject generateKey(JSONObject request) throws Exception {
        if (!request.getString("algo").equals("AES")) {
            throw new Refused(400, "Unsupported algorithm");
        }
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(request.getInt("algoLength"));
        return new JSONObject().put("wrappedKey", wrap(request.getString("internalWrappingKeyId"), generator.generateKey().getEncoded()));
    }

    // ---- signatures: hashed input is signed as is (RSA with its DigestInfo), raw text is hashed with SHA-256 ----

    private static final Map<String, String> DIGEST_INFO_PREFIX = Map.of(
            "sha256Hashed", "3031300d060960864801650304020105000420",
            "sha384Hashed", "3041300d060960864801650304020205000430",
            "sha512Hashed", "3051300d060960864801650304020305000440");

    private Signature signature(String keyAlgorithm, String inputType) throws Refused, GeneralSecurityException {
        boolean rsa = keyAlgorithm.equals("RSA");
        if (inputType.equals("raw")) {
            return Signature.getInstance(rsa ? "SHA256withRSA" : "SHA256withECDSA");
        }
        if (!DIGEST_INFO_PREFIX.containsKey(inputType)) {
            throw new Refused(400, "Unsupported input type " + inputType);
        }
        return Signature.getInstance(rsa ? "NONEwithRSA" : "NONEwithECDSA");
    }

    private static byte[] signedInput(String keyAlgorithm, String inputType, String data) {
        if (inputType.equals("raw")) {
            return data.getBytes(StandardCharsets.UTF_8);
        }
        byte[] hash = Base64.getDecoder().decode(data);
        if (!keyAlgorithm.equals("RSA")) {
            return hash;
        }
        byte[] prefix = new BigInteger(DIGEST_INFO_PREFIX.get(inputType), 16).toByteArray();
        return ByteBuffer.allocate(prefix.length + hash.length).put(prefix).put(hash).array();
    }

    private JSONObject sign(JSONObject request) throws Exception {
        PrivateKey privateKey = unwrapPrivateKey(request.getString("wrappingKeyId"), request.getString("wrappedKey"));
        String inputType = request.getString("inputType");
        Signature signer = signature(privateKey.getAlgorithm(), inputType);
        signer.initSign(privateKey);
        signer.update(signedInput(privateKey.getAlgorithm(), inputType, request.getString("data")));
        return new JSONObject().put("signature", Base64.getEncoder().encodeToString(signer.sign()));
    }

    private boolean verify(JSONObject request) throws Exception {
        String pem = request.getString("publicKeyOrCert");
        PublicKey publicKey;
        if (pem.contains("CERTIFICATE")) {
            publicKey = certificate(pem).getPublicKey();
        } else {
            X509EncodedKeySpec spec = new X509EncodedKeySpec(der(pem));
            try {
                publicKey = KeyFactory.getInstance("RSA").generatePublic(spec);
            } catch (GeneralSecurityException e) {
                publicKey = KeyFactory.getInstance("EC").generatePublic(spec);
            }
        }
        String inputType = request.getString("inputType");
        Signature verifier = signature(publicKey.getAlgorithm(), inputType);
        verifier.initVerify(publicKey);
        verifier.update(signedInput(publicKey.getAlgorithm(), inputType, request.getString("data")));
        try {
            return verifier.verify(Base64.getDecoder().decode(request.getString("signature")));
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    private byte[] mac(JSONObject request) throws Exception {
        String algo = request.getString("hashAlgo");
        if (!algo.matches("HMAC-SHA(256|384|512)")) {
            throw new Refused(400, "Unsupported MAC algorithm " + algo);
        }
        Mac mac = Mac.getInstance("HmacSHA" + algo.substring("HMAC-SHA".length()));
        mac.init(new SecretKeySpec(unwrap(request.getString("wrappingKeyId"), request.getString("wrappedKey")), mac.getAlgorithm()));
        return mac.doFinal(Base64.getDecoder().decode(request.getString("data")));
    }

    // ---- the permanent key: AES-GCM, text / mac (the tag) / iv ----

    private JSONObject permanentCiphertext(String keyId, byte[] plaintext) throws Exception {
        byte[] iv = new byte[12];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key(keyId, SecretKey.class), new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(plaintext);
        int textLength = sealed.length - 16;
        Base64.Encoder b64 = Base64.getEncoder();
        JSONObject ciphertext = new JSONObject()
                .put("text", b64.encodeToString(java.util.Arrays.copyOfRange(sealed, 0, textLength)))
                .put("mac", b64.encodeToString(java.util.Arrays.copyOfRange(sealed, textLength, sealed.length)))
                .put("iv", b64.encodeToString(iv));
        return new JSONObject().put("keyVersion", PERMANENT_KEY_VERSION).put("ciphertext", new JSONArray().put(ciphertext));
    }

    private byte[] permanentDecrypt(String keyId, JSONObject ciphertext) throws Exception {
        Base64.Decoder b64 = Base64.getDecoder();
        byte[] text = b64.decode(ciphertext.getString("text"));
        byte[] tag = b64.decode(ciphertext.getString("mac"));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(keyId, SecretKey.class), new GCMParameterSpec(128, b64.decode(ciphertext.getString("iv"))));
        try {
            return cipher.doFinal(ByteBuffer.allocate(text.length + tag.length).put(text).put(tag).array());
        } catch (GeneralSecurityException e) {
            throw new Refused(400, "Ciphertext does not verify");
        }
    }

    private JSONObject compare(JSONObject request) throws Exception {
        JSONObject compareWith = request.getJSONObject("compareWith");
        if (compareWith.getInt("keyVersion") != PERMANENT_KEY_VERSION || !compareWith.getString("algo").equals("AES")) {
            throw new Refused(400, "Unknown key version or algorithm");
        }
        byte[] source = e2eeDecrypt(request.getJSONObject("source"));
        byte[] target = permanentDecrypt(compareWith.getString("permanentKeyId"), compareWith.getJSONArray("ciphertext").getJSONObject(0));
        return new JSONObject().put("equivalents", new JSONArray().put(new JSONObject().put("equivalent", MessageDigest.isEqual(source, target))));
    }

    // ---- E2EE: RSA-OAEP(SHA-256, label) over K = AES-256 key || HMAC-SHA256 key; IV || AES-CBC || HMAC ----

    private byte[] e2eeDecrypt(JSONObject source) throws Exception {
        if (!"AES-256-CBC".equals(source.getString("sessionKeyAlgo")) || !"HMAC-SHA256".equals(source.getString("macAlgo"))) {
            throw new Refused(400, "Unsupported session key or MAC algorithm");
        }
        PrivateKey privateKey = unwrapPrivateKey(source.getString("wrappingKeyId"), source.getString("wrappedPrivateKey"));
        Cipher oaep = Cipher.getInstance("RSA/ECB/OAEPPadding");
        oaep.init(Cipher.DECRYPT_MODE, privateKey, new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256,
                new PSource.PSpecified(source.getString("oaepLabel").getBytes(StandardCharsets.UTF_8))));
        byte[] sessionKey;
        try {
            sessionKey = oaep.doFinal(Base64.getDecoder().decode(source.getString("metadata")));
        } catch (GeneralSecurityException e) {
            throw new Refused(400, "Metadata does not decrypt (wrong key or label)");
        }
        if (sessionKey.length != 64) {
            throw new Refused(400, "Session key must be 64 bytes");
        }
        byte[] data = Base64.getDecoder().decode(source.getJSONArray("ciphertext").getString(0));
        if (data.length < 16 + 16 + 32) {
            throw new Refused(400, "Ciphertext too short");
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(sessionKey, 32, 32, "HmacSHA256"));
        mac.update(data, 0, data.length - 32);
        if (!MessageDigest.isEqual(mac.doFinal(), java.util.Arrays.copyOfRange(data, data.length - 32, data.length))) {
            throw new Refused(400, "MAC does not verify");
        }
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(sessionKey, 0, 32, "AES"), new IvParameterSpec(data, 0, 16));
        return aes.doFinal(data, 16, data.length - 16 - 32);
    }

    // ---- certificates, issued by the cert-sign key ----

    private String signCertificate(JSONObject request) throws Exception {
        PrivateKey caKey = key(request.getString("keyId"), PrivateKey.class);
        PKCS10CertificationRequest csr;
        try (PEMParser parser = new PEMParser(new StringReader(request.getString("csr")))) {
            csr = (PKCS10CertificationRequest) parser.readObject();
        }
        if (csr == null) {
            throw new Refused(400, "No certificate signing request");
        }
        if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo()))) {
            throw new Refused(400, "Certificate signing request signature does not verify");
        }
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder builder = new X509v3CertificateBuilder(
                X500Name.getInstance(caCertificate.getSubjectX500Principal().getEncoded()),
                new BigInteger(64, random),
                new Date(now),
                new Date(now + request.getLong("validityPeriod") * 86_400_000L),
                csr.getSubject(),
                csr.getSubjectPublicKeyInfo());
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder(request.getString("hashAlgo") + "withRSA").build(caKey)));
        return pem("CERTIFICATE", certificate.getEncoded());
    }

    private boolean verifyCertificate(JSONObject request) throws Exception {
        key(request.getString("keyId"), PrivateKey.class);
        X509Certificate certificate = certificate(request.getString("certificate"));
        try {
            certificate.verify(caCertificate.getPublicKey());
            certificate.checkValidity();
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    // ---- sealing: deterministic AES-GCM under the permanent key, the IV drawn from an HMAC of the
    // plaintext; "keyVersion:hex", lower case so that a case-insensitive lookup of it still matches ----

    private String seal(JSONObject request) throws Exception {
        SecretKey key = key(request.getString("keyId"), SecretKey.class);
        byte[] plaintext = request.getString("plaintext").getBytes(StandardCharsets.UTF_8);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(key);
        byte[] iv = java.util.Arrays.copyOf(mac.doFinal(plaintext), 12);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(plaintext);
        return PERMANENT_KEY_VERSION + ":" + HexFormat.of().formatHex(ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array());
    }

    private String unseal(JSONObject request) throws Exception {
        String[] parts = request.getString("sealed").split(":", 2);
        if (parts.length != 2 || !parts[0].equals(String.valueOf(PERMANENT_KEY_VERSION))) {
            throw new Refused(400, "Not a sealed value");
        }
        byte[] data = HexFormat.of().parseHex(parts[1]);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(request.getString("keyId"), SecretKey.class), new GCMParameterSpec(128, data, 0, 12));
        try {
            return new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new Refused(400, "Sealed value does not verify");
        }
    }

    // ---- PEM ----

    private static String pem(String type, byte[] der) {
        return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(der) + "\n-----END " + type + "-----";
    }

    private static byte[] der(String pem) {
        return Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
    }

    private static X509Certificate certificate(String pem) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new java.io.ByteArrayInputStream(der(pem)));
    }
}
