/*
 * Runs a patient and an office against one server, each as a newly registered account with its own
 * in-memory store. The patient starts a handshake, and the office handler finds the coupling by
 * the request's id and accepts it with the request's TAN. main then waits for the coupling and
 * sends a vaccination card. It waits for the office handler to release a latch when the card
 * arrives, then shuts both services down.
 */
package de.valvitec.papp.example;

import de.papp.model.content.PappCouplingV2Request;
import de.papp.model.user.Role;
import de.valvitec.papp.api.PappMessageHandler;
import de.valvitec.papp.api.PappService;
import de.valvitec.papp.api.model.Coupling;
import de.valvitec.papp.api.model.CouplingState;
import de.valvitec.papp.api.model.NounceId;
import de.valvitec.papp.api.model.PappUser;
import de.valvitec.papp.api.stores.CouplingStore;
import de.valvitec.papp.api.stores.NonceStore;
import de.valvitec.papp.impl.PappServiceFactory;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A patient couples with an office and sends it a vaccination card.
 * Arguments: the server's URL and API key.
 */
public class PappExample {
    /**
     * Couplings and nonces of one account, kept in memory.
     */
    static class MemoryStore implements CouplingStore, NonceStore {
        /**
         * Keyed by coupling id, so storing an id that is already present replaces the older entry.
         */
        private final Map<UUID, Coupling> couplings = new ConcurrentHashMap<>();
        private final Set<NounceId> nonces = ConcurrentHashMap.newKeySet();

        /**
         * Scans all couplings; if several match, which one is returned is undefined.
         */
        public Optional<Coupling> find(UUID localId, UUID remoteId) {
            return couplings.values().stream().filter(c -> c.getLocalAccountId().equals(localId) && c.getRemotePappUserId().equals(remoteId)).findFirst();
        }

        public Optional<Coupling> find(UUID couplingId) {
            return Optional.ofNullable(couplings.get(couplingId));
        }

        public void store(Coupling coupling) {
            couplings.put(coupling.getCouplingId(), coupling);
        }

        public void invalidate(Coupling coupling) {
            couplings.remove(coupling.getCouplingId());
        }

        public void store(NounceId nonceId) {
            nonces.add(nonceId);
        }

        public boolean isStored(NounceId nonceId) {
            return nonces.contains(nonceId);
        }
    }

    /**
     * The account store ignores every account, so the new account is not kept after the program
     * ends; one MemoryStore serves as both the nonce store and the coupling store.
     */
    static PappService start(URL url, String apiKey, Role role, PappMessageHandler handler) {
        MemoryStore store = new MemoryStore();
        return PappServiceFactory.builder().url(url).nonceStore(store).accountStore(account -> { })
                .tmpFileFactory(() -> {
                    try {
                        return File.createTempFile("papp", ".tmp");
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                })
                .messageHandler(handler).couplingStore(store).apiKey(apiKey).registerNewAccount(Set.of(role));
    }

    public static void main(String[] args) throws Exception {
        URL url = new URL(args[0]);
        CountDownLatch cardArrived = new CountDownLatch(1);
        // A one-element array lets the handler reach the office service, which exists only once
        // start returns.
        PappService[] office = new PappService[1];
        office[0] = start(url, args[1], Role.OFFICE, new PappMessageHandler() {
            @Override
            public void onCouplingRequestReceived(PappCouplingV2Request request) {
                System.out.println("Praxis: Kopplungsanfrage mit TAN " + request.getTan());
                // With no coupling of that id in the office store, orElseThrow throws inside the
                // handler and nothing is accepted.
                Coupling coupling = office[0].getCouplingStore().find(UUID.fromString(request.getCouplingId())).orElseThrow();
                office[0].acceptCoupling(coupling, request.getTan());
            }

            @Override
            public void onVaccinationCardReceived(PappUser sendingUser, String cardContent) {
                System.out.println("Praxis: Impfpass von " + sendingUser.getIdentifier() + ": " + cardContent);
                cardArrived.countDown();
            }
        });
        PappService patient = start(url, args[1], Role.PATIENT, new PappMessageHandler() { });
        UUID officeId = office[0].getAccount().getIdentifier();

        patient.initiatePatientHandshake(officeId);
        Coupling coupling = patient.getCouplingStore().find(patient.getAccount().getIdentifier(), officeId).orElseThrow();
        // At most 200 waits of 100 ms, about 20 seconds. The loop rereads the one object found
        // above, so it ends early only if that object's state changes; after the limit main goes
        // on regardless.
        for (int i = 0; i < 200 && coupling.getState() != CouplingState.COUPLED; i++) {
            Thread.sleep(100);
        }
        System.out.println("Patient: Kopplung " + coupling.getCouplingId() + " ist " + coupling.getState());

        patient.sendPatientVaccinationCard(officeId, "Masern 12.03.2021, Tetanus 02.05.2019");
        // false if no card arrived within 20 seconds.
        System.out.println(cardArrived.await(20, TimeUnit.SECONDS) ? "Impfpass angekommen." : "Kein Impfpass angekommen.");
        patient.shutdown();
        office[0].shutdown();
    }
}
