package de.valvitec.papp.api;

import de.valvitec.papp.api.model.Coupling;
import de.valvitec.papp.api.model.PappAccount;
import de.valvitec.papp.api.stores.CouplingStore;
import de.papp.model.content.CertificateType;

import java.io.InputStream;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;

/**
 * One service works with one account, returned by getAccount, and its coupling store. Handshake
 * and send methods take the remote user as a UUID or a Coupling. acceptCoupling gets the TAN
 * separately from the coupling.
 */
public interface PappService {
	@NotNull
	PappAccount getAccount();

	@NotNull
	CouplingStore getCouplingStore();

	void update(@NotNull final PappAccount account);

	/**
	 * Initiate the coupling handshake for another user.
	 *
	 * @param userId the userId of the user you want to coupling.
	 */
	void initiatePatientHandshake(@NotNull final UUID userId);

	/**
	 * Accept the coupling handshake of the given user with the TAN of the given coupling.
	 *
	 * @param coupling the coupling with the request.
	 * @param tan the TAN derived for the coupling; any other value is refused.
	 */
	void acceptCoupling(@NotNull final Coupling coupling, @NotNull final String tan);

	/**
	 * Decline the coupling handshake of the given user.
	 *
	 * @param coupling the coupling with the request.
	 */
	void declineCoupling(@NotNull final Coupling coupling);

	/**
	 * Send a vaccination card to the given recipient.
	 *
	 * @param pappRecipient the recipient.
	 * @param payload the String payload.
	 */
	void sendPatientVaccinationCard(@NotNull final UUID pappRecipient, @NotNull final String payload);

    /**
     * Send a certificate to the given recipient.
     */
	void sendCertificate(@NotNull final UUID pappRecipient, @NotNull final CertificateType certificateType, @NotNull final InputStream payload, @NotNull final String attachmentName);

	/**
	 * Shutdown this service.
	 */
	void shutdown();
}
