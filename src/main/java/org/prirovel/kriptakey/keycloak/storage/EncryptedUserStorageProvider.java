/*
 * Extends the JPA user provider so that the users its overridden lookups return are rebuilt from
 * the JPA adapter's entity as EncryptedUserAdapters. Search inputs are sealed through
 * KKCSConnection before they reach the inherited queries. Lookups by id, username, federated
 * identity or service account, and the group member streams, call the parent and wrap the result.
 * The e-mail lookup runs its own named query on the sealed address. A sealing failure becomes a
 * ModelException.
 */
package org.prirovel.kriptakey.keycloak.storage;

import jakarta.persistence.EntityManager;
import jakarta.persistence.TypedQuery;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.keycloak.models.ClientModel;
import org.keycloak.models.FederatedIdentityModel;
import org.keycloak.models.GroupModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.ModelException;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.keycloak.models.jpa.JpaUserProvider;
import org.keycloak.models.jpa.UserAdapter;
import org.keycloak.models.jpa.entities.UserEntity;
import org.keycloak.models.utils.KeycloakModelUtils;
import org.prirovel.kriptakey.keycloak.connection.KKCSConnection;
import org.prirovel.kriptakey.keycloak.exception.KKGeneralException;

/**
 * Keycloak's JPA user provider whose users are EncryptedUserAdapters, so that names, e-mail and
 * attributes are sealed at rest. E-mails are sealed lower-cased, so a lookup by e-mail seals the
 * address the same way and matches the stored value; an attribute search seals its value too.
 */
public class EncryptedUserStorageProvider extends JpaUserProvider {
    /**
     * The adapters built here need the session; em comes from the parent class.
     */
    private final KeycloakSession session;

    public EncryptedUserStorageProvider(KeycloakSession session, EntityManager em) {
        super(session, em);
        this.session = session;
    }

    /**
     * null passes through, so a lookup that finds nothing still returns null; any other user must
     * be JPA's UserAdapter, whose entity is reused.
     */
    private UserModel encrypted(RealmModel realm, UserModel user) {
        if (user == null) {
            return null;
        }
        return new EncryptedUserAdapter(session, realm, em, ((UserAdapter) user).getEntity());
    }

    @Override
    public UserModel addUser(RealmModel realm, String id, String username, boolean addDefaultRoles, boolean addDefaultRequiredActions) {
        // New users are wrapped too, so values set right after creation also go through the
        // encrypting adapter.
        return encrypted(realm, super.addUser(realm, id, username, addDefaultRoles, addDefaultRequiredActions));
    }

    @Override
    public UserModel getUserById(RealmModel realm, String id) {
        return encrypted(realm, super.getUserById(realm, id));
    }

    @Override
    public UserModel getUserByUsername(RealmModel realm, String username) {
        return encrypted(realm, super.getUserByUsername(realm, username));
    }

    @Override
    public UserModel getUserByEmail(RealmModel realm, String email) {
        String sealedEmail;
        try {
            // The query compares the stored column with this string by equality, so it matches
            // only if sealing the same lower-cased address always gives the same output.
            sealedEmail = KKCSConnection.getInstance().seal(KeycloakModelUtils.toLowerCaseSafe(email));
        } catch (KKGeneralException e) {
            throw new ModelException("Email encryption failed", e);
        }
        TypedQuery<UserEntity> query = em.createNamedQuery("getRealmUserByEmail", UserEntity.class);
        query.setParameter("email", sealedEmail);
        query.setParameter("realmId", realm.getId());
        List<UserEntity> results = query.getResultList();
        // No match returns null, as the parent's lookups do.
        if (results.isEmpty()) {
            return null;
        }
        // The parent's check is given every match so that it can apply the realm's duplicate
        // e-mail rule before the first result is wrapped.
        ensureEmailConstraint(results, realm);
        return new EncryptedUserAdapter(session, realm, em, results.get(0));
    }

    @Override
    public UserModel getUserByFederatedIdentity(RealmModel realm, FederatedIdentityModel identity) {
        return encrypted(realm, super.getUserByFederatedIdentity(realm, identity));
    }

    @Override
    public UserModel getServiceAccount(ClientModel client) {
        return encrypted(client.getRealm(), super.getServiceAccount(client));
    }

    @Override
    public Stream<UserModel> getGroupMembersStream(RealmModel realm, GroupModel group, Integer firstResult, Integer maxResults) {
        // map keeps the stream lazy, so each member is wrapped only when it is consumed.
        return super.getGroupMembersStream(realm, group, firstResult, maxResults).map(user -> encrypted(realm, user));
    }

    @Override
    public Stream<UserModel> getGroupMembersStream(RealmModel realm, GroupModel group, String search, Boolean exact, Integer first, Integer max) {
        return super.getGroupMembersStream(realm, group, search, exact, first, max).map(user -> encrypted(realm, user));
    }

    /**
     * Searches by e-mail, first or last name or a stored attribute look for the sealed value, so
     * they match whole values; Keycloak's own query keys and the unsealed is_temporary_admin stay.
     */
    @Override
    public Stream<UserModel> searchForUserStream(RealmModel realm, Map<String, String> attributes, Integer firstResult, Integer maxResults) {
        // The copy leaves the caller's map unchanged; keys that need sealing are overwritten in
        // the copy only.
        Map<String, String> sealedAttributes = new HashMap<>(attributes);
        try {
            for (String name : attributes.keySet()) {
                // Keys starting with keycloak.session., and username, enabled, emailVerified and
                // the temporary admin flag, keep plain values; every other key, including first
                // and last name, is sealed.
                if (!name.startsWith("keycloak.session.") && !List.of(UserModel.USERNAME, UserModel.ENABLED, UserModel.EMAIL_VERIFIED, UserModel.IS_TEMP_ADMIN_ATTR_NAME).contains(name)) {
                    String value = UserModel.EMAIL.equals(name) ? KeycloakModelUtils.toLowerCaseSafe(attributes.get(name)) : attributes.get(name);
                    sealedAttributes.put(name, KKCSConnection.getInstance().seal(value));
                }
            }
        } catch (KKGeneralException e) {
            throw new ModelException("Search value encryption failed", e);
        }
        return super.searchForUserStream(realm, sealedAttributes, firstResult, maxResults);
    }

    @Override
    public Stream<UserModel> searchForUserByUserAttributeStream(RealmModel realm, String attrName, String attrValue) {
        String sealedValue;
        try {
            // Only the value is sealed; the attribute name is matched as given.
            sealedValue = KKCSConnection.getInstance().seal(attrValue);
        } catch (KKGeneralException e) {
            throw new ModelException("Attribute encryption failed", e);
        }
        return super.searchForUserByUserAttributeStream(realm, attrName, sealedValue).map(user -> encrypted(realm, user));
    }
}
