/*
 * Lists the signing algorithms this extension supports and converts between them, Keycloak
 * algorithm names and hash names. Each enum constant's name equals the Keycloak name, and its
 * label adds a "KK-" prefix. The hash helpers cover only the RSA and HMAC variants.
 */
package org.prirovel.kriptakey.keycloak.crypto;

public class KKAlgorithm {
    /**
     * name() and getLabel() differ: HS256 gives "HS256" as a Keycloak name and "KK-HS256" as its
     * label.
     */
    public enum Algorithm {
        RS256("KK-RS256"),
        RS384("KK-RS384"),
        RS512("KK-RS512"),
        HS256("KK-HS256"),
        HS384("KK-HS384"),
        HS512("KK-HS512"),
        ES256("KK-ES256"),
        ES384("KK-ES384"),
        ES512("KK-ES512"),
        AES("KK-AES");

        private final String label;

        Algorithm(String label) {
            this.label = label;
        }

        public final String getLabel() {
            return label;
        }
    }

    /**
     * Hash names without hyphens, as returned by getKKAlgorithmForHash, unlike the JCA names such
     * as "SHA-256" from getJavaAlgorithmForHash.
     */
    protected interface HashAlgorithmName {
        String SHA256 = "SHA256";
        String SHA384 = "SHA384";
        String SHA512 = "SHA512";
        String SHAKE256 = "SHAKE256";
    }

    /**
     * The 256, 384 or 512 suffix of an RS or HS algorithm picks SHA256, SHA384 or SHA512. ES and
     * AES constants reach the default and throw IllegalArgumentException.
     */
    public static String getKKAlgorithmForHash(Algorithm algorithm, String curve) {
        switch (algorithm) {
            case RS256:
            case HS256:
                return HashAlgorithmName.SHA256;
            case RS384:
            case HS384:
                return HashAlgorithmName.SHA384;
            case RS512:
            case HS512:
                return HashAlgorithmName.SHA512;
            default:
                throw new IllegalArgumentException("Unknown algorithm " + algorithm);
        }
    }

    /**
     * Same mapping with JCA digest names usable with MessageDigest, e.g. RS384 gives "SHA-384"; ES
     * and AES throw IllegalArgumentException.
     */
    public static String getJavaAlgorithmForHash(KKAlgorithm.Algorithm algorithm, String curve) {
        switch (algorithm) {
            case RS256:
            case HS256:
                return "SHA-256";
            case RS384:
            case HS384:
                return "SHA-384";
            case RS512:
            case HS512:
                return "SHA-512";
            default:
                throw new IllegalArgumentException("Unknown algorithm " + algorithm);
        }
    }

    /**
     * Every constant maps to its own name, so no constant reaches the default branch; a null
     * argument throws NullPointerException at the switch.
     */
    public static String mapKKAlgoToKCAlgo(Algorithm algorithm) {
        switch (algorithm) {
            case RS256:
                return Algorithm.RS256.name();
            case HS256:
                return Algorithm.HS256.name();
            case RS384:
                return Algorithm.RS384.name();
            case HS384:
                return Algorithm.HS384.name();
            case RS512:
                return Algorithm.RS512.name();
            case HS512:
                return Algorithm.HS512.name();
            case ES256:
                return Algorithm.ES256.name();
            case ES384:
                return Algorithm.ES384.name();
            case ES512:
                return Algorithm.ES512.name();
            case AES:
                return Algorithm.AES.name();
            default:
                throw new IllegalArgumentException("Unknown algorithm " + algorithm);
        }
    }

    /**
     * Inverse of mapKKAlgoToKCAlgo. Matching is exact and case-sensitive; any other name, e.g.
     * "PS256", throws IllegalArgumentException.
     */
    public static KKAlgorithm.Algorithm mapKCAlgoToKKAlgo(String algorithm) {
        // A null name throws NullPointerException at the string switch.
        switch (algorithm) {
            case "RS256":
                return Algorithm.RS256;
            case "RS384":
                return Algorithm.RS384;
            case "RS512":
                return Algorithm.RS512;
            case "HS256":
                return Algorithm.HS256;
            case "HS384":
                return Algorithm.HS384;
            case "HS512":
                return Algorithm.HS512;
            case "ES256":
                return Algorithm.ES256;
            case "ES384":
                return Algorithm.ES384;
            case "ES512":
                return Algorithm.ES512;
            case "AES":
                return Algorithm.AES;            
            default:
                throw new IllegalArgumentException("Unknown algorithm " + algorithm);
        }
    }
}
