/*
 * Tracks an account's status type and a bounded log of messages, telling the owning account's
 * listeners about each change.
 */
package de.valvitec.papp.api.model;

import de.valvitec.papp.server.util.LimitedSizeQueue;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PappAccountState {
    @NotNull
    private PappAccountStateType type = PappAccountStateType.RUNNING;

    @NotNull
    private final PappAccount pappAccount;

    /**
     * Created with the capacity argument 10; getStateMessages hands out this same object, not a
     * copy.
     */
    @NotNull
    private final LimitedSizeQueue<String> stateMessages = new LimitedSizeQueue<>(10);

    public PappAccountState(@NotNull final PappAccount pappAccount) {
        this.pappAccount = pappAccount;
    }

    /**
     * Notifies on every message, even a repeated one, whereas setType below stays silent when the
     * type is unchanged, e.g. setting RUNNING on a fresh state fires nothing.
     */
    public void addMessage(@NotNull final String stateMessage) {
        stateMessages.add(stateMessage);

        pappAccount.getPappAccountListeners().forEach(l -> l.onStateChanged(pappAccount));
    }

    public void setType(@NotNull final PappAccountStateType type) {
        if (this.type != type) {
            this.type = type;

            pappAccount.getPappAccountListeners().forEach(l -> l.onStateChanged(pappAccount));
        }
    }

    @NotNull
    public PappAccountStateType getType() {
        return type;
    }

    public boolean hasServiceError() {
        return type == PappAccountStateType.SERVICE_ERROR;
    }

    public boolean hasConnectionError() {
        return type == PappAccountStateType.CONNECTION_ERROR;
    }

    @NotNull
    public List<String> getStateMessages() {
        return stateMessages;
    }
}
