/*
 * Builds one shared Jedis connection pool to Redis, created lazily from kk.redis.* settings read
 * through KKConfigProperties, and adds a TLS client certificate from a PKCS12 keystore when
 * kk.redis.usessl is true. getInstance must succeed before any data method runs, because every
 * set, get, del and exists call draws from the static pool that only getInstance creates. Creation
 * uses double-checked locking on the class. If any setting is invalid, getInstance throws and
 * leaves the instance unset, so a later call starts over. The data methods are thin wrappers over
 * SET, GET, DEL and EXISTS, each with a String key and a byte-array key.
 */
package org.prirovel.kriptakey.keycloak.connection;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocketFactory;

import org.jboss.logging.Logger;
import org.prirovel.kriptakey.keycloak.config.KKConfigProperties;
import org.prirovel.kriptakey.keycloak.exception.KKGeneralException;

import redis.clients.jedis.DefaultJedisClientConfig;
import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.params.SetParams;

public class RedisConnection {
    /**
     * Because the field is volatile and is written only after jedisPool, a thread that sees a
     * non-null instance without taking the lock also sees the finished pool.
     */
    private static volatile RedisConnection instance;
    /**
     * Assigned once inside getInstance, before instance is published. The data methods dereference
     * it directly.
     */
    private static JedisPool jedisPool;

    /**
     * These settings are written only inside the synchronized block of getInstance, and they are
     * read from configuration only on the call that builds the instance.
     */
    private static String redisHost;
    private static Integer redisPort;
    private static Integer maxConnections;
    private static Integer minIdleConnections;
    private static Integer maxIdleConnections;
    private static Boolean useSSL;
    private static String keystorePath;
    private static String keystorePassword;
    private static String username;
    private static String password;
    private static Integer redisDatabase;

    private static final Logger logger =  Logger.getLogger(RedisConnection.class);
    private RedisConnection() { }
    
