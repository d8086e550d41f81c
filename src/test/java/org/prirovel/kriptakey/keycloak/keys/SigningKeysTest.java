/*
 * Checks the KK key providers and the KK signature and client-verifier factories against the KKCS
 * stub. generatedKey makes a key through a provider factory. It registers that key on the
 * deep-stubbed session's key manager both as the active SIG key and as the key for its kid.
 * Signature providers created afterwards look the key up there, so each test generates its key
 * before creating the provider that uses it. Signatures made through KKCS are cross-checked with
 * the JDK. Client signatures are made with the JDK and checked through the verifier factories.
 */
package org.prirovel.kriptakey.keycloak.keys;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.keycloak.common.util.MultivaluedHashMap;
import org.keycloak.common.util.PemUtils;
import org.keycloak.component.ComponentModel;
import org.keycloak.component.ComponentValidationException;
import org.keycloak.crypto.ClientSignatureVerifierProvider;
import org.keycloak.crypto.ClientSignatureVerifierProviderFactory;
import org.keycloak.crypto.KeyUse;
import org.keycloak.crypto.KeyWrapper;
import org.keycloak.crypto.SignatureProvider;
import org.keycloak.jose.jws.JWSInput;
import org.keycloak.keys.PublicKeyLoader;
import org.keycloak.keys.PublicKeyStorageProvider;
import org.keycloak.models.ClientModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.prirovel.kriptakey.keycloak.TestEnvironment;
import org.prirovel.kriptakey.keycloak.connection.KKCSConnection;
import org.prirovel.kriptakey.keycloak.crypto.KKES256ClientSignatureVerifierProviderFactory;
import org.prirovel.kriptakey.keycloak.crypto.KKES256SignatureProviderFactory;
import org.prirovel.kriptakey.keycloak.crypto.KKHS256ClientSignatureVerifierProviderFactory;
import org.prirovel.kriptakey.keycloak.crypto.KKHS256SignatureProviderFactory;
import org.prirovel.kriptakey.keycloak.crypto.KKRS256ClientSignatureVerifierProviderFactory;
import org.prirovel.kriptakey.keycloak.crypto.KKRS256SignatureProviderFactory;

/**
 * Keys that KKCS generates and holds, the KK-* signers and verifiers that use them, and client
 * signatures checked through KKCS.
 */
class SigningKeysTest {
    /**
     * Shaped like a JWS signing input; all signer, verifier and JDK checks in this class use these
     * bytes.
     */
    private static final byte[] DATA = "header.payload".getBytes(StandardCharsets.UTF_8);

    @BeforeAll
    static void start() throws Exception {
        TestEnvironment.start();
    }

    /**
     * name and value are an optional single config entry; passing null for name leaves the config
     * empty.
     */
    private static KeyWrapper generatedKey(KeycloakSession session, KKAppstoredKeyProviderFactory factory, String name, String value) {
        ComponentModel model = new ComponentModel();
        // The id comes from the factory id, so each provider type gets its own component id.
        model.setId("component-" + factory.getId());
        model.setConfig(new MultivaluedHashMap<>());
        if (name != null) {
            model.put(name, value);
        }
        // Validation runs before create, as it would for a configured component, so an invalid
        // config throws before any key is made.
        factory.validateConfiguration(session, null, model);
        // Only the first key the provider exposes is used; a provider with no keys makes
        // orElseThrow fail the test.
        KeyWrapper key = factory.create(session, model).getKeysStream().findFirst().orElseThrow();
        // Stubs the two lookups that signers and verifiers go through: the active SIG key for the
        // algorithm, and the key by kid. A later stub for the same arguments replaces the earlier
        // one.
        when(session.keys().getActiveKey(any(), eq(KeyUse.SIG), eq(key.getAlgorithm()))).thenReturn(key);
        when(session.keys().getKey(any(), eq(key.getKid()), eq(KeyUse.SIG), eq(key.getAlgorithm()))).thenReturn(key);
        return key;
    }

