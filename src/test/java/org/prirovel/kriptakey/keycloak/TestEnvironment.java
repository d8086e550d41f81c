/*
 * Brings up, once per test JVM, everything the integration tests talk to, and supplies the
 * client-side crypto they send. start runs a bash script that writes key files, starts KKCSStub
 * over TLS on KKCS_PORT with those files, and empties Redis database 1. It then writes the kk.*
 * settings to a properties file and points system properties at that file and at the generated
 * trust store. e2eeEncrypt builds the envelope and OAEP-wrapped key that the server side must
 * open. csr and rsaKeyPair make the key material that the certificate tests submit.
 */
package org.prirovel.kriptakey.keycloak;

import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import kkcs.KKCSStub;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import redis.clients.jedis.Jedis;

import org.keycloak.common.crypto.CryptoIntegration;
import org.prirovel.kriptakey.keycloak.dto.E2EESessKeyCiphertext;
import org.prirovel.kriptakey.keycloak.forms.login.freemarker.model.E2EESessionMetadataBean;

/**
 * Once per test JVM: key material from stubs/kkcs/keys.sh, the KKCS stand-in on localhost, Redis
 * database 1 emptied, and the kk.* settings pointing at them. Also the phone's and the page's half
 * of the E2EE scheme.
 */
public final class TestEnvironment {
    /**
     * Used for both the stub's port property and the kk.kkcs.port setting, so client and server
     * meet on the same port.
     */
    public static final int KKCS_PORT = 19443;
    /**
     * Set only after every step of start has succeeded, so if setup throws, the next test class's
     * call runs it again instead of skipping it.
     */
    private static boolean started;

    private TestEnvironment() {
    }

    /**
     * The method is synchronized on the class and checks the static flag, so test classes calling
     * it concurrently run setup once. The steps are ordered: the key files must exist before the
     * stub loads them, and the settings file and system properties are in place before start
     * returns.
     */
    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        Path keys = Path.of("target/test-keys").toAbsolutePath();
        // inheritIO sends the script's output to the test console. A non-zero exit aborts setup
        // before the stub or Redis are touched.
        Process process = new ProcessBuilder("bash", "stubs/kkcs/keys.sh", keys.toString()).inheritIO().start();
        if (process.waitFor() != 0) {
            throw new IOException("keys.sh failed");
        }

        // The stub reads its port, partition credentials and PKCS#12 paths from these properties.
        // The partition id and password are the same values as the kk.kkcs.partition.* settings
        // below.
        Properties stub = new Properties();
        stub.setProperty("port", String.valueOf(KKCS_PORT));
        stub.setProperty("partition.id", "7");
        stub.setProperty("partition.password", "test-partition-password");
        stub.setProperty("keys.file", keys.resolve("kkcs-keys.p12").toString());
        stub.setProperty("keys.password", "changeit");
        stub.setProperty("tls.keystore", keys.resolve("kkcs-server.p12").toString());
        stub.setProperty("tls.truststore", keys.resolve("kkcs-trust.p12").toString());
        stub.setProperty("tls.password", "changeit");
        new KKCSStub(stub).start(stub);

        // Database 1 is the one the kk.redis.database setting selects, so each JVM starts with no
        // leftover keys there. Other databases are left as they are.
        try (Jedis jedis = new Jedis("localhost", 6379)) {
            jedis.select(1);
            jedis.flushDB();
        }

        Properties kk = new Properties();
        kk.setProperty("kk.kkcs.host", "localhost");
        kk.setProperty("kk.kkcs.port", String.valueOf(KKCS_PORT));
        kk.setProperty("kk.kkcs.keystore.file", keys.resolve("kkcs-client.p12").toString());
        kk.setProperty("kk.kkcs.keystore.password", "changeit");
        kk.setProperty("kk.kkcs.partition.id", "7");
        kk.setProperty("kk.kkcs.partition.password", "test-partition-password");
        kk.setProperty("kk.kkcs.keyid.certsign", "certsign");
        kk.setProperty("kk.kkcs.keyid.wrapping", "wrapping");
        kk.setProperty("kk.kkcs.keyid.permanent", "permanent");
        kk.setProperty("kk.redis.host", "localhost");
        kk.setProperty("kk.redis.port", "6379");
        kk.setProperty("kk.redis.maxconn", "8");
        kk.setProperty("kk.redis.minidleconn", "1");
        kk.setProperty("kk.redis.maxidleconn", "8");
        kk.setProperty("kk.redis.database", "1");
        kk.setProperty("kk.qrcode.websocket.port", "18082");
        Path settings = Path.of("target/test-kk.properties").toAbsolutePath();
        try (FileWriter writer = new FileWriter(settings.toFile(), StandardCharsets.UTF_8)) {
            kk.store(writer, "test settings");
        }
        // Published as a system property rather than passed directly, so any code in this JVM that
        // reads kk.config.properties gets the file written just above.
        System.setProperty("kk.config.properties", settings.toString());
        // Replaces the JVM default trust store with the generated one, so default TLS contexts
        // created afterwards accept the stub's server certificate.
        System.setProperty("javax.net.ssl.trustStore", keys.resolve("truststore.p12").toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        // Initialises Keycloak's crypto integration so that keycloak-common helpers such as
        // PemUtils can be used by the tests.
        CryptoIntegration.init(TestEnvironment.class.getClassLoader());
        started = true;
    }

