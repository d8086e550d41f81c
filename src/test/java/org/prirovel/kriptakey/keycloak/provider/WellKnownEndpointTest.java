/*
 * Checks that the well-known endpoint serves the Android asset-links file named by a system
 * property as a 200 response with the file's exact text, and answers 204 when the iOS property is
 * set to an empty string.
 */
package org.prirovel.kriptakey.keycloak.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;

import jakarta.ws.rs.core.Response;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.prirovel.kriptakey.keycloak.TestEnvironment;
import org.prirovel.kriptakey.keycloak.config.KKConfigProperties;

/**
 * The well-known documents from the files the settings name.
 */
class WellKnownEndpointTest {

    @AfterEach
    void clear() {
        // These properties are JVM-wide, so they are cleared after each test to keep them from
        // reaching other tests.
        System.clearProperty("kk.android.assetlinks.file");
        System.clearProperty("kk.ios.appsiteassoc.file");
    }

    @Test
    void configuredFilesAreServedAndMissingOnesAreEmpty() throws Exception {
        TestEnvironment.start();
        KKConfigProperties.getInstance();
        System.setProperty("kk.android.assetlinks.file", "config/assetlinks.json");
        // This empty path is what yields the 204 checked below.
        System.setProperty("kk.ios.appsiteassoc.file", "");

        WellKnownEndpoint endpoint = new WellKnownEndpointFactory().create(null);
        Response assetLinks = endpoint.getAssetLinks();
        assertEquals(200, assetLinks.getStatus());
        assertEquals(Files.readString(Path.of("config/assetlinks.json")), assetLinks.getEntity());
        assertEquals(204, endpoint.getAppleAppSiteAssociation().getStatus());
    }
}