    private static boolean jdkVerifies(String algorithm, KeyWrapper key, byte[] signature) throws Exception {
        Signature verifier = Signature.getInstance(algorithm);
        // The public half is a regular JDK key, so the JDK can check what KKCS signed.
        verifier.initVerify((java.security.PublicKey) key.getPublicKey());
        verifier.update(DATA);
        return verifier.verify(signature);
    }

    @Test
    void kkRs256AndEs256SignThroughKKCSAsStandardJws() throws Exception {
        KeycloakSession session = mock(KeycloakSession.class, RETURNS_DEEP_STUBS);

        KeyWrapper rsa = generatedKey(session, new KKAppstoredRSAKeyProviderFactory(), null, null);
        assertInstanceOf(KKAppstoredRSAPrivateKey.class, rsa.getPrivateKey());
        SignatureProvider rs256 = new KKRS256SignatureProviderFactory().create(session);
        byte[] rsaSignature = rs256.signer().sign(DATA);
        assertEquals("RS256", rs256.signer().getAlgorithm());
        assertTrue(jdkVerifies("SHA256withRSA", rsa, rsaSignature));
        assertTrue(rs256.verifier(rsa.getKid()).verify(DATA, rsaSignature));
        // The signature checks out only for the data it was made over.
        assertFalse(rs256.verifier(rsa.getKid()).verify("other".getBytes(StandardCharsets.UTF_8), rsaSignature));

        KeyWrapper ec = generatedKey(session, new KKAppstoredECDSAKeyProviderFactory(), null, null);
        // With no configuration, the ECDSA provider produces a P-256 key.
        assertEquals("P-256", ec.getCurve());
        SignatureProvider es256 = new KKES256SignatureProviderFactory().create(session);
        byte[] ecSignature = es256.signer().sign(DATA);
        // 64 bytes is the JWS form of r followed by s, 32 bytes each for P-256. That is why the
        // JDK check uses the P1363 format rather than DER.
        assertEquals(64, ecSignature.length);
        assertTrue(jdkVerifies("SHA256withECDSAinP1363Format", ec, ecSignature));
        assertTrue(es256.verifier(ec.getKid()).verify(DATA, ecSignature));
    }

    @Test
    void kkHs256MacIsMadeAndCheckedByKKCS() throws Exception {
        KeycloakSession session = mock(KeycloakSession.class, RETURNS_DEEP_STUBS);
        // Only the algorithm entry is configured, and HS256 passes validation.
        KeyWrapper hmac = generatedKey(session, new KKAppstoredHmacKeyProviderFactory(), "algorithm", "HS256");
        KKAppstoredSecretKey secret = assertInstanceOf(KKAppstoredSecretKey.class, hmac.getSecretKey());

        SignatureProvider hs256 = new KKHS256SignatureProviderFactory().create(session);
        byte[] mac = hs256.signer().sign(DATA);
        // KKCS itself confirms the signer's MAC with HMAC-SHA256, using the wrapped key and the
        // same data, both Base64 encoded.
        assertTrue(KKCSConnection.getInstance().appstoredMACVerify(secret.getWrappedKey(), KKCSConnection.HashMACAlgo.HMACSHA256,
                Base64.getEncoder().encodeToString(DATA), Base64.getEncoder().encodeToString(mac)));
        assertTrue(hs256.verifier(hmac.getKid()).verify(DATA, mac));
        // One flipped bit makes verification fail.
        mac[0] ^= 1;
        assertFalse(hs256.verifier(hmac.getKid()).verify(DATA, mac));

        // HS512 stays with Keycloak's own key for its internal tokens
        ComponentModel hs512 = new ComponentModel();
        hs512.setConfig(new MultivaluedHashMap<>());
        hs512.put("algorithm", "HS512");
        assertThrows(ComponentValidationException.class, () -> new KKAppstoredHmacKeyProviderFactory().validateConfiguration(session, null, hs512));
    }

