/*
 * Configures KKCS-held ECDSA key components. The admin picks a curve, and generateKey asks KKCS
 * for a keypair on that curve. It stores the wrapped private key, the public key and the curve in
 * the component config. getAlgorithm maps the stored curve to the JWS algorithm, and
 * KKAppstoredKeyProvider later reads the same config entries.
 */
package org.prirovel.kriptakey.keycloak.keys;

import java.util.List;

import org.keycloak.component.ComponentModel;
import org.keycloak.crypto.Algorithm;
import org.keycloak.crypto.KeyType;
import org.keycloak.provider.ProviderConfigProperty;
import org.prirovel.kriptakey.keycloak.connection.KKCSConnection;
import org.prirovel.kriptakey.keycloak.exception.KKGeneralException;

/**
 * ECDSA signing keys generated and held by KKCS, for the KK-ES* signature providers. The curve
 * gives the algorithm: P-256 ES256, P-384 ES384, P-521 ES512.
 */
public class KKAppstoredECDSAKeyProviderFactory extends KKAppstoredKeyProviderFactory {
    public static final String ID = "kki-appstored-ecdsa";
    public static final String CURVE_KEY = "ecdsaEllipticCurveKey";

    /**
     * The ProviderConfigProperty arguments are name, label, help text, type, default value and
     * then the options: default P-256, with P-256, P-384 and P-521 offered.
     */
    private static final List<ProviderConfigProperty> CONFIG_PROPERTIES = configurationBuilder()
            .property(new ProviderConfigProperty(CURVE_KEY, "Elliptic Curve", "Elliptic Curve used in ECDSA", ProviderConfigProperty.LIST_TYPE,
                    "P-256", "P-256", "P-384", "P-521"))
            .build();

    public KKAppstoredECDSAKeyProviderFactory() {
        super(ID, "ECDSA signing keys generated and held by KKCS", KeyType.EC, CONFIG_PROPERTIES);
    }

    @Override
    protected String getAlgorithm(ComponentModel model) {
        // Any value other than P-384 or P-521, P-256 included, maps to ES256.
        switch (getKeyParameter(model)) {
            case "P-384": return Algorithm.ES384;
            case "P-521": return Algorithm.ES512;
            default: return Algorithm.ES256;
        }
    }

    @Override
    protected String getKeyParameter(ComponentModel model) {
        // A missing curve entry reads as P-256.
        return model.get(CURVE_KEY, "P-256");
    }

    @Override
    protected void generateKey(ComponentModel model, String keyParameter) throws KKGeneralException {
        KKCSConnection.ECDSAAlgo ecdsaAlgo;
        // Uses the same fallback as getAlgorithm, so an unknown curve yields a P-256 key signed as
        // ES256.
        switch (keyParameter) {
            case "P-384": ecdsaAlgo = KKCSConnection.ECDSAAlgo.P384; break;
            case "P-521": ecdsaAlgo = KKCSConnection.ECDSAAlgo.P521; break;
            default: ecdsaAlgo = KKCSConnection.ECDSAAlgo.P256;
        }
        KKCSConnection.AppstoredKeypair keypair = KKCSConnection.getInstance().appstoredECDSAKeypairGenerate(ecdsaAlgo);
        model.put(WRAPPED_KEY, keypair.wrappedPrivateKey);
        model.put(PUBLIC_KEY, keypair.publicKey);
        // Writes back the curve actually used. Later reads of CURVE_KEY by getAlgorithm and by
        // KKAppstoredKeyProvider then match the generated key.
        model.put(CURVE_KEY, keyParameter);
    }
}
