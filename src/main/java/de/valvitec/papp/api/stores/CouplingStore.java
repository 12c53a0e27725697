/*
 * Finds a coupling either by the pair of local account id and remote user id or by its own
 * identifier, and stores or invalidates couplings.
 */
package de.valvitec.papp.api.stores;

import de.valvitec.papp.api.model.Coupling;

import java.util.Optional;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;

public interface CouplingStore {
    @NotNull
    Optional<Coupling> find(@NotNull UUID localAccountId, @NotNull UUID remotePappUserId);

    @NotNull
    Optional<Coupling> find(@NotNull UUID identifier);

    void store(@NotNull Coupling coupling);

    void invalidate(@NotNull Coupling coupling);
}