    private static boolean clientSignatureVerifies(ClientSignatureVerifierProviderFactory factory, String jwsAlgorithm, String javaAlgorithm,
            KeyPair clientKey, boolean tamper) throws Exception {
        // The client certificate is issued by KKCS from a CSR with escaped newlines. It is stored
        // without its PEM BEGIN and END lines as the jwt.credential.certificate attribute.
        String certificate = KKCSConnection.getInstance().certSign(TestEnvironment.csr(clientKey, "CN=kk-client").replace("\n", "\\n"), 30, "SHA256");
        ClientModel client = mock(ClientModel.class, RETURNS_DEEP_STUBS);
        when(client.getAttribute("jwt.credential.certificate")).thenReturn(PemUtils.removeBeginEnd(certificate));
        KeycloakSession session = mock(KeycloakSession.class, RETURNS_DEEP_STUBS);
        PublicKeyStorageProvider keyStorage = mock(PublicKeyStorageProvider.class);
        // The key storage mock skips any cache and runs the loader given as its fourth argument,
        // returning that loader's first key. The key used therefore comes from the client's
        // certificate.
        when(keyStorage.getPublicKey(any(), any(), any(), any()))
                .thenAnswer(i -> i.<PublicKeyLoader>getArgument(3).loadKeys().getKeys().get(0));
        doReturn(keyStorage).when(session).getProvider(PublicKeyStorageProvider.class);

        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        // The signing input is base64url(header) then a dot then base64url(payload), without
        // padding, as JWS compact form uses.
        String signingInput = b64.encodeToString(("{\"alg\":\"" + jwsAlgorithm + "\"}").getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString("{\"sub\":\"kk-client\"}".getBytes(StandardCharsets.UTF_8));
        Signature signer = Signature.getInstance(javaAlgorithm);
        signer.initSign(clientKey.getPrivate());
        signer.update(signingInput.getBytes(StandardCharsets.UTF_8));
        byte[] signature = signer.sign();
        // The compact JWS is parsed back, so the signature checked below is the one taken out of
        // it.
        JWSInput jws = new JWSInput(signingInput + "." + b64.encodeToString(signature));
        // When tamper is set, one extra character is appended to the verified bytes, so the
        // signature no longer matches them.
        byte[] signed = (tamper ? signingInput + "x" : signingInput).getBytes(StandardCharsets.UTF_8);
        return factory.create(session).verifier(client, jws).verify(signed, jws.getSignature());
    }

    @Test
    void clientSignaturesAreVerifiedThroughKKCS() throws Exception {
        KeyPair rsa = TestEnvironment.rsaKeyPair();
        assertTrue(clientSignatureVerifies(new KKRS256ClientSignatureVerifierProviderFactory(), "RS256", "SHA256withRSA", rsa, false));
        assertFalse(clientSignatureVerifies(new KKRS256ClientSignatureVerifierProviderFactory(), "RS256", "SHA256withRSA", rsa, true));

        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        // secp256r1 is the P-256 curve that ES256 requires.
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair ec = generator.generateKeyPair();
        assertTrue(clientSignatureVerifies(new KKES256ClientSignatureVerifierProviderFactory(), "ES256", "SHA256withECDSAinP1363Format", ec, false));
        assertFalse(clientSignatureVerifies(new KKES256ClientSignatureVerifierProviderFactory(), "ES256", "SHA256withECDSAinP1363Format", ec, true));

        // KK-HS256: the MAC of the client secret is checked locally
        ClientModel client = mock(ClientModel.class);
        when(client.getSecret()).thenReturn("kk-client-secret");
        Mac hmac = Mac.getInstance("HmacSHA256");
        hmac.init(new SecretKeySpec("kk-client-secret".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        byte[] mac = hmac.doFinal(DATA);
        // The HS256 verifier is created from a bare session mock, and below it is given a null
        // JWS. It takes the key from the client's secret, so no certificate or KKCS key is set up
        // for it.
        ClientSignatureVerifierProvider hs256 = new KKHS256ClientSignatureVerifierProviderFactory().create(mock(KeycloakSession.class));
        assertTrue(hs256.verifier(client, null).verify(DATA, mac));
        // One flipped bit makes the client MAC fail.
        mac[0] ^= 1;
        assertFalse(hs256.verifier(client, null).verify(DATA, mac));
    }
}
