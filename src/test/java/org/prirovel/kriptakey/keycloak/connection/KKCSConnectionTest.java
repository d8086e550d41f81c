/*
 * Calls KKCSConnection method by method against the KKCS stub started by TestEnvironment, checking
 * each result through KKCS and, where it can, with the JDK. Keys that KKCS generates come back
 * wrapped and are passed back in for signing, MAC, decryption and comparison. Public keys and
 * certificates are sent with each newline written as the two characters backslash and n, which
 * escape produces. All tests share the singleton held in kkcs.
 */
package org.prirovel.kriptakey.keycloak.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Base64;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.prirovel.kriptakey.keycloak.TestEnvironment;
import org.prirovel.kriptakey.keycloak.dto.E2EEPermaKeyCiphertext;
import org.prirovel.kriptakey.keycloak.dto.E2EESessKeyCiphertext;
import org.prirovel.kriptakey.keycloak.exception.KKGeneralException;
import org.prirovel.kriptakey.keycloak.forms.login.freemarker.model.E2EESessionMetadataBean;

/**
 * Each KKCS call through KKCSConnection, over mutual TLS against the stand-in.
 */
class KKCSConnectionTest {
    private static KKCSConnection kkcs;

    @BeforeAll
    static void start() throws Exception {
        TestEnvironment.start();
        // Taken after TestEnvironment.start, because the connection's settings and trust store are
        // set up there.
        kkcs = KKCSConnection.getInstance();
    }

    /**
     * Turns real newlines into a literal backslash-n, the form in which these tests pass PEM text
     * to KKCS.
     */
    static String escape(String pem) {
        return pem.replace("\n", "\\n");
    }

    @Test
    void rsaAndEcdsaKeysSignThroughKKCS() throws Exception {
        // In SHA256Hashed mode KKCS is given the Base64 SHA-256 digest of the data, not the data
        // itself.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest("payload".getBytes(StandardCharsets.UTF_8));
        String b64Hash = Base64.getEncoder().encodeToString(hash);

        KKCSConnection.AppstoredKeypair rsa = kkcs.appstoredRSAKeypairGenerate(2048);
        String signature = kkcs.appstoredSignHashedData(rsa.wrappedPrivateKey, KKCSConnection.InputType.SHA256Hashed, b64Hash);
        assertTrue(kkcs.appstoredVerifyHashedData(escape(rsa.publicKey), KKCSConnection.InputType.SHA256Hashed, b64Hash, signature));
        // PKCS#1 v1.5 over the hash: the JDK verifies it as SHA256withRSA over the data
        Signature jdk = Signature.getInstance("SHA256withRSA");
        // PemUtils reads the public key as returned; only the copies sent to KKCS are escaped.
        jdk.initVerify(org.keycloak.common.util.PemUtils.decodePublicKey(rsa.publicKey));
        jdk.update("payload".getBytes(StandardCharsets.UTF_8));
        assertTrue(jdk.verify(Base64.getDecoder().decode(signature)));

        KKCSConnection.AppstoredKeypair ec = kkcs.appstoredECDSAKeypairGenerate(KKCSConnection.ECDSAAlgo.P384);
        // In Raw mode the plain text is passed instead of a digest. The next two checks show the
        // signature holds for that text and fails for any other.
        String rawSignature = kkcs.appstoredSignHashedData(ec.wrappedPrivateKey, KKCSConnection.InputType.Raw, "nonce-text");
        assertTrue(kkcs.appstoredVerifyHashedData(escape(ec.publicKey), KKCSConnection.InputType.Raw, "nonce-text", rawSignature));
        assertFalse(kkcs.appstoredVerifyHashedData(escape(ec.publicKey), KKCSConnection.InputType.Raw, "other-text", rawSignature));

        // An arbitrary Base64 value in place of a wrapped private key raises KKGeneralException
        // instead of returning a signature.
        assertThrows(KKGeneralException.class, () -> kkcs.appstoredSignHashedData("bm90LWEta2V5", KKCSConnection.InputType.Raw, "x"));
    }

    @Test
    void macKeyGeneratesAndVerifies() throws Exception {
        // A 256-bit key, returned in wrapped form and passed back for every MAC call below.
        String key = kkcs.appstoredKeyGenerate(256);
        String data = Base64.getEncoder().encodeToString("header.payload".getBytes(StandardCharsets.UTF_8));
        String mac = kkcs.appstoredMACGenerate(key, KKCSConnection.HashMACAlgo.HMACSHA384, data);
        // HMAC-SHA384 output is 384 / 8 = 48 bytes.
        assertEquals(48, Base64.getDecoder().decode(mac).length);
        assertTrue(kkcs.appstoredMACVerify(key, KKCSConnection.HashMACAlgo.HMACSHA384, data, mac));
        // The same MAC fails under another hash and under a freshly generated key.
        assertFalse(kkcs.appstoredMACVerify(key, KKCSConnection.HashMACAlgo.HMACSHA256, data, mac));
        assertFalse(kkcs.appstoredMACVerify(kkcs.appstoredKeyGenerate(256), KKCSConnection.HashMACAlgo.HMACSHA384, data, mac));
    }

