/*
 * Loads a properties file named by the system property kk.config.properties, copies its entries
 * into the JVM system properties, and then answers lookups from those system properties with a
 * default. getInstance does the load only once, under the class lock, so get sees values from the
 * file only after getInstance has succeeded at least once.
 */
package org.prirovel.kriptakey.keycloak.config;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.jboss.logging.Logger;
import org.prirovel.kriptakey.keycloak.exception.KKGeneralException;

public class KKConfigProperties {
    private static KKConfigProperties instance; 
    private static String kkPropertiesFile;

    private static final Logger logger =  Logger.getLogger(KKConfigProperties.class);

    private KKConfigProperties() { }

    public static KKConfigProperties getInstance() throws KKGeneralException {
        if (instance != null) { return instance; }
        synchronized(KKConfigProperties.class) { 
            if (instance != null) { return instance; }
            // A missing property yields null here, which is rejected below instead of opening a
            // default path.
            kkPropertiesFile = System.getProperty("kk.config.properties", null);
            if (kkPropertiesFile == null) {
                logger.error("Invalid kk.config.properties variable");
                throw new KKGeneralException("Invalid configuration");
            }

            Properties props = new Properties();
            try (FileInputStream in = new FileInputStream(kkPropertiesFile)) {
                props.load(in);
            } catch (IOException e) {
                logger.error("Failed to load KK config properties file");
                throw new KKGeneralException("File load failed");
            }
            // File entries overwrite any existing system properties with the same key.
            System.getProperties().putAll(props);

            instance = new KKConfigProperties();
        }
        return instance;
    }

    public String get(String key, String def){
        String ret = System.getProperty(key, def);
        // An empty value counts as missing, so a key set to "" returns def.
        if (ret == null || ret.isEmpty()) { return def; }
        return ret;
    }
}
