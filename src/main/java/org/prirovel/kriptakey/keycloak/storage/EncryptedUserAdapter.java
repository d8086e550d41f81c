/*
 * Wraps Keycloak's JPA user adapter so that user data is stored sealed and read back unsealed
 * through KKCSConnection. Custom attributes are sealed in setSingleAttribute and setAttribute, and
 * unsealed in getFirstAttribute, getAttributes and getAttributeStream. In each of these methods,
 * firstName, lastName, email and username are routed to the matching getter or setter, which does
 * the sealing against the entity's own columns. The is_temporary_admin attribute skips both steps
 * and stays plain text. A sealing failure aborts the write with a RuntimeException, while an
 * unsealing failure is logged and yields null or the stored sealed text, depending on the method.
 */
package org.prirovel.kriptakey.keycloak.storage;

import jakarta.persistence.EntityManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.jboss.logging.Logger;
import org.keycloak.common.util.ObjectUtil;
import org.keycloak.models.GroupModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.jpa.UserAdapter;
import org.keycloak.models.jpa.entities.UserEntity;
import org.keycloak.models.utils.KeycloakModelUtils;
import org.prirovel.kriptakey.keycloak.connection.KKCSConnection;
import org.prirovel.kriptakey.keycloak.exception.KKGeneralException;

public class EncryptedUserAdapter extends UserAdapter {
    /**
     * Every attribute method passes this name through without sealing or unsealing, so its stored
     * value is plain text.
     */
    private static final String IS_TEMP_ADMIN_ATTR_NAME = "is_temporary_admin";
    private static final Logger logger = Logger.getLogger(EncryptedUserAdapter.class);

    public EncryptedUserAdapter(KeycloakSession session, RealmModel realm, EntityManager em, UserEntity user) {
        super(session, realm, em, user);
    }

    /**
     * Passes null as the second argument to the two-argument joinGroupImpl overload inherited from
     * the superclass.
     */
    protected void joinGroupImpl(GroupModel group) {
        joinGroupImpl(group, null);
    }

    @Override
    public void setSingleAttribute(String name, String value) {
        // Built-in names go to their setters, which seal the value themselves, so sealing it here
        // as well would store it sealed twice.
        if ("firstName".equals(name)) {
            setFirstName(value);
        }
        else if ("lastName".equals(name)) {
            setLastName(value);
        }
        else if ("email".equals(name)) {
            setEmail(value);
        }
        else if ("username".equals(name)) {
            setUsername(value);
        }
        else if (IS_TEMP_ADMIN_ATTR_NAME.equals(name)) {
            super.setSingleAttribute(IS_TEMP_ADMIN_ATTR_NAME, value);
        }
        else {
            // Any other name is sealed first; if sealing fails nothing is written, and the
            // RuntimeException keeps the KKGeneralException as its cause.
            try {
                /* encrypt value before set the attribute */
                String encrypted = KKCSConnection.getInstance().seal(value);
                super.setSingleAttribute(name, encrypted);
            } catch (KKGeneralException e) {
                logger.error("Failed to encrypt attribute " + name, e);
                throw new RuntimeException("Attribute encryption failed", e);
            }
        }
    }

    @Override
    public String getFirstAttribute(String name) {
        if ("firstName".equals(name)) {
            return getFirstName();
        }
        else if ("lastName".equals(name)) {
            return getLastName();
        }
        else if ("email".equals(name)) {
            return getEmail();
        }
        else if ("username".equals(name)) {
            return getUsername();
        }
        else if (IS_TEMP_ADMIN_ATTR_NAME.equals(name)) {
            return super.getFirstAttribute(name);
        }
        // Only custom attributes reach this point, and a missing attribute returns null without
        // calling unseal.
        String encrypted = super.getFirstAttribute(name);
        if (encrypted == null) return null;

        try {
            /* decrypt value when get the attribute */
            return KKCSConnection.getInstance().unseal(encrypted);
        } catch (KKGeneralException e) {
            logger.error("Failed to decrypt attribute " + name, e);
            // Unlike getAttributes and getAttributeStream, a failed unseal here returns null
            // rather than the stored sealed text.
            return null;
        }
    }

