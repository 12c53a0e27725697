/*
 * Exercises the coupling handshake and vaccination-card messaging end to end between two freshly
 * registered services, a patient and an office, which talk through the shared server from
 * PappTestSupport. Before each test both accounts are registered, each with its own in-memory
 * stores, and both get one shared handler. That handler pushes incoming coupling requests and
 * cards into queues, which the test thread polls with timeouts; after each test both services are
 * shut down. The helpers build on each other: requestCoupling starts the handshake and waits for
 * the office's request, officeCoupling and patientCoupling look up each side's stored record, and
 * couple runs the whole accept path until the patient side reports COUPLED. The last test stops
 * the services and drives the message adapters directly.
 */
package de.valvitec.papp;

import de.papp.model.content.PappCouplingV2Request;
import de.papp.model.content.VaccinationCard;
import de.papp.model.messages.PappMessageDTO;
import de.papp.model.messages.metadata.KnownMetadata;
import de.papp.model.user.Role;
import de.valvitec.papp.PappTestSupport.MemoryStores;
import de.valvitec.papp.api.PappMessageHandler;
import de.valvitec.papp.api.PappService;
import de.valvitec.papp.api.exception.PappException;
import de.valvitec.papp.api.exception.PappExceptionType;
import de.valvitec.papp.api.model.Coupling;
import de.valvitec.papp.api.model.CouplingState;
import de.valvitec.papp.api.model.PappAccount;
import de.valvitec.papp.api.model.PappUser;
import de.valvitec.papp.impl.PappServerBaseAdapter;
import de.valvitec.papp.impl.PappServerMessagesAdapter;
import de.valvitec.papp.server.model.hateoas.PappMessagesResourceContainer;
import de.valvitec.papp.server.util.KeyUtils;

