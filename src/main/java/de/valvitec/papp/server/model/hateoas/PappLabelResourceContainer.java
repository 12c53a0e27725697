/*
 * Reads the JSON "_embedded" member into a field and returns it as an Optional, which is empty
 * when the member was absent or null.
 */
package de.valvitec.papp.server.model.hateoas;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;

import org.jetbrains.annotations.NotNull;

import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.ANY;
import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.NONE;

/**
 * Jackson binds the field directly and ignores getters, so getEmbedded is never serialized.
 */
@JsonAutoDetect(fieldVisibility = ANY, setterVisibility = NONE, getterVisibility = NONE)
public class PappLabelResourceContainer {
    @JsonProperty("_embedded")
    private PappLabelResource embedded;

    @NotNull
    public Optional<PappLabelResource> getEmbedded() {
        return Optional.ofNullable(embedded);
    }
}