    @Override
    public Map<String, List<String>> getAttributes() {
        // The result is a new HashMap of unsealed copies, so changes a caller makes to it do not
        // write back to the stored attributes.
        Map<String, List<String>> attrs = super.getAttributes();
        Map<String, List<String>> decrypted = new HashMap<>();
        for (Map.Entry<String, List<String>> entry : attrs.entrySet()) {
            List<String> vals = new ArrayList<>();
            for (String val : entry.getValue()) {
                // For a built-in name, each stored entry is replaced by the getter's unsealed
                // value and the entry itself is ignored, so a list holding two entries yields the
                // same value twice.
                if ("firstName".equals(entry.getKey())) {
                    vals.add(getFirstName());
                    continue;
                }
                else if ("lastName".equals(entry.getKey())) {
                    vals.add(getLastName());
                    continue;
                }
                else if ("email".equals(entry.getKey())) {
                    vals.add(getEmail());
                    continue;
                }
                else if ("username".equals(entry.getKey())) {
                    vals.add(getUsername());
                    continue;
                }
                else if (IS_TEMP_ADMIN_ATTR_NAME.equals(entry.getKey())) {
                    vals.add(val);
                    continue;
                }
                try {
                    /* decrypt value when get the attributes */
                    vals.add(KKCSConnection.getInstance().unseal(val));
                } catch (KKGeneralException e) {
                    logger.error("Failed to decrypt attribute " + entry.getKey(), e);
                    // A value that fails to unseal is returned as stored, so callers may see
                    // sealed text mixed with plain values.
                    vals.add(val);
                }
            }
            decrypted.put(entry.getKey(), vals);
        }
        return decrypted;
    }

    @Override
    public void setAttribute(String name, List<String> values) {
        // Each built-in value is sent to its setter in turn, so for a list the last value is the
        // one kept. is_temporary_admin values are stored unsealed. An empty list goes to the
        // superclass, which clears the stored values under that name.
        List<String> encryptedValues = new ArrayList<>();
        for (String value : values) {
            if ("firstName".equals(name)) {
                setFirstName(value);
                continue;
            }
            else if ("lastName".equals(name)) {
                setLastName(value);
                continue;
            }
            else if ("email".equals(name)) {
                setEmail(value);
                continue;
            }
            else if ("username".equals(name)) {
                setUsername(value);
                continue;
            }
            else if (IS_TEMP_ADMIN_ATTR_NAME.equals(name)) {
                encryptedValues.add(value);
                continue;
            }
            try {
                /* encrypt value before set the attributes */
                encryptedValues.add(KKCSConnection.getInstance().seal(value));
            } catch (KKGeneralException e) {
                logger.error("Failed to encrypt attribute " + name, e);
                throw new RuntimeException("Attribute encryption failed", e);
            }
        }
        // Built-in names with values were already written by their setters and leave
        // encryptedValues empty, so the superclass is skipped; for example, setAttribute("email",
        // ["ABC"]) stores the sealed "abc" through setEmail and never calls super.setAttribute.
        if (!encryptedValues.isEmpty() || values.isEmpty()) super.setAttribute(name, encryptedValues);
    }

