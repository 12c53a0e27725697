/*
 * Stand-in for the de.papp.model library, which cannot be had from a registry: only the members
 * the papp client calls (see README).
 */
package de.papp.model.messages;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;

import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.ANY;
import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.NONE;

/**
 * One label on one message.
 */
@JsonAutoDetect(fieldVisibility = ANY, getterVisibility = NONE, isGetterVisibility = NONE, setterVisibility = NONE)
public class PappLabelDTO {
    private UUID messageIdentifier;
    private String label;

    private PappLabelDTO() {}

    public PappLabelDTO(@NotNull UUID messageIdentifier, @NotNull String label) {
        this.messageIdentifier = messageIdentifier;
        this.label = label;
    }

    @NotNull
    public String getLabel() {
        return label;
    }
}
