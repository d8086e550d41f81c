/*
 * Checks the encrypting user storage against mocked JPA objects and the KKCSConnection set up by
 * TestEnvironment.start. Writes through EncryptedUserAdapter must leave sealed text in the
 * UserEntity while reads give plain values back, and lookups by email or attribute must query with
 * the sealed form. Expected values come from calling seal again, so the checks rely on sealing
 * giving the same output for the same input.
 */
package org.prirovel.kriptakey.keycloak.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.RETURNS_SELF;
import static org.mockito.Mockito.clearInvocations;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockingDetails;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import jakarta.persistence.EntityManager;
import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.keycloak.common.Profile;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.keycloak.models.jpa.entities.UserAttributeEntity;
import org.keycloak.models.jpa.entities.UserEntity;
import org.prirovel.kriptakey.keycloak.TestEnvironment;
import org.prirovel.kriptakey.keycloak.connection.KKCSConnection;

/**
 * User data sealed at rest: the entity holds sealed text, the adapter hands out plain values.
 */
class EncryptedUserTest {
    /**
     * Deep stubs let chained calls on the session return mocks instead of null.
     */
    private final KeycloakSession session = mock(KeycloakSession.class, RETURNS_DEEP_STUBS);
    private final RealmModel realm = mock(RealmModel.class);
    private final EntityManager em = mock(EntityManager.class);

    {
        // Attribute updates run this named query; RETURNS_SELF makes its chained builder calls
        // return the same mock.
        when(em.createNamedQuery("deleteUserAttributesByNameAndUser")).thenReturn(mock(Query.class, RETURNS_SELF));
    }

    @BeforeAll
    static void start() throws Exception {
        TestEnvironment.start();
    }

    private UserEntity entity() {
        UserEntity entity = new UserEntity();
        entity.setId("user-1");
        entity.setUsername("alice");
        entity.setRealmId("realm-1");
        // A mutable set, because the adapter adds attribute entities to it.
        entity.setAttributes(new HashSet<>());
        return entity;
    }

    @Test
    void namesEmailAndAttributesAreSealedAtRest() throws Exception {
        UserEntity entity = entity();
        EncryptedUserAdapter user = new EncryptedUserAdapter(session, realm, em, entity);

        user.setFirstName("Alice");
        user.setSingleAttribute("lastName", "Liddell");
        user.setEmail("Alice@Example.COM");
        user.setSingleAttribute("phone", "12345");
        user.setAttribute("pets", List.of("cat", "rabbit"));
        user.setSingleAttribute("is_temporary_admin", "true");

        KKCSConnection kkcs = KKCSConnection.getInstance();
        assertEquals(kkcs.seal("Alice"), entity.getFirstName());
        assertEquals(kkcs.seal("Liddell"), entity.getLastName());
        assertEquals(kkcs.seal("alice@example.com"), entity.getEmail());
        // The username stays in plain text.
        assertEquals("alice", entity.getUsername());
        for (UserAttributeEntity attribute : entity.getAttributes()) {
            // A stored value equals "true" exactly when the attribute is is_temporary_admin, so
            // that attribute is kept in plain text.
            assertEquals(attribute.getName().equals("is_temporary_admin"), attribute.getValue().equals("true"));
        }

        assertEquals("Alice", user.getFirstName());
        assertEquals("alice@example.com", user.getFirstAttribute("email"));
        assertEquals("12345", user.getFirstAttribute("phone"));
        assertEquals(List.of("cat", "rabbit"), user.getAttributeStream("pets").sorted().toList());
        Map<String, List<String>> attributes = user.getAttributes();
        // lastName comes back in the attribute map although it is stored in the entity's own
        // column.
        assertEquals(List.of("Liddell"), attributes.get("lastName"));
        assertEquals(List.of("12345"), attributes.get("phone"));
        assertEquals(List.of("true"), attributes.get("is_temporary_admin"));
        assertEquals("true", user.getFirstAttribute("is_temporary_admin"));
        user.setAttribute("is_temporary_admin", List.of("false"));
        assertEquals("false", user.getFirstAttribute("is_temporary_admin"));
        // An empty list leaves the attribute with no values.
        user.setAttribute("pets", List.of());
        assertEquals(0, user.getAttributeStream("pets").count());

        // A blank email clears the column instead of sealing whitespace.
        user.setEmail(" ");
        assertNull(entity.getEmail());
        assertNull(user.getEmail());
    }