    /**
     * Configuration errors, keystore errors and TLS setup errors are all wrapped in
     * KKGeneralException. ClientPreAuth calls this before every Redis operation, so after the
     * first success the call only reads a field.
     */
    public static RedisConnection getInstance() throws KKGeneralException {
        if (instance != null) { return instance; }
        synchronized(RedisConnection.class) { 
            if (instance != null) { return instance; }

            // Numeric settings default to "0", which the checks below treat as missing. A value
            // that is not a number throws NumberFormatException instead of KKGeneralException.
            // Database 0 is accepted.
            redisHost = KKConfigProperties.getInstance().get("kk.redis.host", null);
            redisPort = Integer.parseInt(KKConfigProperties.getInstance().get("kk.redis.port", "0"));
            maxConnections = Integer.parseInt(KKConfigProperties.getInstance().get("kk.redis.maxconn", "0"));
            minIdleConnections = Integer.parseInt(KKConfigProperties.getInstance().get("kk.redis.minidleconn", "0"));
            maxIdleConnections = Integer.parseInt(KKConfigProperties.getInstance().get("kk.redis.maxidleconn", "0"));
            // parseBoolean gives true only for "true" in any letter case. A value such as "yes" or
            // "1" leaves TLS off, and the keystore settings are then not checked.
            useSSL = Boolean.parseBoolean(KKConfigProperties.getInstance().get("kk.redis.usessl", "false"));
            keystorePath = KKConfigProperties.getInstance().get("kk.redis.keystore.file", null);
            keystorePassword = KKConfigProperties.getInstance().get("kk.redis.keystore.password", null);
            username = KKConfigProperties.getInstance().get("kk.redis.username", null);
            password = KKConfigProperties.getInstance().get("kk.redis.password", null);
            redisDatabase = Integer.parseInt(KKConfigProperties.getInstance().get("kk.redis.database", "0"));

            // Collects errors across all checks instead of returning at the first one.
            Boolean isError = false;
            // Every missing setting is logged before a single exception is thrown, so one startup
            // shows all configuration gaps.
            if (redisHost == null) { 
                logger.error("Invalid kk.redis.host variable");
                isError = true;
            }
            if (redisPort.equals(0)) { 
                logger.error("Invalid kk.redis.port variable");
                isError = true;
            }
            if (maxConnections.equals(0)) { 
                logger.error("Invalid kk.redis.maxconn variable");
                isError = true;
            }
            if (minIdleConnections.equals(0)) { 
                logger.error("Invalid kk.redis.minidleconn variable");
                isError = true;
            }
            if (maxIdleConnections.equals(0)) { 
                logger.error("Invalid kk.redis.maxidleconn variable");
                isError = true;
            }
            if (isError) { 
                throw new KKGeneralException("Invalid configuration"); 
            }

            // The builder gathers the TLS, credential and database options. It is built only once,
            // when the pool is created.
            DefaultJedisClientConfig.Builder redisBuilder = DefaultJedisClientConfig.builder();
            // Keystore settings are required only when kk.redis.usessl is true. isError is still
            // false here, because the earlier check would otherwise have thrown.
            if (useSSL) {
                if (keystorePath == null) {
                    logger.error("Invalid kk.redis.keystore.file variable");
                    isError = true;
                }
                if (keystorePassword == null) {
                    logger.error("Invalid kk.redis.keystore.password variable");
                    isError = true;
                }
                if (isError) { 
                    throw new KKGeneralException("Invalid configuration"); 
                }

                KeyStore keyStore;
                try {
                    keyStore = KeyStore.getInstance("PKCS12");
                } catch (KeyStoreException e) {
                    logger.error("Failed to initialize keystore", e);
                    throw new KKGeneralException(e);
                }

                try (FileInputStream keyStoreStream = new FileInputStream(keystorePath)) {
                    // The same password opens the keystore file here and recovers the private key
                    // at kmf.init, so both must be protected by one password.
                    keyStore.load(keyStoreStream, keystorePassword.toCharArray());
                } catch (NoSuchAlgorithmException | CertificateException e) {
                    logger.error("Failed to load key to keystore", e);
                    throw new KKGeneralException(e);
                } catch (IOException e) {
                    logger.error("Failed to read key file", e);
                    throw new KKGeneralException(e);
                }
                
                KeyManagerFactory kmf;
                try {
                    kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                } catch (NoSuchAlgorithmException e) {
                    logger.error("Failed to create key manager factory", e);
                    throw new KKGeneralException(e);
                }

                try {
                    kmf.init(keyStore, keystorePassword.toCharArray());
                } catch (UnrecoverableKeyException | KeyStoreException | NoSuchAlgorithmException e) {
                    logger.error("Failed to initialize key manager factory", e);
                    throw new KKGeneralException(e);
                }
                
                SSLContext sslContext;
                try {
                    sslContext = SSLContext.getInstance("TLS");
                } catch (NoSuchAlgorithmException e) {
                    logger.error("Failed to create SSL context", e);
                    throw new KKGeneralException(e);
                }

                try {
                    // Only key managers from the PKCS12 keystore are supplied, as the client
                    // certificate. Null trust managers make JSSE verify the Redis server against
                    // the JVM default trust store.
                    sslContext.init(kmf.getKeyManagers(), null, null);
                } catch (KeyManagementException e) {
                    logger.error("Failed to initialize SSL context", e);
                    throw new KKGeneralException(e);
                }

                SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
                SSLParameters sslParameters = new SSLParameters();
                // With HTTPS endpoint identification, the handshake also checks that the server
                // certificate names redisHost. Connecting by a name or IP address the certificate
                // does not list fails the handshake.
                sslParameters.setEndpointIdentificationAlgorithm("HTTPS");

                redisBuilder
                    .ssl(true)
                    .sslSocketFactory(sslSocketFactory)
                    .sslParameters(sslParameters);
            }

            // Username and password are optional; unset values are simply not sent.
            if (username != null) {
                redisBuilder.user(username);
            }
            if (password != null) {
                redisBuilder.password(password);
            }
            // Database 0 is used when kk.redis.database is unset, because the missing value parses
            // as 0.
            redisBuilder.database(redisDatabase);

            JedisPoolConfig poolConfig = new JedisPoolConfig();
            // MaxTotal caps how many connections can be borrowed at once. The idle limits control
            // how many stay open between calls.
            poolConfig.setMaxTotal(maxConnections);
            poolConfig.setMinIdle(minIdleConnections);
            poolConfig.setMaxIdle(maxIdleConnections);

            // Initialize pool with builder client config
            jedisPool = new JedisPool(poolConfig, new HostAndPort(redisHost, redisPort), redisBuilder.build());

            // Published last, so a failure in any earlier step leaves instance null.
            instance = new RedisConnection();
        }
        return instance;
    }