    @Test
    void e2eeCiphertextIsReencryptedComparedAndDecrypted() throws Exception {
        KKCSConnection.AppstoredKeypair session = kkcs.appstoredRSAKeypairGenerate(2048);
        // Session metadata is built by hand around a KKCS RSA pair. e2eeEncrypt wraps its key to
        // the pair's public key, and KKCS is handed the wrapped private half to open it.
        E2EESessionMetadataBean metadata = new E2EESessionMetadataBean("s-1", "label-of-session", session.publicKey);
        E2EESessKeyCiphertext sent = TestEnvironment.e2eeEncrypt(metadata, "correct horse");

        E2EEPermaKeyCiphertext stored = kkcs.e2eeReencryptFromSessionKeyToPermanentKey(session.wrappedPrivateKey,
                sent.sessionKeyAlgo, sent.macAlgo, metadata.getLabel(), sent.b64Metadata, sent.b64Ciphertext);
        // The first re-encryption under the permanent key reports key version 1.
        assertEquals(1, stored.keyVersion);
        // Compares the session ciphertext with the stored one encrypting the same plaintext, and
        // the result is true.
        assertTrue(kkcs.e2eeCompare(session.wrappedPrivateKey, sent.sessionKeyAlgo, sent.macAlgo, metadata.getLabel(), sent.b64Metadata,
                sent.b64Ciphertext, stored.keyVersion, stored.algo, stored.b64Ciphertext, stored.b64MAC, stored.b64IV));

        // encrypt gives a stored ciphertext of the same shape for a different plaintext, and
        // comparing against it returns false.
        E2EEPermaKeyCiphertext other = kkcs.encrypt("another horse");
        assertFalse(kkcs.e2eeCompare(session.wrappedPrivateKey, sent.sessionKeyAlgo, sent.macAlgo, metadata.getLabel(), sent.b64Metadata,
                sent.b64Ciphertext, other.keyVersion, other.algo, other.b64Ciphertext, other.b64MAC, other.b64IV));

        assertEquals("correct horse", kkcs.decryptFromSessionKey(session.wrappedPrivateKey, sent.sessionKeyAlgo, sent.macAlgo,
                metadata.getLabel(), sent.b64Metadata, sent.b64Ciphertext));

        // a wrong label, a tampered MAC or another algorithm is refused
        assertThrows(KKGeneralException.class, () -> kkcs.decryptFromSessionKey(session.wrappedPrivateKey, sent.sessionKeyAlgo,
                sent.macAlgo, "another-label", sent.b64Metadata, sent.b64Ciphertext));
        byte[] tampered = Base64.getDecoder().decode(sent.b64Ciphertext);
        // Flips the lowest bit of the last byte, enough to make decryption be refused.
        tampered[tampered.length - 1] ^= 1;
        assertThrows(KKGeneralException.class, () -> kkcs.decryptFromSessionKey(session.wrappedPrivateKey, sent.sessionKeyAlgo,
                sent.macAlgo, metadata.getLabel(), sent.b64Metadata, Base64.getEncoder().encodeToString(tampered)));
        // An algorithm name other than the one the data was encrypted with is refused.
        assertThrows(KKGeneralException.class, () -> kkcs.decryptFromSessionKey(session.wrappedPrivateKey, "AES-128-GCM",
                sent.macAlgo, metadata.getLabel(), sent.b64Metadata, sent.b64Ciphertext));
    }

    @Test
    void csrIsSignedAndCertificateVerified() throws Exception {
        KeyPair phone = TestEnvironment.rsaKeyPair();

        String certificate = kkcs.certSign(escape(TestEnvironment.csr(phone, "CN=alice")), 30, "SHA512");
        // The signed certificate comes back as PEM text and is escaped again before certVerify.
        assertTrue(certificate.startsWith("-----BEGIN CERTIFICATE-----"));
        assertTrue(kkcs.certVerify(escape(certificate)));

        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(phone.getPrivate());
        signer.update("the-nonce".getBytes(StandardCharsets.UTF_8));
        String signature = Base64.getEncoder().encodeToString(signer.sign());
        // A certificate can be passed where a public key is expected: the phone's own JDK
        // signature over the nonce verifies through it.
        assertTrue(kkcs.appstoredVerifyHashedData(escape(certificate), KKCSConnection.InputType.Raw, "the-nonce", signature));

        // Input that is not a PEM request is refused with KKGeneralException.
        assertThrows(KKGeneralException.class, () -> kkcs.certSign("not a csr", 30, "SHA512"));
    }

    @Test
    void randomBytesComeBackAsBytes() throws Exception {
        // The length returned is the number of bytes asked for.
        assertEquals(16, kkcs.generateRandomBytes(16).length);
    }

    @Test
    void sealIsDeterministicAndUnseals() throws Exception {
        String sealed = kkcs.seal("alice@example.com");
        // Sealing is deterministic: the same input gives the same output, and a different input
        // gives a different one.
        assertEquals(sealed, kkcs.seal("alice@example.com"));
        assertNotEquals(sealed, kkcs.seal("bob@example.com"));
        // The sealed form does not show the plaintext.
        assertFalse(sealed.contains("alice"));
        assertEquals("alice@example.com", kkcs.unseal(sealed));
        // null seals to null instead of throwing.
        assertNull(kkcs.seal(null));
        // Swapping the first four characters for 1:00 changes the sealed value's prefix, and
        // unseal refuses the result.
        assertThrows(KKGeneralException.class, () -> kkcs.unseal("1:00" + sealed.substring(4)));
    }
}
