/*
 * Abstract user model that keeps a person's profile and login data, with Bean Validation size
 * bounds on most text fields. Nullable fields are returned as Optional, so callers never receive
 * null from those getters. Roles live in a set that this object owns: reads return a copy, and
 * writes change the set's contents. Equality and hashing rest only on the identifier, so two
 * instances with different names but the same UUID and the same concrete class are equal.
 */
package de.valvitec.papp.api.model;

import de.papp.model.user.Role;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.Size;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/**
 * createdAt and updatedAt start at the same instant and version starts at 0. None of the three has
 * a setter here, so they keep those values for the object's life.
 */
public abstract class PappUser {
    /**
     * Stores the creation date of this user.
     */
    @NotNull
    private DateTime createdAt = DateTime.now();

    /**
     * Stores the last update date of this user.
     */
    @NotNull
    private DateTime updatedAt = createdAt;

    /**
     * Stores the version.
     */
    @NotNull
    private Integer version = 0;

    /**
     * Stores the uuid of this user.
     */
    @NotNull
    private UUID identifier;

    /**
     * Stores the company of the user.
     */
    @Size(min = 0, max = 120)
    @Nullable
    private String company;

    /**
     * Stores the first name of the user.
     */
    @Size(min = 2, max = 40)
    @Nullable
    private String firstName;

    /**
     * Stores the last name of the user.
     */
    @Size(min = 2, max = 40)
    @Nullable
    private String lastName;

    /**
     * Stores the birthday of the user.
     */
    @Nullable
    private LocalDate birthday;

    /**
     * Stores an academic title.
     */
    @Size(min = 1, max = 40)
    @Nullable
    private String title;

    /**
     * Stores a login for this user.
     */
    @Size(min = 3, max = 40)
    @NotNull
    private String login;

    /**
     * Stores the address.
     */
    private PappAddress address;

    /**
     * Stores the phone number of the user.
     */
    @Size(min = 3, max = 40)
    @Nullable
    private String phoneNumber;

    /**
     * Stores the fax number of the user.
     */
    @Size(min = 0, max = 40)
    @Nullable
    private String faxNumber;

    /**
     * Stores the mail address of the user.
     */
    @Size(min = 0, max = 80)
    @Nullable
    private String mail;

    /**
     * Stores the roles of this user.
     */
    private Set<Role> roles = new HashSet<>();

    /**
     * Birthday is not a parameter, so a new user has none until setBirthday is called. The size
     * annotations document the accepted ranges; for example, a two-character login falls outside
     * 3..40.
     */
    protected PappUser(@NotNull  UUID identifier,
                       @Size(min = 3, max = 40) @NotNull String login,
                       @Size(min = 2, max = 40) @Nullable String firstName,
                       @Size(min = 2, max = 40) @Nullable String lastName,
                       @Size(min = 1, max = 40) @Nullable String title,
                       @Size(min = 0, max = 120) @Nullable String company,
                       @Valid @NotNull PappAddress address,
                       @Size(min = 3, max = 40) @Nullable String phoneNumber,
                       @Size(min = 0, max = 40) @Nullable String faxNumber,
                       @Size(min = 0, max = 80) @Nullable String mail,
                       @NotNull Collection<Role> roles) {
        this.identifier = identifier;
        this.login = login;
        this.firstName = firstName;
        this.lastName = lastName;
        this.title = title;
        this.company = company;
        this.address = address;
        this.phoneNumber = phoneNumber;
        this.faxNumber = faxNumber;
        this.mail = mail;
        // Roles are copied into the owned set instead of keeping the caller's collection, so later
        // changes to the argument do not reach this user. Two equal roles collapse into one entry,
        // and a null collection fails here.
        this.roles.addAll(roles);
    }

    @NotNull
    public DateTime    getCreatedAt() {
        return createdAt;
    }

    @NotNull
    public DateTime    getUpdatedAt() {
        return updatedAt;
    }

    @NotNull
    public Integer     getVersion() {
        return version;
    }