    /**
     * NX makes this write only when the key is absent, and EX sets the expiry in seconds. Jedis
     * returns null when NX blocks the write, so this compares "OK".equals(...) and returns false.
     */
    public Boolean set(String key, String value, Integer expireAfterSec) {
        // Each call borrows a pooled connection, and try-with-resources returns it to the pool.
        try (Jedis jedis = jedisPool.getResource()) {
            if ("OK".equals(jedis.set(key, value, SetParams.setParams().ex(expireAfterSec).nx()))) {
                return true;
            }
            else {
                return false;
            }
        }
    }

    /**
     * Same NX and EX behaviour as the String variant, but the key and value are sent as raw bytes.
     */
    public Boolean set(byte[] key, byte[] value, Integer expireAfterSec) {
        try (Jedis jedis = jedisPool.getResource()) {
            if ("OK".equals(jedis.set(key, value, SetParams.setParams().ex(expireAfterSec).nx()))) {
                return true;
            }
            else {
                return false;
            }
        }
    }

    /**
     * A plain SET overwrites any existing value and clears any expiry.
     */
    public Boolean set(String key, String value) {
        try (Jedis jedis = jedisPool.getResource()) {
            // Without NX, a successful SET replies "OK", so this branch compares the reply
            // directly. Connection or server errors surface as Jedis runtime exceptions rather
            // than as false. ClientPreAuth uses this form to store appstored keypairs, which must
            // not expire.
            if (jedis.set(key, value).equals("OK")) {
                return true;
            }
            else {
                return false;
            }
        }
    }

    /**
     * Byte-array form of the plain overwrite, with no expiry and no NX.
     */
    public Boolean set(byte[] key, byte[] value) {
        try (Jedis jedis = jedisPool.getResource()) {
            if (jedis.set(key, value).equals("OK")) {
                return true;
            }
            else {
                return false;
            }
        }
    }

    /**
     * Returns true only when exactly one key was removed, so it returns false when the key had
     * already expired or been deleted.
     */
    public Boolean del(String key) {
        try (Jedis jedis = jedisPool.getResource()) {
            // DEL returns how many keys it removed, which is 0 or 1 for a single key.
            // ClientPreAuth calls this to consume an E2EE session record after a successful
            // compare.
            return jedis.del(key) == 1;
        }
    }

    public Boolean del(byte[] key) {
        try (Jedis jedis = jedisPool.getResource()) {
            return jedis.del(key) == 1;
        }
    }

    /**
     * Returns null when the key is absent or has expired.
     */
    public String get(String key) {
        try (Jedis jedis = jedisPool.getResource()) {
            // ClientPreAuth turns a null from this call into its "Unknown or expired E2EE session"
            // error. A session written with a 180-second expiry reads as null once that time has
            // passed.
            return jedis.get(key);
        }
    }

    public byte[] get(byte[] key) {
        try (Jedis jedis = jedisPool.getResource()) {
            return jedis.get(key);
        }
    }

    public Boolean exists(String key) {
        try (Jedis jedis = jedisPool.getResource()) {
            // ClientPreAuth checks each appstoredKey slot with this before it generates a keypair.
            // Because the check and the write are separate calls, two callers can both see a slot
            // as missing, and the later plain set then wins.
            return jedis.exists(key);
        }
    }

    public Boolean exists(byte[] key) {
        // Byte-array form of the key lookup, and it keeps the same true or false result.
        try (Jedis jedis = jedisPool.getResource()) {
            return jedis.exists(key);
        }
    }
}
