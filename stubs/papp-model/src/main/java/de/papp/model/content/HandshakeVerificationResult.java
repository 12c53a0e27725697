/*
 * Stand-in for the de.papp.model library, which cannot be had from a registry: only the members
 * the papp client calls (see README).
 */
package de.papp.model.content;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;

/**
 * Office to patient, last step of the coupling.
 */
public class HandshakeVerificationResult {
    private UUID couplingId;
    private HandshakeResult type;

    private HandshakeVerificationResult() {}

    public HandshakeVerificationResult(@NotNull UUID couplingId, @NotNull HandshakeResult type) {
        this.couplingId = couplingId;
        this.type = type;
    }

    @NotNull
    public HandshakeResult getType() {
        return type;
    }
}
