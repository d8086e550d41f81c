/*
 * Static helpers that build random values from SecureRandom: letter-and-digit strings, digit-only
 * codes and UUID session identifiers.
 */
package org.prirovel.kriptakey.keycloak.util;

import java.security.SecureRandom;
import java.util.UUID;

public class RandomGenerator {
    public static String generateSecureRandomString(Integer length) {
        String characters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        SecureRandom secureRandom = new SecureRandom();
        StringBuilder sb = new StringBuilder(length);

        // Each character is picked uniformly from the 62 letters and digits; length zero yields an
        // empty string.
        for (Integer i = 0; i < length; i++) {
            sb.append(characters.charAt(secureRandom.nextInt(characters.length())));
        }

        return sb.toString();
    }

    public static String generateSecureRandomNumber(Integer length) {
        SecureRandom secureRandom = new SecureRandom();
        StringBuilder sb = new StringBuilder(length);

        for (Integer i = 0; i < length; i++) {
            // nextInt(0, 10) gives 0 through 9, so codes may start with zeros, such as "0042".
            sb.append(Integer.toString(secureRandom.nextInt(0, 10)));
        }

        return sb.toString();
    }

    public static String generateSecureSessionId() {
        // A random UUID string is 36 characters, hyphens included.
        return UUID.randomUUID().toString();
    }
}
