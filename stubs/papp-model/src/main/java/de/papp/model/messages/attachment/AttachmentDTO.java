/*
 * Stand-in for the de.papp.model library, which cannot be had from a registry: only the members
 * the papp client calls (see README).
 */
package de.papp.model.messages.attachment;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;

import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.ANY;
import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.NONE;

/**
 * An uploaded attachment: the identifier the server gave it and its encrypted header in Base64.
 */
@JsonAutoDetect(fieldVisibility = ANY, getterVisibility = NONE, isGetterVisibility = NONE, setterVisibility = NONE)
public class AttachmentDTO {
    private UUID identifier;
    private String header;

    private AttachmentDTO() {}

    public AttachmentDTO(@NotNull UUID identifier, @NotNull String header) {
        this.identifier = identifier;
        this.header = header;
    }

    @NotNull
    public UUID getIdentifier() {
        return identifier;
    }

    @NotNull
    public String getHeader() {
        return header;
    }
}
