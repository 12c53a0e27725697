/*
 * Stand-in for the de.papp.model library, which cannot be had from a registry: only the members
 * the papp client calls (see README).
 */
package de.papp.model.user;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import de.papp.model.common.PappAddressDTO;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;

import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.ANY;
import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.NONE;

/**
 * A user as the server sends and receives it. The password travels only towards the server.
 */
@JsonAutoDetect(fieldVisibility = ANY, getterVisibility = NONE, isGetterVisibility = NONE, setterVisibility = NONE)
public class PappUserDTO {
    private UUID identifier;
    private DateTime createdAt;
    private DateTime updatedAt;
    private int version;
    private String login;
    private String firstName;
    private String lastName;
    private String title;
    private String company;
    private PappAddressDTO address;
    private Set<String> groups = new HashSet<>();
    private String phoneNumber;
    private String faxNumber;
    private String mail;
    private Set<Role> roles = new HashSet<>();
    private String password;
    private LocalDate birthday;
    private String gender;
    private String pushToken;

    private PappUserDTO() {}

    public PappUserDTO(@NotNull UUID identifier, @Nullable DateTime createdAt, @Nullable DateTime updatedAt, int version,
                       @NotNull String login, @Nullable String firstName, @Nullable String lastName, @Nullable String title,
                       @Nullable String company, @Nullable PappAddressDTO address, @NotNull Set<String> groups,
                       @Nullable String phoneNumber, @Nullable String faxNumber, @Nullable String mail,
                       @NotNull Set<Role> roles, @Nullable String password, @Nullable LocalDate birthday,
                       @Nullable String gender, @Nullable String pushToken) {
        this.identifier = identifier;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.version = version;
        this.login = login;
        this.firstName = firstName;
        this.lastName = lastName;
        this.title = title;
        this.company = company;
        this.address = address;
        this.groups = groups;
        this.phoneNumber = phoneNumber;
        this.faxNumber = faxNumber;
        this.mail = mail;
        this.roles = roles;
        this.password = password;
        this.birthday = birthday;
        this.gender = gender;
        this.pushToken = pushToken;
    }

    @NotNull
    public UUID getIdentifier() {
        return identifier;
    }

    @NotNull
    public String getLogin() {
        return login;
    }

    @NotNull
    public Optional<String> getFirstName() {
        return Optional.ofNullable(firstName);
    }

    @NotNull
    public Optional<String> getLastName() {
        return Optional.ofNullable(lastName);
    }

    @NotNull
    public Optional<String> getTitle() {
        return Optional.ofNullable(title);
    }

    @NotNull
    public Optional<String> getCompany() {
        return Optional.ofNullable(company);
    }

    @NotNull
    public Optional<PappAddressDTO> getAddress() {
        return Optional.ofNullable(address);
    }

    @NotNull
    public Optional<String> getPhoneNumber() {
        return Optional.ofNullable(phoneNumber);
    }

    @NotNull
    public Optional<String> getFaxNumber() {
        return Optional.ofNullable(faxNumber);
    }

    @NotNull
    public Optional<String> getMail() {
        return Optional.ofNullable(mail);
    }

    @NotNull
    public Set<Role> getRoles() {
        return roles;
    }

    @Nullable
    public String getPassword() {
        return password;
    }

    @NotNull
    public Optional<LocalDate> getBirthday() {
        return Optional.ofNullable(birthday);
    }
}