    @Override
    public Stream<String> getAttributeStream(String name) {
        // The whole stored list is read first, so an absent attribute returns early without
        // calling any getter or unseal.
        List<String> encryptedValues = super.getAttributeStream(name).toList();
        if (encryptedValues.isEmpty()) return Stream.empty();

        List<String> decryptedValues = new ArrayList<>();
        for (String encrypted : encryptedValues) {
            // As in getAttributes, a built-in name yields one getter value for each stored entry.
            if ("firstName".equals(name)) {
                decryptedValues.add(getFirstName());
                continue;
            }
            else if ("lastName".equals(name)) {
                decryptedValues.add(getLastName());
                continue;
            }
            else if ("email".equals(name)) {
                decryptedValues.add(getEmail());
                continue;
            }
            else if ("username".equals(name)) {
                decryptedValues.add(getUsername());
                continue;
            }
            else if (IS_TEMP_ADMIN_ATTR_NAME.equals(name)) {
                decryptedValues.add(encrypted);
                continue;
            }
            try {
                /* decrypt value when get the attribute */
                decryptedValues.add(KKCSConnection.getInstance().unseal(encrypted));
            } catch (KKGeneralException e) {
                logger.error("Failed to decrypt attribute " + name, e);
                decryptedValues.add(encrypted); // Return encrypted if decryption fails
            }
        }
        return decryptedValues.stream();
    }

    @Override
    public String getFirstName() {
        // The superclass returns the sealed text written by setFirstName, and null means the name
        // is unset, so unsealing is skipped; getLastName and getEmail follow the same pattern.
        String encrypted = super.getFirstName();
        if (encrypted == null) return null;
        try {
            /* decrypt value when get the attribute */
            return KKCSConnection.getInstance().unseal(encrypted);
        } catch (KKGeneralException e) {
            logger.error("Failed to decrypt first name", e);
            // A failed unseal reads as an unset first name rather than raising an error.
            return null;
        }
    }

    @Override
    public void setFirstName(String firstName) {
        // If sealing fails, super.setFirstName is never reached, so the failed value is not
        // written at all.
        try {
            /* encrypt value before set the attribute */
            String encrypted = KKCSConnection.getInstance().seal(firstName);
            super.setFirstName(encrypted);
        } catch (KKGeneralException e) {
            logger.error("Failed to encrypt first name", e);
            throw new RuntimeException("First name encryption failed", e);
        }
    }

    @Override
    public String getLastName() {
        String encrypted = super.getLastName();
        if (encrypted == null) return null;
        try {
            /* decrypt value when get the attribute */
            return KKCSConnection.getInstance().unseal(encrypted);
        } catch (KKGeneralException e) {
            logger.error("Failed to decrypt last name", e);
            return null;
        }
    }

    @Override
    public void setLastName(String lastName) {
        try {
            /* encrypt value before set the attribute */
            String encrypted = KKCSConnection.getInstance().seal(lastName);
            super.setLastName(encrypted);
        } catch (KKGeneralException e) {
            logger.error("Failed to encrypt last name", e);
            throw new RuntimeException("Last name encryption failed", e);
        }
    }

    @Override
    public String getEmail() {
        String encrypted = super.getEmail();
        if (encrypted == null) return null;
        try {
            /* decrypt value when get the attribute */
            return KKCSConnection.getInstance().unseal(encrypted);
        } catch (KKGeneralException e) {
            logger.error("Failed to decrypt email", e);
            return null;
        }
    }

    /**
     * Writes the entity directly instead of calling super.setEmail, passing the realm's
     * duplicate-email setting along. Blank input stores null without sealing. Any other input is
     * lowercased before sealing, so "ABC" is stored as the sealed form of "abc" and getEmail
     * returns "abc".
     */
    public void setEmail(String email) {
        if (ObjectUtil.isBlank(email)) {
            user.setEmail(null, realm.isDuplicateEmailsAllowed());
        }
        else {
            email = KeycloakModelUtils.toLowerCaseSafe(email);

            try {
                /* encrypt value before set the attribute */
                String encrypted = KKCSConnection.getInstance().seal(email);
                user.setEmail(encrypted, realm.isDuplicateEmailsAllowed());
            } catch (KKGeneralException e) {
                logger.error("Failed to encrypt email", e);
                throw new RuntimeException("Email encryption failed", e);
            }
        }
    }
}
