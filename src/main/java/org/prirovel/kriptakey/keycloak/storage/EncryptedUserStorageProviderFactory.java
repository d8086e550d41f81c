/*
 * Creates EncryptedUserStorageProvider instances over the session's JPA EntityManager, under the
 * provider id "jpa". On the first call to create, it runs an extra Liquibase changelog against the
 * Keycloak database, guarded by a double-checked flag so that concurrent sessions apply it only
 * once. If the changelog fails, the flag stays unset and the next create tries again.
 */
package org.prirovel.kriptakey.keycloak.storage;

import jakarta.persistence.EntityManager;

import java.sql.Connection;

import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.DatabaseException;
import liquibase.resource.ClassLoaderResourceAccessor;

import org.keycloak.Config;
import org.keycloak.connections.jpa.JpaConnectionProvider;
import org.keycloak.connections.jpa.JpaConnectionProviderFactory;
import org.keycloak.connections.jpa.updater.liquibase.conn.DefaultLiquibaseConnectionProvider;
import org.keycloak.connections.jpa.updater.liquibase.conn.KeycloakLiquibase;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;
import org.keycloak.models.UserProviderFactory;

public class EncryptedUserStorageProviderFactory implements UserProviderFactory<EncryptedUserStorageProvider> {
    private static final String CHANGELOG = "META-INF/db/changelog/kki-jpa-changelog.xml";
    /**
     * Declared volatile so that a thread reading true outside the lock also sees the finished
     * update; the flag is set only after applyCustomChangelog returns.
     */
    volatile Boolean isInitialized = false;

    @Override
    public String getId() {
        return "jpa";
    }

    @Override
    public EncryptedUserStorageProvider create(KeycloakSession session) {
        EntityManager em = session.getProvider(JpaConnectionProvider.class).getEntityManager();
        // The second check inside the lock stops a thread that waited on the lock from applying
        // the changelog a second time.
        if (!isInitialized) {
            synchronized (this) {
                if (!isInitialized) {
                    applyCustomChangelog(session, em);
                    isInitialized = true;
                }
            }
        }
        return new EncryptedUserStorageProvider(session, em);
    }

    @Override
    public void init(Config.Scope config) {
    }

    @Override
    public void postInit(KeycloakSessionFactory factory) {
    }

    @Override
    public void close() {}

    @Override
    public int order() {
        return 1;
    }

    /**
     * Liquibase gets this wrapper around the raw JDBC connection, so its commit and rollback calls
     * leave that connection untouched.
     */
    private class NoCommitJdbcConnection extends JdbcConnection {
        public NoCommitJdbcConnection(Connection connection) {
            super(connection);
        }

        @Override
        public void commit() throws DatabaseException {
            // Do nothing here - the commit is left to Keycloak's transaction
        }

        @Override
        public void rollback() throws DatabaseException {
            // Do nothing here - the rollback is left to Keycloak's transaction
        }
    }

    private void applyCustomChangelog(KeycloakSession session, EntityManager em) {
        try {
            // Takes a raw JDBC connection from the JPA connection factory and lets Liquibase
            // detect the database type from it; the changelog is loaded from the classpath through
            // the class loader of DefaultLiquibaseConnectionProvider.
            JpaConnectionProviderFactory jpaProviderFactory = (JpaConnectionProviderFactory)session.getKeycloakSessionFactory().getProviderFactory(JpaConnectionProvider.class);
            Database database = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new NoCommitJdbcConnection(jpaProviderFactory.getConnection()));
            try (KeycloakLiquibase liquibase = new KeycloakLiquibase(CHANGELOG, new ClassLoaderResourceAccessor(DefaultLiquibaseConnectionProvider.class.getClassLoader()), database)) {
                liquibase.update();
            }
        } catch (Exception e) {
            // Any failure is rethrown unchecked, so create fails instead of returning a provider.
            throw new RuntimeException("Failed to apply custom Liquibase changelog", e);
        }
    }
}
