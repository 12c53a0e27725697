/*
 * Stand-in for the de.papp.model library, which cannot be had from a registry: only the members
 * the papp client calls (see README).
 */
package de.papp.model.content;

import de.papp.model.common.PappType;

import java.util.Optional;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDate;

/**
 * A patient's coupling request as the office's handler sees it, with the TAN both sides can
 * compare.
 */
public class PappCouplingV2Request {
    @NotNull
    private final String couplingId;
    @NotNull
    private final UUID senderId;
    @Nullable
    private final String firstname;
    @Nullable
    private final String lastname;
    @Nullable
    private final LocalDate birthday;
    @NotNull
    private final PappType type;
    @NotNull
    private final String tan;

    public PappCouplingV2Request(@NotNull String couplingId, @NotNull UUID senderId, @Nullable String firstname,
                                 @Nullable String lastname, @Nullable LocalDate birthday, @NotNull PappType type,
                                 @NotNull String tan) {
        this.couplingId = couplingId;
        this.senderId = senderId;
        this.firstname = firstname;
        this.lastname = lastname;
        this.birthday = birthday;
        this.type = type;
        this.tan = tan;
    }

    @NotNull
    public String getCouplingId() {
        return couplingId;
    }

    @NotNull
    public UUID getSenderId() {
        return senderId;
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
    public Optional<LocalDate> getBirthday() {
        return Optional.ofNullable(birthday);
    }

    @NotNull
    public PappType getType() {
        return type;
    }

    @NotNull
    public String getTan() {
        return tan;
    }
}
