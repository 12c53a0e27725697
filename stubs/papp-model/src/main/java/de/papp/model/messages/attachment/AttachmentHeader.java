/*
 * Stand-in for the de.papp.model library, which cannot be had from a registry: only the members
 * the papp client calls (see README).
 */
package de.papp.model.messages.attachment;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.EnumMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.ANY;
import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.NONE;

@JsonAutoDetect(fieldVisibility = ANY, getterVisibility = NONE, isGetterVisibility = NONE, setterVisibility = NONE)
public class AttachmentHeader {
    private Map<KnownAttachmentMetadata, String> metadata = new EnumMap<>(KnownAttachmentMetadata.class);

    private AttachmentHeader() {}

    @NotNull
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private final AttachmentHeader header = new AttachmentHeader();

        @NotNull
        public Builder addMetadata(@NotNull KnownAttachmentMetadata key, @NotNull String value) {
            header.metadata.put(key, value);
            return this;
        }

        @NotNull
        public AttachmentHeader build() {
            return header;
        }
    }
}
