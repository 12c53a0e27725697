/*
 * Holds the user resource that Jackson binds from the JSON "_embedded" member, and returns it as
 * an Optional that is empty if that member was absent or null.
 */
package de.valvitec.papp.server.model.hateoas;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;

import org.jetbrains.annotations.NotNull;

import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.ANY;
import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.NONE;

/**
 * Fields are bound directly and accessors are skipped, so getEmbedded stays out of the JSON.
 */
@JsonAutoDetect(fieldVisibility = ANY, setterVisibility = NONE, getterVisibility = NONE)
public class PappUsersResourceContainer {
    @JsonProperty("_embedded")
    private PappUsersResource embedded;

    @NotNull
    public Optional<PappUsersResource> getEmbedded() {
        return Optional.ofNullable(embedded);
    }
}