    /** What the page and the phone send: the E2EE scheme over the session's public key and label. */
    public static E2EESessKeyCiphertext e2eeEncrypt(E2EESessionMetadataBean session, String plaintext) throws Exception {
        // k is two 32-byte halves: bytes 0 to 31 are the AES-256 key and bytes 32 to 63 the
        // HMAC-SHA256 key. All 64 bytes are wrapped with RSA-OAEP below.
        byte[] k = new byte[64];
        // 16 random bytes, the AES block size, used as the CBC IV and sent in front of the
        // ciphertext.
        byte[] iv = new byte[16];
        SecureRandom random = new SecureRandom();
        random.nextBytes(k);
        random.nextBytes(iv);

        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, 0, 32, "AES"), new IvParameterSpec(iv));
        // PKCS5 padding always adds 1 to 16 bytes, so a 13-byte plaintext gives 16 bytes of
        // ciphertext and a 16-byte one gives 32.
        byte[] ciphertext = aes.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
        // body is IV followed by ciphertext. The MAC is computed over all of it, so the IV is
        // covered by the tag as well.
        byte[] body = new byte[iv.length + ciphertext.length];
        System.arraycopy(iv, 0, body, 0, iv.length);
        System.arraycopy(ciphertext, 0, body, iv.length, ciphertext.length);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(k, 32, 32, "HmacSHA256"));
        byte[] tag = mac.doFinal(body);
        // data is IV, then ciphertext, then the 32-byte tag. For a 13-byte plaintext that is 16 +
        // 16 + 32 = 64 bytes.
        byte[] data = new byte[body.length + tag.length];
        System.arraycopy(body, 0, data, 0, body.length);
        System.arraycopy(tag, 0, data, body.length, tag.length);

        // The regex strips the PEM BEGIN and END lines. The MIME decoder then skips the line
        // breaks left inside the Base64 body.
        PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(
                Base64.getMimeDecoder().decode(session.getPublicKey().replaceAll("-----[A-Z ]+-----", ""))));
        Cipher oaep = Cipher.getInstance("RSA/ECB/OAEPPadding");
        // SHA-256 is used for both the OAEP digest and MGF1, and the UTF-8 session label is the
        // OAEP label, so unwrapping with any other label fails.
        oaep.init(Cipher.ENCRYPT_MODE, publicKey, new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256,
                new PSource.PSpecified(session.getLabel().getBytes(StandardCharsets.UTF_8))));

        // The algorithm names describe the envelope built above. The fourth argument is the Base64
        // envelope and the fifth the Base64 RSA-wrapped 64-byte key.
        return new E2EESessKeyCiphertext(session.getSessionId(), "AES-256-CBC", "HMAC-SHA256",
                Base64.getEncoder().encodeToString(data), Base64.getEncoder().encodeToString(oaep.doFinal(k)));
    }

    /** A PKCS#10 request in PEM, as the phone makes it for its key. */
    public static String csr(KeyPair keyPair, String subject) throws Exception {
        StringWriter pem = new StringWriter();
        // Closing the PEM writer flushes it into the StringWriter, which is why the string is read
        // only after the try block.
        try (JcaPEMWriter writer = new JcaPEMWriter(pem)) {
            // The signature algorithm follows the private key: an RSA key signs with
            // SHA256withRSA, and any other key type is treated as EC and signs with
            // SHA256withECDSA.
            writer.writeObject(new JcaPKCS10CertificationRequestBuilder(new X500Principal(subject), keyPair.getPublic())
                    .build(new JcaContentSignerBuilder(keyPair.getPrivate().getAlgorithm().equals("RSA") ? "SHA256withRSA" : "SHA256withECDSA")
                            .build(keyPair.getPrivate())));
        }
        return pem.toString();
    }

    public static KeyPair rsaKeyPair() throws Exception {
        // Each call returns a fresh 2048-bit pair from the default provider.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }
}
