/*
 * Stand-in for the de.papp.model library, which cannot be had from a registry: only the members
 * the papp client calls (see README).
 */
package de.papp.model.content;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;

/**
 * Office to patient, step 2 of the coupling: the office's random b.
 */
public class HandshakeResponse {
    private UUID couplingId;
    private String b;

    private HandshakeResponse() {}

    public HandshakeResponse(@NotNull UUID couplingId, @NotNull String b) {
        this.couplingId = couplingId;
        this.b = b;
    }

    @NotNull
    public UUID getCouplingId() {
        return couplingId;
    }

    @NotNull
    public String getB() {
        return b;
    }
}
