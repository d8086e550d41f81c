/*
 * Builds Mockito mocks of Keycloak's session, realm, auth session, form and flow contexts, with
 * answers that record writes in plain collections for tests to inspect. Auth notes go to notes,
 * form attributes to attributes, and messages from addError and setError to errors. Decoded form
 * parameters come from formData. A user from user() keeps credentials in the shared credentials
 * list and routes updateCredential and isValid to the first supporting provider. flowContext
 * follows setUser and clearUser through flowUser, while requiredActionContext returns a fixed
 * user.
 */
package org.prirovel.kriptakey.keycloak;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import jakarta.ws.rs.core.MultivaluedHashMap;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.keycloak.authentication.AuthenticationFlowContext;
import org.keycloak.authentication.RequiredActionContext;
import org.keycloak.credential.CredentialInput;
import org.keycloak.credential.CredentialInputUpdater;
import org.keycloak.credential.CredentialInputValidator;
import org.keycloak.credential.CredentialModel;
import org.keycloak.forms.login.LoginFormsProvider;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.SubjectCredentialManager;
import org.keycloak.models.UserModel;
import org.keycloak.models.utils.FormMessage;
import org.keycloak.sessions.AuthenticationSessionModel;

/**
 * Keycloak's contexts as Mockito mocks that keep what the code under test writes: the flow's user,
 * auth notes, form attributes and errors, and the user's stored credentials, handed to the real
 * credential providers as Keycloak's credential manager would.
 */
public final class FlowMocks {
    /**
     * Deep stubs make chained calls such as session.getContext().getRealm() return mocks instead
     * of null.
     */
    public final KeycloakSession session = mock(KeycloakSession.class, RETURNS_DEEP_STUBS);
    public final RealmModel realm = mock(RealmModel.class, RETURNS_DEEP_STUBS);
    public final AuthenticationSessionModel authSession = mock(AuthenticationSessionModel.class, RETURNS_DEEP_STUBS);
    /**
     * A plain mock; the constructor makes its builder methods return it, so chained calls keep
     * working.
     */
    public final LoginFormsProvider form = mock(LoginFormsProvider.class);
    public final Map<String, String> notes = new HashMap<>();
    public final Map<String, Object> attributes = new HashMap<>();
    public final List<FormMessage> errors = new ArrayList<>();
    /**
     * Shared by every user this instance creates and filtered only by type, so two users see each
     * other's credentials.
     */
    public final List<CredentialModel> credentials = new ArrayList<>();
    public final MultivaluedMap<String, String> formData = new MultivaluedHashMap<>();
    /**
     * Mutable so that the flow context's getUser follows setUser and clearUser.
     */
    public UserModel flowUser;

    public FlowMocks() {
        // lenient() keeps strict stubbing from failing tests that never touch a given stub.
        lenient().doAnswer(i -> notes.put(i.getArgument(0), i.getArgument(1))).when(authSession).setAuthNote(anyString(), anyString());
        lenient().when(authSession.getAuthNote(anyString())).thenAnswer(i -> notes.get(i.<String>getArgument(0)));
        lenient().doAnswer(i -> notes.remove(i.<String>getArgument(0))).when(authSession).removeAuthNote(anyString());
        lenient().when(form.setAttribute(anyString(), any())).thenAnswer(i -> {
            attributes.put(i.getArgument(0), i.getArgument(1));
            return form;
        });
        lenient().when(form.addError(any(FormMessage.class))).thenAnswer(i -> {
            errors.add(i.getArgument(0));
            return form;
        });
        lenient().when(form.setExecution(any())).thenReturn(form);
        // The first argument becomes the message, and any further parameters are dropped.
        lenient().when(form.setError(any(), any())).thenAnswer(i -> {
            errors.add(new FormMessage(null, i.<String>getArgument(0)));
            return form;
        });
        // The single Response mock is created once, here, and every createForm call returns that
        // same one.
        lenient().when(form.createForm(anyString())).thenReturn(mock(Response.class));
    }

    /**
     * Gives only the first recorded error's message, or null when none has been recorded.
     */
    public String firstError() {
        return errors.isEmpty() ? null : errors.get(0).getMessage();
    }

