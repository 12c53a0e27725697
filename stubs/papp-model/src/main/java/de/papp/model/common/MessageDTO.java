/*
 * Stand-in for the de.papp.model library, which cannot be had from a registry: only the members
 * the papp client calls (see README).
 */
package de.papp.model.common;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import org.jetbrains.annotations.NotNull;

import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.ANY;
import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.NONE;

/**
 * A single text value, such as a Base64 certificate.
 */
@JsonAutoDetect(fieldVisibility = ANY, getterVisibility = NONE, isGetterVisibility = NONE, setterVisibility = NONE)
public class MessageDTO {
    private String value;

    private MessageDTO() {}

    public MessageDTO(@NotNull String value) {
        this.value = value;
    }

    @NotNull
    public String getValue() {
        return value;
    }
}
