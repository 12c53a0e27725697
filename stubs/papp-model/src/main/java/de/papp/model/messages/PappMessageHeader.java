/*
 * Stand-in for the de.papp.model library, which cannot be had from a registry: only the members
 * the papp client calls (see README).
 */
package de.papp.model.messages;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import de.papp.model.messages.metadata.KnownMetadata;

import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;

import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.ANY;
import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.NONE;

/**
 * Sender, nonce and metadata of a message. Metadata is kept as text, so it survives JSON: TYPE as
 * the class name, which getMetadata loads again, TRANSACTION_CODE as a UUID.
 */
@JsonAutoDetect(fieldVisibility = ANY, getterVisibility = NONE, isGetterVisibility = NONE, setterVisibility = NONE)
public class PappMessageHeader {
    private UUID senderId;
    private String nounce;
    private Map<KnownMetadata, String> metadata = new EnumMap<>(KnownMetadata.class);

    private PappMessageHeader() {}

    @NotNull
    public UUID getSenderId() {
        return senderId;
    }

    @NotNull
    public Optional<String> getNounce() {
        return Optional.ofNullable(nounce);
    }

    @NotNull
    public Optional<Object> getMetadata(@NotNull KnownMetadata key) {
        return Optional.ofNullable(metadata.get(key)).map(text -> key == KnownMetadata.TYPE ? loadClass(text) : UUID.fromString(text));
    }

    @NotNull
    private static Class<?> loadClass(@NotNull String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Unbekannter Nachrichtentyp " + name, e);
        }
    }

    @NotNull
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private final PappMessageHeader header = new PappMessageHeader();

        @NotNull
        public Builder sender(@NotNull UUID senderId) {
            header.senderId = senderId;
            return this;
        }

        @NotNull
        public Builder nounce(@NotNull String nounce) {
            header.nounce = nounce;
            return this;
        }

        @NotNull
        public Builder addMetadata(@NotNull KnownMetadata key, @NotNull Object value) {
            header.metadata.put(key, value instanceof Class ? ((Class<?>) value).getName() : value.toString());
            return this;
        }

        @NotNull
        public PappMessageHeader build() {
            return header;
        }
    }
}