    /**
     * Each read wraps the field anew, so an unset company yields Optional.empty() rather than
     * null.
     */
    @NotNull
    public Optional<String> getCompany() {
        return Optional.ofNullable(company);
    }

    /**
     * min = 0 allows an empty string, unlike firstName and lastName, whose minimum is 2.
     */
    public void setCompany(@Size(min = 0, max = 120) @Nullable String company) {
        this.company = company;
    }


    @NotNull
    public Optional<String> getFirstName() {
        return Optional.ofNullable(firstName);
    }

    public void setFirstName(@Size(min = 2, max = 40) @Nullable String firstName) {
        this.firstName = firstName;
    }

    @NotNull
    public Optional<String> getLastName() {
        return Optional.ofNullable(lastName);
    }

    public void setLastName(@Size(min = 2, max = 40) @Nullable String lastName) {
        this.lastName = lastName;
    }

    @NotNull
    public Optional<LocalDate> getBirthday() {
        return Optional.ofNullable(birthday);
    }

    /**
     * This is the only way to give a user a birthday, because the constructor leaves it null.
     */
    public void setBirthday(@Nullable LocalDate birthday) {
        this.birthday = birthday;
    }

    @NotNull
    public Optional<String> getTitle() {
        return Optional.ofNullable(title);
    }

    public void setTitle(@Size(min = 1, max = 40) @Nullable String title) {
        this.title = title;
    }

    @NotNull
    public String getLogin() {
        return login;
    }

    /**
     * The login is the one text field that is annotated non-null and has no Optional getter.
     */
    public void setLogin(@Size(min = 3, max = 40) @NotNull String login) {
        this.login = login;
    }

    @NotNull
    public Optional<String> getPhoneNumber() {
        return Optional.ofNullable(phoneNumber);
    }

    public void setPhoneNumber(@Size(min = 3, max = 40) @Nullable String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    @NotNull
    public Optional<String> getMail() {
        return Optional.ofNullable(mail);
    }

    public void setMail(@Size(min = 0, max = 80) @Nullable String mail) {
        this.mail = mail;
    }

    @NotNull
    public Optional<String> getFaxNumber() {
        return Optional.ofNullable(faxNumber);
    }

    public void setFaxNumber(@Size(min = 0, max = 40) @Nullable String faxNumber) {
        this.faxNumber = faxNumber;
    }


    @NotNull
    public Collection<Role> getRoles() {
        // Returns a fresh copy, so adding to or removing from the result leaves this user's roles
        // unchanged.
        return new HashSet<>(roles);
    }

    public void   setRoles(@NotNull Collection<Role> roles) {
        // Clearing first makes the set end up equal to the argument. With a null argument, the
        // clear has already happened when addAll fails, so the user is left with no roles.
        this.roles.clear();
        this.roles.addAll(roles);
    }

    public void addRole(@NotNull Role role) {
        // Adding a role the user already holds leaves the set unchanged.
        this.roles.add(role);
    }

    public void           setAddress(@Valid @NotNull PappAddress address) {
        this.address = address;
    }

    @NotNull
    public PappAddress    getAddress() {
        return address;
    }

    @NotNull
    public UUID getIdentifier() {
        return identifier;
    }

    public void setIdentifier(@NotNull UUID identifier) {
        // equals and hashCode read this field, so changing it while the object sits in a
        // hash-based collection leaves it under its old hash.
        this.identifier = identifier;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        // Compares exact runtime classes, so users of two different subclasses are never equal,
        // even when their identifiers match.
        if (o == null || getClass() != o.getClass()) return false;
        PappUser pappUser = (PappUser) o;
        // Requires a non-null identifier on this instance; the other object's identifier may be
        // null.
        return identifier.equals(pappUser.identifier);
    }

    @Override
    public int hashCode() {
        // Hashes the same single field that equals compares, keeping the two consistent.
        return Objects.hash(identifier);
    }

    @Override
    public String toString() {
        // Shows only the identifier, names, login and roles; unset names print as 'null'.
        return "PappUser{" +
                "identifier=" + identifier +
                ", firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", login='" + login + '\'' +
                ", roles=" + roles +
                '}';
    }
}
