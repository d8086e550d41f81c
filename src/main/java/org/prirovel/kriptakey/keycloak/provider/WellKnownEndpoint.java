/*
 * Serves two app-association documents under the realm's /.well-known path: an Android asset-links
 * file and an Apple app-site-association file. The constructor looks up each file path in
 * KKConfigProperties and reads each file once into a string field. The two GET handlers return
 * that cached text as JSON, or 204 No Content when nothing was loaded. Config and read failures
 * are only logged, so the endpoint still starts with the affected document missing.
 */
package org.prirovel.kriptakey.keycloak.provider;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.jboss.logging.Logger;
import org.keycloak.services.resource.RealmResourceProvider;
import org.prirovel.kriptakey.keycloak.config.KKConfigProperties;
import org.prirovel.kriptakey.keycloak.exception.KKGeneralException;

@Path("/.well-known")
public class WellKnownEndpoint implements RealmResourceProvider {
    /**
     * Hold the file contents read at construction; each stays null when its path is unset or the
     * read fails, and is never refreshed afterwards.
     */
    String assetLinks, appSiteAssoc;
    private static final Logger logger = Logger.getLogger(WellKnownEndpoint.class);

    WellKnownEndpoint() {
        // The paths start empty so that, if the config lookup throws, the isEmpty checks below
        // skip the reads.
        String assetLinksFilepath = new String(), appSiteAssocFilepath = new String();
        try {
            assetLinksFilepath = KKConfigProperties.getInstance().get("kk.android.assetlinks.file", null);
            appSiteAssocFilepath = KKConfigProperties.getInstance().get("kk.ios.appsiteassoc.file", null);
        } catch (KKGeneralException e) {
            logger.error("Failed to load well known endpoint for Android and IOS");
        }

        if (assetLinksFilepath != null && !assetLinksFilepath.isEmpty()) {
            try {
                // The bytes are decoded with the platform default charset.
                assetLinks = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(assetLinksFilepath)));
            } catch (java.io.IOException e) {
                logger.error("Failed to load Android Asset Links JSON");
            }
        }

        if (appSiteAssocFilepath != null && !appSiteAssocFilepath.isEmpty()) {
            try {
                appSiteAssoc = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(appSiteAssocFilepath)));
            } catch (java.io.IOException e) {
                logger.error("Failed to load Apple App Site Association JSON");
            }
        }
    }

    @Override
    public WellKnownEndpoint getResource() {
        // Keycloak routes requests to the annotated methods of the returned object, so this
        // instance itself is the JAX-RS resource.
        return this;
    }

    @Override
    public void close() {
    }

    @GET
    @Path("/assetlinks.json")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAssetLinks() {
        // An empty file is treated like a missing one and answered with 204 rather than an empty
        // 200 body.
        if (assetLinks != null && !assetLinks.isEmpty()) {
            return Response.ok(assetLinks).build();
        } else {
            return Response.noContent().build();
        }
    }

    @GET
    @Path("/apple-app-site-association")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAppleAppSiteAssociation() {
        if (appSiteAssoc != null && !appSiteAssoc.isEmpty()) {
            return Response.ok(appSiteAssoc).build();
        } else {
            return Response.noContent().build();
        }
    }
}
