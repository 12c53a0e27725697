/*
 * Wraps the server's user endpoints: each method builds a path, hands it with credentials and an
 * optional body to the shared PappServerBaseAdapter, and converts the returned DTOs through
 * DtoConverter. register creates the remote user and then calls updatePublicKey, so a new account
 * ends with its certificate uploaded or with an exception. updatePublicKey writes the outcome into
 * the account state and saves the account through the AccountStore whether the upload succeeds or
 * fails. Lookups return an empty Optional or empty list when the adapter yields nothing, while
 * register, findAll and the certificate download throw PappException instead.
 */
package de.valvitec.papp.impl;

import de.valvitec.papp.api.exception.PappException;
import de.valvitec.papp.api.exception.PappExceptionType;
import de.valvitec.papp.api.model.Credentials;
import de.valvitec.papp.api.model.PappAccount;
import de.valvitec.papp.api.model.PappAccountStateType;
import de.valvitec.papp.api.model.PappUser;
import de.valvitec.papp.api.model.RemotePappUser;
import de.valvitec.papp.api.stores.AccountStore;
import de.valvitec.papp.server.model.hateoas.Page;
import de.valvitec.papp.server.model.hateoas.PappUsersPage;
import de.valvitec.papp.server.model.hateoas.PappUsersResource;
import de.valvitec.papp.server.model.hateoas.PappUsersResourceContainer;
import de.valvitec.papp.server.util.DtoConverter;
import de.valvitec.papp.server.util.PappUtil;
import de.valvitec.papp.server.util.Request;
import de.papp.model.common.MessageDTO;
import de.papp.model.user.PappUserDTO;
import de.papp.model.user.Role;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PappServerUserAdapter {

    @NotNull
    private final Logger log = LoggerFactory.getLogger(getClass());
    /**
     * Shared HTTP layer; credentials are passed per call rather than stored here.
     */
    @NotNull
    private final PappServerBaseAdapter pappServerBaseAdapter;
    /**
     * Used only by updatePublicKey to persist the account state after a certificate upload.
     */
    @NotNull
    private final AccountStore accountStore;

    public PappServerUserAdapter(@NotNull PappServerBaseAdapter pappServerBaseAdapter, @NotNull AccountStore accountStore) {
        this.pappServerBaseAdapter = pappServerBaseAdapter;
        this.accountStore = accountStore;
    }

    @NotNull
    public PappUser register(@NotNull PappAccount account) {
        log.info("Register user with id {}", account.getIdentifier());
        // Sent without credentials, since the user does not exist on the server yet; the body is
        // the account converted to a DTO.
        PappUserDTO newUser = pappServerBaseAdapter.request("/users/createUser", "POST", null,
                DtoConverter.convertToDTO(account), PappUserDTO.class).orElse(null);
        // An empty response stops registration here, so no certificate is uploaded for a user that
        // was not created.
        if (newUser == null) {
            throw new PappException(PappExceptionType.UnknownError, "Registrierung ist aufgrund eines unbekannten Grundes fehlgeschlagen.");
        }
        // Uses the account's own credentials; a failure propagates as PappException after the
        // account has been marked DISABLED and saved.
        updatePublicKey(account);
        log.info("Registration succeeded");
        return DtoConverter.mergePappUserDto(account, newUser);
    }

    @NotNull
    public Page<RemotePappUser> findAll(final @NotNull Credentials credentials, int page, int size) {
        log.info("findAll users on page {} with size {}", page, size);
        // Page and size go into the query unchecked, e.g. page 0 and size 20 give
        // "/users?page=0&size=20".
        PappUsersPage usersPage = pappServerBaseAdapter.request(String.format("/users?page=%d&size=%d", page, size), "GET", credentials, null, PappUsersPage.class).orElse(null);
        if (usersPage == null) {
            throw new PappException(PappExceptionType.UnknownError, "Es konnten keine Nutzer abgerufen werden.");
        }
        List<PappUserDTO> content = usersPage.getContent();
        // A page without a content list is an error here, not an empty result.
        if (content == null) {
            throw new PappException(PappExceptionType.UnknownError, "Die Nutzerliste existiert nicht.");
        }
        List<RemotePappUser> users = content.stream()
                .map(DtoConverter::createRemoteUserFromDTO)
                .collect(Collectors.toList());
        // Paging figures are copied from the server response, not derived from the size of the
        // converted list.
        return new Page<>(users, usersPage.getTotalPages(), usersPage.getTotalElements(), usersPage.getSize(), usersPage.getNumber());
    }

    public void updatePublicKey(@NotNull PappAccount account) {
        log.info("Synchronisiere Zertifikat fÃ¼r {}", account.getIdentifier());
        try {
            // The certificate's encoded bytes are sent as a standard Base64 string body.
            String encodedPublicKey = Base64.getEncoder().encodeToString(account.getPrivateKey().getCertificate().getEncoded());
            // A custom Request is used so the response status can be checked here; it sends a
            // String body and yields no result.
            pappServerBaseAdapter.request(new Request<String, Void>(
                    "/users/setUserPublicCert", "POST", encodedPublicKey, account.getCredentials(), null) {
                @Override
                @Nullable
                public Void getResult(@NotNull HttpURLConnection connection) {
                    try {
                        int responseCode = connection.getResponseCode();
                        // Every status of 400 or above maps to Forbidden, e.g. a 500 is reported
                        // as Forbidden as well.
                        if (responseCode >= 400) {
                            throw new PappException(PappExceptionType.Forbidden, "Unable to set certificate. Return code was " + responseCode);
                        }
                        return null;
                    } catch (IOException ioe) {
                        // An IOException while reading the status is wrapped as an IO-type
                        // PappException.
                        throw new PappException(PappExceptionType.IO, ioe);
                    }
                }
            });
            // Reached only if the request returned without throwing.
            account.getState().setType(PappAccountStateType.RUNNING);
            account.getState().addMessage("Zertifikat erfolgreich gesetzt");
        } catch (Throwable t) {
            account.getState().setType(PappAccountStateType.DISABLED);
            account.getState().addMessage("Zertifikat konnte nicht gesetzt werden. Fehler: " + t);
            throw PappUtil.convertToPappException(t);
        } finally {
            // Runs on both paths, so the RUNNING or DISABLED state is always persisted.
            accountStore.saveAccount(account);
        }
    }

    @NotNull
    public Optional<RemotePappUser> findUserById(@NotNull Credentials credentials, @NotNull UUID userId) {
        // The UUID's string form becomes the last path segment; an empty adapter result gives an
        // empty Optional.
        return pappServerBaseAdapter.request(String.format("/users/%s", userId), "GET", credentials, null, PappUserDTO.class)
                .map(DtoConverter::createRemoteUserFromDTO);
    }

    @Deprecated
    @NotNull
    public Optional<RemotePappUser> loginViaSessionCookie(@NotNull Credentials credentials) {
        // Sends the credentials as the request body and no separate authentication credentials.
        return pappServerBaseAdapter.request("/security/login", "POST", null, credentials, PappUserDTO.class)
                .map(DtoConverter::createRemoteUserFromDTO);
    }

    @NotNull
    public Optional<RemotePappUser> findUserByLogin(@NotNull Credentials credentials, @NotNull String login) {
        try {
            // The login is URL-encoded, e.g. "a b&c" becomes "a+b%26c", so it cannot break the
            // query string.
            return pappServerBaseAdapter.request(String.format("/users/search/findByLogin?login=%s", URLEncoder.encode(login, "UTF-8")), "GET", credentials, null, PappUserDTO.class)
                    .map(DtoConverter::createRemoteUserFromDTO);
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            throw new RuntimeException(e);
        }
    }

    @NotNull
    public List<RemotePappUser> findUserByRoleAndTextFragment(@NotNull Credentials credentials, @NotNull Role role, @NotNull String textFragment) {
        PappUsersResourceContainer container;
        try {
            // The role is inserted through its string form without encoding; only the text
            // fragment is encoded.
            container = pappServerBaseAdapter.request(String.format("/users/search/findByRoleAndTextFragment?role=%s&textFragment=%s", role, URLEncoder.encode(textFragment, "UTF-8")), "GET", credentials, null, PappUsersResourceContainer.class).orElse(null);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        // Unlike findAll, a missing response or missing embedded resource yields an empty list
        // instead of an exception.
        if (container == null) {
            return Collections.emptyList();
        }
        PappUsersResource resource = container.getEmbedded().orElse(null);
        if (resource == null) {
            return Collections.emptyList();
        }
        return resource.getContent().stream()
                .map(DtoConverter::createRemoteUserFromDTO)
                .collect(Collectors.toList());
    }

    @NotNull
    public Optional<PappUser> updateAccount(@NotNull PappAccount user) {
        // The server's returned user is merged into the passed account; an empty response gives an
        // empty Optional.
        return pappServerBaseAdapter.request("/users/updateUser", "PUT", user.getCredentials(),
                DtoConverter.convertToDTO(user), PappUserDTO.class)
                .map(userdto -> DtoConverter.mergePappUserDto(user, userdto));
    }

    public void changeUserPassword(@NotNull PappAccount user, @NotNull String newPassword) {
        // The new password is the raw string body, and no response is read because no result type
        // is given.
        pappServerBaseAdapter.request("/users/setUserPassword", "POST", user.getCredentials(), newPassword, null);
    }

    public void deleteUser(@NotNull PappAccount user) {
        // The account DTO travels as the DELETE request body; no response is read.
        pappServerBaseAdapter.request("/users/deleteUser", "DELETE", user.getCredentials(),
                DtoConverter.convertToDTO(user),null);
    }

    @NotNull
    public X509Certificate getRemotePappUsersOnlinePublicCert(@NotNull Credentials credentials, @NotNull UUID userId) {
        // The certificate arrives as a MessageDTO whose value holds the Base64 text.
        MessageDTO message = pappServerBaseAdapter.request(String.format("/users/getPublicCert?userIdentifier=%s", userId), "GET", credentials,
                null, MessageDTO.class).orElse(null);
        if (message == null) {
            throw new PappException(PappExceptionType.NoPublicKey);
        }
        // Invalid Base64 makes the decoder throw IllegalArgumentException, which is not turned
        // into a PappException here.
        byte[] publicCertAsByteArray = Base64.getDecoder().decode(message.getValue());
        try {
            // The cast holds because an X.509 CertificateFactory produces X509Certificate
            // instances.
            return (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(publicCertAsByteArray));
        } catch (CertificateException ce) {
            throw new PappException(PappExceptionType.NoPublicKey, "Unable to decode certificate", ce);
        }
    }

}
