/*
 * Stand-in for the de.papp.model library, which cannot be had from a registry: only the members
 * the papp client calls (see README).
 */
package de.papp.model.messages;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;

import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.ANY;
import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.NONE;

/**
 * A message. Encrypted, it carries no header and its body holds the signed and encrypted plain
 * message; the receiver stays readable for routing.
 */
@JsonAutoDetect(fieldVisibility = ANY, getterVisibility = NONE, isGetterVisibility = NONE, setterVisibility = NONE)
public class PappMessageDTO {
    private UUID identifier;
    private UUID receiverIdentifier;
    private PappMessageHeader messageHeader;
    private byte[] body;
    private DateTime expirationDateTime;
    private boolean pushable;
    private List<UUID> attachments = new ArrayList<>();
    private boolean encrypted;

    private PappMessageDTO() {}

    /**
     * Assigned by the server.
     */
    @Nullable
    public UUID getIdentifier() {
        return identifier;
    }

    public void setIdentifier(@Nullable UUID identifier) {
        this.identifier = identifier;
    }

    @NotNull
    public UUID getReceiverIdentifier() {
        return receiverIdentifier;
    }

    @NotNull
    public PappMessageHeader getMessageHeader() {
        return messageHeader;
    }

    @NotNull
    public byte[] getBody() {
        return body;
    }

    @NotNull
    public List<UUID> getAttachments() {
        return attachments;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    @NotNull
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private final PappMessageDTO message = new PappMessageDTO();

        @NotNull
        public Builder receive(@NotNull UUID receiverIdentifier) {
            message.receiverIdentifier = receiverIdentifier;
            return this;
        }

        @NotNull
        public Builder header(@NotNull PappMessageHeader header) {
            message.messageHeader = header;
            return this;
        }

        @NotNull
        public Builder body(@NotNull byte[] body) {
            message.body = body;
            return this;
        }

        @NotNull
        public Builder expirationDateTime(@Nullable DateTime expirationDateTime) {
            message.expirationDateTime = expirationDateTime;
            return this;
        }

        @NotNull
        public Builder isPushable(boolean pushable) {
            message.pushable = pushable;
            return this;
        }

        @NotNull
        public Builder attachments(@NotNull List<UUID> attachments) {
            message.attachments = new ArrayList<>(attachments);
            return this;
        }

        @NotNull
        public PappMessageDTO build() {
            return message;
        }
    }
}
