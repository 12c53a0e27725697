/*
 * Checks coupling rules against the server by setting up couplings directly in the stores and by
 * sending hand-built protocol messages. One side runs the real service while the other is driven
 * step by step. The tests cover an office refusing a revealed secret whose hash does not match,
 * and a send marking a coupling WRONG_CERT when the receiver's certificate differs from the stored
 * one. They also cover a failed start leaving the account DISABLED.
 */
package de.valvitec.papp;

import de.papp.model.content.ContentXmlConverter;
import de.papp.model.content.HandshakeRequest;
import de.papp.model.content.HandshakeVerificationRequest;
import de.papp.model.content.PappCouplingV2Request;
import de.papp.model.messages.PappMessageDTO;
import de.papp.model.messages.PappMessageHeader;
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
import de.valvitec.papp.api.model.PappAccountStateType;
import de.valvitec.papp.impl.PappServerMessagesAdapter;
import de.valvitec.papp.server.util.KeyUtils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import static de.valvitec.papp.PappTestSupport.SERVER_URL;
import static de.valvitec.papp.PappTestSupport.await;
import static de.valvitec.papp.PappTestSupport.builder;
import static de.valvitec.papp.PappTestSupport.card;
import static de.valvitec.papp.PappTestSupport.messagesAdapter;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CouplingRulesTest {
    private final MemoryStores patientStores = new MemoryStores();
    private final MemoryStores officeStores = new MemoryStores();

    /**
     * Registers and shuts down at once, so the account exists on the server with no poller and can
     * be driven through adapters.
     */
    private PappAccount registered(MemoryStores stores, Role role) {
        PappService service = builder(SERVER_URL, stores, new PappMessageHandler() {}).registerNewAccount(Set.of(role));
        service.shutdown();
        return service.getAccount();
    }

    /**
     * Writes the content as XML and sends it with a fresh random nonce and the content's class as
     * TYPE metadata.
     */
    private static void send(PappServerMessagesAdapter messages, PappAccount sender, UUID receiverId, Object content) {
        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        new ContentXmlConverter().write(xml, content);
        messages.sendMessage(sender, PappMessageDTO.builder().receive(receiverId)
                .header(PappMessageHeader.builder().sender(sender.getIdentifier()).nounce(UUID.randomUUID().toString())
                        .addMetadata(KnownMetadata.TYPE, content.getClass()).build())
                .body(xml.toByteArray()).attachments(new ArrayList<>()).build());
    }

    @Test
    void officeRejectsRevealedSecretThatDoesNotMatchItsHash() throws Exception {
        PappAccount patient = registered(patientStores, Role.PATIENT);
        List<PappCouplingV2Request> requests = new CopyOnWriteArrayList<>();
        PappService office = builder(SERVER_URL, officeStores, new PappMessageHandler() {
            @Override
            public void onCouplingRequestReceived(PappCouplingV2Request request) {
                requests.add(request);
            }
        }).registerNewAccount(Set.of(Role.OFFICE));
        UUID officeId = office.getAccount().getIdentifier();
        UUID couplingId = UUID.randomUUID();
        // A patient-side coupling holding the office certificate, in the state of waiting for the
        // handshake response, as if the patient had started the handshake.
        patientStores.store(new Coupling(officeId, patient.getIdentifier(), couplingId,
                (X509Certificate) office.getAccount().getPrivateKey().getCertificate(), CouplingState.PATIENTSTATE_HANDSHAKE_RESPONSE_AWAIT));
        PappServerMessagesAdapter messages = messagesAdapter(patientStores);
        try {
            // The request carries only the SHA-512 hex of the secret "richtig"; the verification
            // below reveals "falsch", whose hash differs.
            send(messages, patient, officeId, new HandshakeRequest(couplingId, "Max", "Muster", "01.02.1980",
                    Base64.getEncoder().encodeToString(patient.getPrivateKey().getCertificate().getEncoded()),
                    KeyUtils.sha512Hash("richtig".getBytes(StandardCharsets.UTF_8))));
            // Waits until the office has stored the coupling and moved it on; the birthday, sent
            // as day.month.year, is stored in ISO form.
            await(() -> officeStores.find(couplingId).map(c -> c.getState() == CouplingState.OFFICESTATE_AWAIT_VERIFICATION_REQUEST_FROM_PATIENT).orElse(false));
            assertEquals("1980-02-01", officeStores.find(couplingId).orElseThrow().getBirthday().orElseThrow().toString());

            send(messages, patient, officeId, new HandshakeVerificationRequest(couplingId, "falsch"));
            // The mismatch shows only as a state message on the office account: no coupling
            // request reaches the handler and the coupling keeps its state.
            await(() -> office.getAccount().getState().getStateMessages().stream().anyMatch(m -> m.contains("hash(a) != a_hash")));
            assertTrue(requests.isEmpty());
            assertEquals(CouplingState.OFFICESTATE_AWAIT_VERIFICATION_REQUEST_FROM_PATIENT, officeStores.find(couplingId).orElseThrow().getState());
        } finally {
            office.shutdown();
        }
    }

    @Test
    void sendingAfterTheReceiverCertificateChangedMarksCouplingWrongCert() {
        PappAccount patient = registered(patientStores, Role.PATIENT);
        PappAccount office = registered(officeStores, Role.OFFICE);
        // Stored with the patient's own certificate, not the office's, so it differs from the
        // office certificate the server holds.
        Coupling coupling = new Coupling(office.getIdentifier(), patient.getIdentifier(), UUID.randomUUID(),
                (X509Certificate) patient.getPrivateKey().getCertificate(), CouplingState.COUPLED);
        patientStores.store(coupling);

        PappException changed = assertThrows(PappException.class, () -> messagesAdapter(patientStores).sendMessage(patient, card(patient, office, "n")));
        assertEquals(PappExceptionType.PAPP_CERTIFICATE_HAS_CHANGED, changed.getType().orElseThrow());
        // Beyond the exception, the same Coupling object is set to WRONG_CERT in place.
        assertEquals(CouplingState.WRONG_CERT, coupling.getState());
    }

    @Test
    void failedStartDisablesAccountAndLeavesNoRunningService() {
        PappAccount account = registered(patientStores, Role.PATIENT);
        String password = account.getCredentials().getPassword();
        // With a wrong password, start must fail with Forbidden and mark the account DISABLED.
        account.setPassword("falsch");
        PappException refused = assertThrows(PappException.class,
                () -> builder(SERVER_URL, patientStores, new PappMessageHandler() {}).withExistingAccount(account));
        assertEquals(PappExceptionType.Forbidden, refused.getType().orElseThrow());
        assertEquals(PappAccountStateType.DISABLED, account.getState().getType());

        account.setPassword(password);
        // With the right password a new start succeeds and sets RUNNING again, which the immediate
        // shutdown leaves in place.
        builder(SERVER_URL, patientStores, new PappMessageHandler() {}).withExistingAccount(account).shutdown();
        assertEquals(PappAccountStateType.RUNNING, account.getState().getType());
    }
}
