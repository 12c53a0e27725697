/*
 * Records nonce ids and reports whether a given one has already been recorded.
 */
package de.valvitec.papp.api.stores;

import de.valvitec.papp.api.model.NounceId;

import org.jetbrains.annotations.NotNull;

public interface NonceStore {
    void store(@NotNull NounceId nonceId);
    boolean isStored(@NotNull NounceId nonceId);
}
