/*
 * Holds the message resource that Jackson reads from the JSON "_embedded" member, and exposes it
 * as an Optional that is empty when the member is missing or null.
 */
package de.valvitec.papp.server.model.hateoas;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;

import org.jetbrains.annotations.NotNull;

import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.ANY;
import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.NONE;

/**
 * Only fields are auto-detected; setters and getters are ignored, so getEmbedded does not add a
 * JSON property.
 */
@JsonAutoDetect(fieldVisibility = ANY, setterVisibility = NONE, getterVisibility = NONE)
public class PappMessagesResourceContainer {
    @JsonProperty("_embedded")
    private PappMessagesResource embedded;

    @NotNull
    public Optional<PappMessagesResource> getEmbedded() {
        return Optional.ofNullable(embedded);
    }
}