    @Test
    void unreadableSealedValuesReadAsMissingOrAsStored() {
        UserEntity entity = entity();
        entity.setFirstName("not sealed");
        UserAttributeEntity attribute = new UserAttributeEntity();
        attribute.setId("attribute-1");
        attribute.setName("phone");
        attribute.setValue("not sealed either");
        entity.getAttributes().add(attribute);
        EncryptedUserAdapter user = new EncryptedUserAdapter(session, realm, em, entity);

        // Values that do not unseal read as null through the getters. getAttributes, by contrast,
        // passes the stored text through unchanged, as the phone attribute shows.
        assertNull(user.getFirstName());
        assertNull(user.getFirstAttribute("phone"));
        assertEquals(List.of("not sealed either"), user.getAttributes().get("phone"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void lookupByEmailSealsTheLowerCasedAddress() throws Exception {
        UserEntity entity = entity();
        TypedQuery<UserEntity> query = mock(TypedQuery.class);
        when(em.createNamedQuery("getRealmUserByEmail", UserEntity.class)).thenReturn(query);
        when(query.getResultList()).thenReturn(List.of(entity));
        when(realm.getId()).thenReturn("realm-1");

        UserModel found = new EncryptedUserStorageProvider(session, em).getUserByEmail(realm, "ALICE@example.com");
        verify(query).setParameter("email", KKCSConnection.getInstance().seal("alice@example.com"));
        assertInstanceOf(EncryptedUserAdapter.class, found);

        when(query.getResultList()).thenReturn(List.of());
        assertNull(new EncryptedUserStorageProvider(session, em).getUserByEmail(realm, "nobody@example.com"));
        // The sealed form does not contain the plain address.
        assertFalse(KKCSConnection.getInstance().seal("nobody@example.com").contains("nobody"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void searchLooksForTheSealedAttributeAndEmail() throws Exception {
        Profile.defaults();
        UserEntity entity = entity();
        EncryptedUserAdapter user = new EncryptedUserAdapter(session, realm, em, entity);
        user.setSingleAttribute("favcolour", "ultramarine");
        user.setEmail("alice@example.com");
        EncryptedUserStorageProvider provider = new EncryptedUserStorageProvider(session, em);
        // The database: the user matches when the query compares with one of its stored values
        List<String> stored = List.of(entity.getAttributes().iterator().next().getValue(), entity.getEmail());
        CriteriaBuilder builder = mock(CriteriaBuilder.class, RETURNS_DEEP_STUBS);
        TypedQuery<UserEntity> query = mock(TypedQuery.class);
        when(em.getCriteriaBuilder()).thenReturn(builder);
        when(em.createQuery(any(CriteriaQuery.class))).thenReturn(query);
        // Acts as the database: the query returns the entity only when some argument passed to the
        // criteria builder, as a string, contains one of the stored sealed values. A search that
        // passed only the plain value would therefore find nothing.
        when(query.getResultStream()).thenAnswer(i -> mockingDetails(builder).getInvocations().stream().flatMap(call -> Stream.of(call.getArguments()))
                .anyMatch(argument -> stored.stream().anyMatch(String.valueOf(argument)::contains)) ? Stream.of(entity) : Stream.empty());
        // Searches that look users up through the session or by id get this provider and this
        // entity.
        when(session.users()).thenReturn(provider);
        when(em.find(UserEntity.class, "user-1")).thenReturn(entity);
        when(realm.getId()).thenReturn("realm-1");

        UserModel found = provider.searchForUserStream(realm, Map.of("favcolour", "ultramarine", UserModel.EXACT, "true"), null, null).findFirst().orElseThrow();
        assertEquals("ultramarine", found.getFirstAttribute("favcolour"));
        // Forgets the criteria calls of the previous search, whose sealed values would otherwise
        // make the next query match.
        clearInvocations(builder);
        // The mixed-case address is lower-cased and sealed, so it matches the stored email.
        assertEquals(1, provider.searchForUserStream(realm, Map.of(UserModel.EMAIL, "Alice@Example.COM"), null, null).count());
        clearInvocations(builder);
        // "crimson" seals to a value that is not stored, so nothing is found.
        assertEquals(0, provider.searchForUserStream(realm, Map.of("favcolour", "crimson"), null, null).count());
    }
}