import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static de.valvitec.papp.PappTestSupport.API_KEY;
import static de.valvitec.papp.PappTestSupport.SERVER_URL;
import static de.valvitec.papp.PappTestSupport.await;
import static de.valvitec.papp.PappTestSupport.builder;
import static de.valvitec.papp.PappTestSupport.card;
import static de.valvitec.papp.PappTestSupport.messagesAdapter;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MessagingJobsTest {
    /**
     * Each side keeps couplings in its own stores, so patientCoupling and officeCoupling see only
     * what that service recorded; JUnit creates a new test instance per test by default, so
     * nothing carries over between tests.
     */
    private final MemoryStores patientStores = new MemoryStores();
    private final MemoryStores officeStores = new MemoryStores();
    /**
     * Blocking queues let the test thread wait, with a timeout, for values the handler adds
     * whenever a delivery arrives.
     */
    private final BlockingQueue<PappCouplingV2Request> couplingRequests = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> cards = new LinkedBlockingQueue<>();
    /**
     * Senders of received cards in arrival order, kept in a concurrent list because the handler
     * and the test thread both touch it.
     */
    private final List<PappUser> cardSenders = new CopyOnWriteArrayList<>();
    private PappService patient;
    private PappService office;

    @BeforeEach
    void start() {
        // One handler serves both services, so a card or request received by either side lands in
        // the same queues.
        PappMessageHandler handler = new PappMessageHandler() {
            @Override
            public void onVaccinationCardReceived(PappUser sendingUser, String cardContent) {
                cardSenders.add(sendingUser);
                cards.add(cardContent);
            }

            @Override
            public void onCouplingRequestReceived(PappCouplingV2Request request) {
                couplingRequests.add(request);
            }
        };
        patient = builder(SERVER_URL, patientStores, handler).registerNewAccount(Set.of(Role.PATIENT));
        office = builder(SERVER_URL, officeStores, handler).registerNewAccount(Set.of(Role.OFFICE));
    }

    @AfterEach
    void stop() {
        patient.shutdown();
        office.shutdown();
    }

    private UUID officeId() {
        return office.getAccount().getIdentifier();
    }

    /**
     * The patient's record is found with the patient as local and the office as remote account;
     * inside await, a missing record throws at once from orElseThrow instead of being retried.
     */
    private Coupling patientCoupling() {
        return patientStores.find(patient.getAccount().getIdentifier(), officeId()).orElseThrow();
    }

    /**
     * Waits up to 20 seconds for the office handler to report the request; poll returns null on
     * timeout, and assertNotNull turns that into a test failure.
     */
    private PappCouplingV2Request requestCoupling() throws InterruptedException {
        patient.initiatePatientHandshake(officeId());
        PappCouplingV2Request request = couplingRequests.poll(20, TimeUnit.SECONDS);
        assertNotNull(request);
        return request;
    }

    /**
     * The request carries the coupling id as a string, parsed here to find the office's own record
     * of the same coupling.
     */
    private Coupling officeCoupling(PappCouplingV2Request request) {
        return officeStores.find(UUID.fromString(request.getCouplingId())).orElseThrow();
    }

    /**
     * The TAN from the handler's request goes to acceptCoupling, then the test polls until the
     * patient side turns COUPLED, since that state is not set by the accept call itself.
     */
    private void couple() throws InterruptedException {
        PappCouplingV2Request request = requestCoupling();
        office.acceptCoupling(officeCoupling(request), request.getTan());
        await(() -> patientCoupling().getState() == CouplingState.COUPLED);
    }

    @Test
    void acceptedCouplingLeavesBothSidesCoupled() throws InterruptedException {
        PappCouplingV2Request request = requestCoupling();
        assertEquals(patient.getAccount().getIdentifier(), request.getSenderId());
        assertEquals(4, request.getTan().length());
        assertEquals("anonym", request.getFirstname().orElseThrow());
        Coupling coupling = officeCoupling(request);
        assertEquals(request.getTan(), coupling.getTan().orElseThrow());

        // A wrong TAN is rejected with COUPLING_ERROR and leaves the coupling in its
        // received-verification state, which is why the correct TAN still succeeds right after.
        PappException wrongTan = assertThrows(PappException.class, () -> office.acceptCoupling(coupling, "zzzz"));
        assertEquals(PappExceptionType.COUPLING_ERROR, wrongTan.getType().orElseThrow());
        assertEquals(CouplingState.OFFICESTATE_RECEIVED_VERIFICATION_REQUEST_FROM_PATIENT, coupling.getState());
        office.acceptCoupling(coupling, request.getTan());
        await(() -> patientCoupling().getState() == CouplingState.COUPLED);
        assertEquals(CouplingState.COUPLED, officeCoupling(request).getState());
        // Both sides must end up holding the same coupling id.
        assertEquals(coupling.getCouplingId(), patientCoupling().getCouplingId());
    }

    @Test
    void declinedCouplingReachesPatientAndEarlyAcceptIsRefused() throws InterruptedException {
        // A coupling built by hand in the awaiting-verification state and never stored: accepting
        // it must fail, since no verification request from the patient has arrived for it.
        Coupling early = new Coupling(patient.getAccount().getIdentifier(), officeId(), UUID.randomUUID(),
                (X509Certificate) patient.getAccount().getPrivateKey().getCertificate(),
                CouplingState.OFFICESTATE_AWAIT_VERIFICATION_REQUEST_FROM_PATIENT);
        PappException refused = assertThrows(PappException.class, () -> office.acceptCoupling(early, "abcd"));
        assertEquals(PappExceptionType.COUPLING_ERROR, refused.getType().orElseThrow());

        // The decline travels through the server, so the test polls until the patient's record
        // shows the declined state.
        office.declineCoupling(officeCoupling(requestCoupling()));
        await(() -> patientCoupling().getState() == CouplingState.PATIENTSTATE_VERIFICATION_DECLINED);
    }

    @Test
    void vaccinationCardReachesOnlyCoupledPartner() throws InterruptedException {
        // Before any coupling, sending is refused at once with NoPublicKey.
        PappException noKey = assertThrows(PappException.class, () -> patient.sendPatientVaccinationCard(officeId(), "zu früh"));
        assertEquals(PappExceptionType.NoPublicKey, noKey.getType().orElseThrow());

        couple();
        patient.sendPatientVaccinationCard(officeId(), "Masern: 12.03.2021");
        assertEquals("Masern: 12.03.2021", cards.poll(20, TimeUnit.SECONDS));
        // get(0) is the first recorded sender, the patient, since the list starts empty in each
        // test.
        assertEquals(patient.getAccount().getIdentifier(), cardSenders.get(0).getIdentifier());

        // The office keeps the coupling on its side only: the patient's cards no longer count.
        officeStores.invalidate(officeStores.find(officeId(), patient.getAccount().getIdentifier()).orElseThrow());
        List<PappAccount> heard = new CopyOnWriteArrayList<>();
        // The listener is added before sending so the account update caused by the rejected card
        // is not missed; the test then waits for the state message about a user who is not
        // coupled.
        office.getAccount().addPappAccountListener(heard::add);
        patient.sendPatientVaccinationCard(officeId(), "Tetanus");
        await(() -> office.getAccount().getState().getStateMessages().stream().anyMatch(m -> m.contains("nicht gekoppelten Nutzer")));
        assertTrue(heard.contains(office.getAccount()));
        // The state message above already shows the office handled the message, so a short 500 ms
        // poll suffices; null means the card never reached the handler.
        assertNull(cards.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    void incomingMessagesAreDecryptedVerifiedAcknowledgedAndReplaysDropped() throws Exception {
        // Both services are stopped and the message adapters are driven directly, so the test
        // itself triggers each inbox fetch.
        patient.shutdown();
        office.shutdown();
        PappAccount sender = patient.getAccount();
        PappAccount receiver = office.getAccount();
        // Instead of a handshake, a COUPLED record holding the receiver's certificate goes
        // straight into the sender's stores, with the receiver as local and the sender as remote
        // account.
        patientStores.store(new Coupling(receiver.getIdentifier(), sender.getIdentifier(), UUID.randomUUID(),
                (X509Certificate) receiver.getPrivateKey().getCertificate(), CouplingState.COUPLED));
        PappServerMessagesAdapter senderMessages = messagesAdapter(patientStores);
        PappServerMessagesAdapter receiverMessages = messagesAdapter(officeStores);

        senderMessages.sendMessage(sender, card(sender, receiver, "einmalig"));
        senderMessages.sendMessage(sender, card(sender, receiver, "einmalig"));
        // The forger shares the sender's id, login, address and password, so it can post as the
        // sender, but signs with a newly generated private key rather than the one behind the
        // sender's certificate.
        PappAccount forger = PappAccount.getBuilder().firstname(null).lastname(null).login(sender.getLogin())
                .address(sender.getAddress()).privateKey(KeyUtils.generateNewPrivateKey())
                .identifier(sender.getIdentifier()).password(sender.getCredentials().getPassword()).build();
        senderMessages.sendMessage(forger, card(sender, receiver, "gefälscht"));

        // Of three posted messages, only one comes through: the repeated nonce einmalig is dropped
        // as a replay and the forged copy fails verification. The body is the fixed Röteln text
        // that card always sets.
        Collection<PappMessageDTO> received = receiverMessages.findNewIncomingMessages(receiver);
        assertEquals(1, received.size());
        PappMessageDTO message = received.iterator().next();
        assertArrayEquals("Röteln".getBytes(StandardCharsets.UTF_8), message.getBody());
        assertEquals(VaccinationCard.class, message.getMessageHeader().getMetadata(KnownMetadata.TYPE).orElseThrow());
        assertEquals(1, inboxSize(receiver));

        // The receiver answered the accepted message, so the sender's single new message comes
        // from the receiver's id; fetching it must leave the receiver's inbox count at one.
        Collection<PappMessageDTO> acks = senderMessages.findNewIncomingMessages(sender);
        assertEquals(1, acks.size());
        assertEquals(receiver.getIdentifier(), acks.iterator().next().getMessageHeader().getSenderId());
        assertEquals(1, inboxSize(receiver));
    }

    /**
     * Reads the raw server listing with the account's own credentials through a fresh base
     * adapter; orElseThrow throws rather than returning 0 when the result or its embedded part is
     * empty.
     */
    private static int inboxSize(PappAccount account) {
        return new PappServerBaseAdapter(SERVER_URL, API_KEY)
                .getRequest("/messages/findIncomingMessages", account.getCredentials(), PappMessagesResourceContainer.class)
                .flatMap(PappMessagesResourceContainer::getEmbedded).orElseThrow().getContent().size();
    }
}
