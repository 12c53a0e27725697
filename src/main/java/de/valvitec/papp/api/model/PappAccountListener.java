/*
 * Callback receiving the account whenever PappAccountState records a message or type change.
 */
package de.valvitec.papp.api.model;

import org.jetbrains.annotations.NotNull;

public interface PappAccountListener {
    void onStateChanged(@NotNull final PappAccount account);
}
