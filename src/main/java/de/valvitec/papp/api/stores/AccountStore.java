/*
 * Declares one operation, saving a PappAccount; implementations decide where it goes.
 */
package de.valvitec.papp.api.stores;

import de.valvitec.papp.api.model.PappAccount;

import org.jetbrains.annotations.NotNull;

public interface AccountStore {
    void saveAccount(@NotNull PappAccount account);
}
