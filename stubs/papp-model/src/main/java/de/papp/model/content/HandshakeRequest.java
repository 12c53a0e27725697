/*
 * Stand-in for the de.papp.model library, which cannot be had from a registry: only the members
 * the papp client calls (see README).
 */
package de.papp.model.content;

import java.util.Optional;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Patient to office, step 1 of the coupling: who the patient is, its certificate and the hash of
 * its secret a.
 */
public class HandshakeRequest {
    private UUID couplingId;
    private String firstname;
    private String lastname;
    private String birthday;
    private String base64EncodedX509Certificate;
    private String aHash;

    private HandshakeRequest() {}

    public HandshakeRequest(@NotNull UUID couplingId, @Nullable String firstname, @Nullable String lastname,
                            @Nullable String birthday, @NotNull String base64EncodedX509Certificate, @NotNull String aHash) {
        this.couplingId = couplingId;
        this.firstname = firstname;
        this.lastname = lastname;
        this.birthday = birthday;
        this.base64EncodedX509Certificate = base64EncodedX509Certificate;
        this.aHash = aHash;
    }

    @NotNull
    public UUID getCouplingId() {
        return couplingId;
    }

    @NotNull
    public Optional<String> getFirstname() {
        return Optional.ofNullable(firstname);
    }

    @NotNull
    public Optional<String> getLastname() {
        return Optional.ofNullable(lastname);
    }

    @NotNull
    public Optional<String> getBirthday() {
        return Optional.ofNullable(birthday);
    }

    @NotNull
    public String getBase64EncodedX509Certificate() {
        return base64EncodedX509Certificate;
    }

    @NotNull
    public String getaHash() {
        return aHash;
    }
}
