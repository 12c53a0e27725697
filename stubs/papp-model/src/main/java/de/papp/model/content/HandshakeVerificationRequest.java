/*
 * Stand-in for the de.papp.model library, which cannot be had from a registry: only the members
 * the papp client calls (see README).
 */
package de.papp.model.content;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;

/**
 * Patient to office, step 3 of the coupling: the patient reveals its secret a.
 */
public class HandshakeVerificationRequest {
    private UUID couplingId;
    private String a;

    private HandshakeVerificationRequest() {}

    public HandshakeVerificationRequest(@NotNull UUID couplingId, @NotNull String a) {
        this.couplingId = couplingId;
        this.a = a;
    }

    @NotNull
    public UUID getCouplingId() {
        return couplingId;
    }

    @NotNull
    public String getA() {
        return a;
    }
}