    /** A user whose credentials live in {@link #credentials}, checked and updated by the given providers. */
    public UserModel user(String username, String email, Object... providers) {
        UserModel user = mock(UserModel.class, RETURNS_DEEP_STUBS);
        SubjectCredentialManager manager = mock(SubjectCredentialManager.class);
        lenient().when(user.getUsername()).thenReturn(username);
        lenient().when(user.getEmail()).thenReturn(email);
        lenient().when(user.isEnabled()).thenReturn(true);
        lenient().when(user.credentialManager()).thenReturn(manager);
        // A copy of the list is streamed, so a provider can add or remove credentials while
        // consuming the stream without a ConcurrentModificationException.
        lenient().when(manager.getStoredCredentialsByTypeStream(anyString()))
                .thenAnswer(i -> new ArrayList<>(credentials).stream().filter(c -> c.getType().equals(i.getArgument(0))));
        lenient().when(manager.createStoredCredential(any())).thenAnswer(i -> {
            // Stores a copy with a fresh random id, so later changes to the caller's model don't
            // touch the stored one until updateStoredCredential.
            CredentialModel stored = copy(i.getArgument(0));
            stored.setId(UUID.randomUUID().toString());
            credentials.add(stored);
            return stored;
        });
        lenient().doAnswer(i -> {
            CredentialModel updated = i.getArgument(0);
            // Matched by id and replaced with a copy; an id with no match changes nothing.
            credentials.replaceAll(c -> c.getId().equals(updated.getId()) ? copy(updated) : c);
            return null;
        }).when(manager).updateStoredCredential(any());
        // Returns whether any credential with that id was removed.
        lenient().when(manager.removeStoredCredentialById(anyString())).thenAnswer(i -> credentials.removeIf(c -> c.getId().equals(i.getArgument(0))));
        // The first provider supporting the input's type handles it, and false is returned when
        // none does. Every provider the loop reaches must implement CredentialInputUpdater, or the
        // cast fails.
        lenient().when(manager.updateCredential(any())).thenAnswer(i -> {
            CredentialInput input = i.getArgument(0);
            for (Object provider : providers) {
                if (((CredentialInputUpdater) provider).supportsCredentialType(input.getType())) {
                    return ((CredentialInputUpdater) provider).updateCredential(realm, user, input);
                }
            }
            return false;
        });
        // Validation is routed the same way, so the providers the loop reaches must implement
        // CredentialInputValidator.
        lenient().when(manager.isValid(any(CredentialInput[].class))).thenAnswer(i -> {
            CredentialInput input = i.getArgument(0);
            for (Object provider : providers) {
                if (((CredentialInputValidator) provider).supportsCredentialType(input.getType())) {
                    return ((CredentialInputValidator) provider).isValid(realm, user, input);
                }
            }
            return false;
        });
        return user;
    }

    /**
     * Carries only id, type, created date, secret data and credential data.
     */
    private static CredentialModel copy(CredentialModel model) {
        CredentialModel copy = new CredentialModel();
        copy.setId(model.getId());
        copy.setType(model.getType());
        copy.setCreatedDate(model.getCreatedDate());
        copy.setSecretData(model.getSecretData());
        copy.setCredentialData(model.getCredentialData());
        return copy;
    }

    public AuthenticationFlowContext flowContext(UserModel user) {
        // Kept on the instance so that getUser reads flowUser at call time instead of returning
        // the user given here.
        flowUser = user;
        AuthenticationFlowContext context = mock(AuthenticationFlowContext.class, RETURNS_DEEP_STUBS);
        lenient().when(context.getSession()).thenReturn(session);
        lenient().when(context.getRealm()).thenReturn(realm);
        lenient().when(context.getAuthenticationSession()).thenReturn(authSession);
        lenient().when(context.form()).thenReturn(form);
        lenient().when(context.getHttpRequest().getDecodedFormParameters()).thenReturn(formData);
        // thenAnswer reads flowUser on every call, so a setUser made by the code under test shows
        // in later getUser calls.
        lenient().when(context.getUser()).thenAnswer(i -> flowUser);
        lenient().doAnswer(i -> flowUser = i.getArgument(0)).when(context).setUser(any());
        lenient().doAnswer(i -> flowUser = null).when(context).clearUser();
        return context;
    }

    public RequiredActionContext requiredActionContext(UserModel user) {
        RequiredActionContext context = mock(RequiredActionContext.class, RETURNS_DEEP_STUBS);
        lenient().when(context.getSession()).thenReturn(session);
        lenient().when(context.getRealm()).thenReturn(realm);
        // Unlike flowContext, this user is fixed, because setUser is not tracked here.
        lenient().when(context.getUser()).thenReturn(user);
        lenient().when(context.getAuthenticationSession()).thenReturn(authSession);
        lenient().when(context.form()).thenReturn(form);
        // Both kinds of context return the same formData map, so tests fill it before calling the
        // code under test.
        lenient().when(context.getHttpRequest().getDecodedFormParameters()).thenReturn(formData);
        return context;
    }
}
