package de.valvitec.papp.api;

import de.valvitec.papp.api.model.PappUser;
import de.papp.model.content.PappCouplingV2Request;

import org.jetbrains.annotations.NotNull;

/**
 * Interface for receiving messages from users.
 */
public interface PappMessageHandler {
	/**
	 * This callback will be executed when a vaccination card has been received.
	 *
	 * @param sendingUser the user who sent the vaccination card.
	 * @param cardContent the plain text vaccination card information.
	 */
	default void onVaccinationCardReceived(@NotNull final PappUser sendingUser, @NotNull final String cardContent) {
	}

	/**
	 * This callback will be executed when a coupling request has been received.
	 *
	 * @param request the received coupling request.
	 */
	default void onCouplingRequestReceived(@NotNull final PappCouplingV2Request request) {
	}
}
