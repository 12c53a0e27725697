/*
 * Extends the base user with an optional X.509 certificate. The constructor passes every profile
 * field to the base class and then stores the certificate, which may be null. The certificate
 * plays no part in equality, so two remote users with the same identifier but different
 * certificates are equal.
 */
package de.valvitec.papp.api.model;

import de.papp.model.user.Role;

import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.Size;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RemotePappUser extends PappUser {

    /**
     * The public certificate of this user.
     */
    @Nullable
    private X509Certificate certificate;

    public RemotePappUser(@NotNull  UUID identifier,
                          @Size(min = 3, max = 40) @NotNull String login,
                          @Size(min = 2, max = 40) @Nullable String firstName,
                          @Size(min = 2, max = 40) @Nullable String lastName,
                          @Size(min = 1, max = 40) @Nullable String title,
                          @Size(min = 0, max = 120) @Nullable String company,
                          @Valid @NotNull PappAddress address,
                          @Size(min = 3, max = 40) @Nullable String phoneNumber,
                          @Size(min = 0, max = 40) @Nullable String faxNumber,
                          @Size(min = 0, max = 80) @Nullable String mail,
                          @NotNull Collection<Role> roles,
                          @Nullable X509Certificate certificate) {
        // The base constructor copies the roles into its own set before the certificate is
        // assigned.
        super(identifier,
              login,
              firstName,
              lastName,
              title,
              company,
              address,
              phoneNumber,
              faxNumber,
              mail,
              roles);
        this.certificate = certificate;
    }

    @NotNull
    public Optional<X509Certificate> getCertificate() {
        // Yields Optional.empty() when the user was built or later set without a certificate.
        return Optional.ofNullable(certificate);
    }

    /**
     * Passing null removes the stored certificate.
     */
    public void setCertificate(@Nullable X509Certificate receiverPublicCert) {
        this.certificate = receiverPublicCert;
    }
}
