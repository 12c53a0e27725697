/*
 * Stand-in for the de.papp.model library, which cannot be had from a registry: only the members
 * the papp client calls (see README).
 */
package de.papp.model.content;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tells a sender that its message arrived.
 */
public class MessageAcknowledgement {
    private UUID messageId;
    private int code;
    private String details;

    private MessageAcknowledgement() {}

    public MessageAcknowledgement(@NotNull UUID messageId, int code, @Nullable String details) {
        this.messageId = messageId;
        this.code = code;
        this.details = details;
    }
}
