/*
 * Stand-in for the de.papp.model library, which cannot be had from a registry: only the members
 * the papp client calls (see README).
 */
package de.papp.model.content;

import org.jetbrains.annotations.NotNull;

/**
 * Announces a certificate whose PDF travels as the message's attachment.
 */
public class ImpfCertificate {
    private CertificateType type;
    private String name;

    private ImpfCertificate() {}

    public ImpfCertificate(@NotNull CertificateType type, @NotNull String name) {
        this.type = type;
        this.name = name;
    }
}
