/*
 * Gives the tests one server stub, started once when the class is initialized and shared by all of
 * them, plus factories that wire services and message adapters to it with the same API key. Each
 * simulated client gets its own MemoryStores, a single in-memory object that the factories plug in
 * as every store the client needs, so a test can inspect or change one side's couplings directly.
 * A polling wait covers the server round trips whose effects appear later.
 */
package de.valvitec.papp;

import de.papp.model.content.VaccinationCard;
import de.papp.model.messages.PappMessageDTO;
import de.papp.model.messages.PappMessageHeader;
import de.papp.model.messages.metadata.KnownMetadata;
import de.papp.server.PappServerStub;
import de.valvitec.papp.api.PappMessageHandler;
import de.valvitec.papp.api.model.Coupling;
import de.valvitec.papp.api.model.NounceId;
import de.valvitec.papp.api.model.PappAccount;
import de.valvitec.papp.api.stores.AccountStore;
import de.valvitec.papp.api.stores.CouplingStore;
import de.valvitec.papp.api.stores.NonceStore;
import de.valvitec.papp.api.stores.TmpFileFactory;
import de.valvitec.papp.impl.PappServerBaseAdapter;
import de.valvitec.papp.impl.PappServerMessagesAdapter;
import de.valvitec.papp.impl.PappServerUserAdapter;
import de.valvitec.papp.impl.PappServiceFactory;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * One server replacement for all tests, and the stores a caller hands in, kept in memory.
 */
public final class PappTestSupport {
    public static final String API_KEY = "test-api-key";
    /**
     * Static fields initialize in textual order, and SERVER_URL reads SERVER, so SERVER must stay
     * declared above it or it would still be null there.
     */
    public static final PappServerStub SERVER = startServer();
    public static final URL SERVER_URL = url(SERVER.getUrl());

    private PappTestSupport() {}

    /**
     * The checked IOException is rethrown unchecked so the call can sit in a static field
     * initializer.
     */
    public static PappServerStub startServer() {
        try {
            return new PappServerStub(0, API_KEY);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * MalformedURLException is an IOException, so a bad URL surfaces as UncheckedIOException.
     */
    public static URL url(String url) {
        try {
            return new URL(url);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The one stores object serves as the service's nonce, account, temp-file and coupling store;
     * the returned builder stage is the one the tests finish with registerNewAccount.
     */
    public static PappServiceFactory.PappServiceBuilder.PappServiceBuilder6 builder(URL url, MemoryStores stores, PappMessageHandler handler) {
        return PappServiceFactory.builder().url(url).nonceStore(stores).accountStore(stores).tmpFileFactory(stores)
                .messageHandler(handler).couplingStore(stores).apiKey(API_KEY);
    }

    public static PappServerUserAdapter userAdapter(MemoryStores stores) {
        return new PappServerUserAdapter(new PappServerBaseAdapter(SERVER_URL, API_KEY), stores);
    }

    /**
     * Each call builds a new base adapter, shared by the user adapter and the messages adapter,
     * and passes the same stores object for all three store arguments.
     */
    public static PappServerMessagesAdapter messagesAdapter(MemoryStores stores) {
        PappServerBaseAdapter base = new PappServerBaseAdapter(SERVER_URL, API_KEY);
        return new PappServerMessagesAdapter(new PappServerUserAdapter(base, stores), base, stores, stores, stores);
    }

    /**
     * Checks about every 50 ms and fails the test once more than 20 seconds have passed; an
     * exception from the condition propagates at once. If interrupted, the flag is set again and
     * the loop continues, so later sleeps throw immediately and the loop runs without pausing
     * until the condition or the deadline.
     */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met in time");
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * True only if a live thread carries exactly the name Papp-Messages-Service [id] for this
     * account.
     */
    public static boolean pollerRuns(PappAccount account) {
        String name = String.format("Papp-Messages-Service [%s]", account.getIdentifier());
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals(name) && t.isAlive());
    }

    /**
     * A vaccination card message; without a nonce it passes the replay check each time.
     */
    public static PappMessageDTO card(PappAccount sender, PappAccount receiver, String nonce) {
        // The nonce argument only fills the header; the body is always the same UTF-8 Röteln
        // bytes, so two calls with the same nonce give messages that differ in no field set here.
        return PappMessageDTO.builder().receive(receiver.getIdentifier())
                .header(PappMessageHeader.builder().sender(sender.getIdentifier()).nounce(nonce)
                        .addMetadata(KnownMetadata.TYPE, VaccinationCard.class).build())
                .body("Röteln".getBytes(StandardCharsets.UTF_8)).attachments(new ArrayList<>()).build();
    }

    /**
     * Concurrent collections throughout, so calls from several threads need no locking.
     */
    public static class MemoryStores implements AccountStore, CouplingStore, NonceStore, TmpFileFactory {
        /**
         * Public so tests can see every saved account and created file, in call order and with
         * duplicates kept.
         */
        public final List<PappAccount> savedAccounts = new CopyOnWriteArrayList<>();
        public final List<File> tmpFiles = new CopyOnWriteArrayList<>();
        /**
         * Keyed by coupling id: storing an existing id replaces that entry, and invalidating a
         * coupling that was never stored changes nothing.
         */
        private final Map<UUID, Coupling> couplings = new ConcurrentHashMap<>();
        private final Set<NounceId> nonces = ConcurrentHashMap.newKeySet();

        @Override
        public void saveAccount(PappAccount account) {
            savedAccounts.add(account);
        }

        /**
         * Linear scan for the local and remote pair; if several match, the first follows the map's
         * iteration order, which is unspecified.
         */
        @Override
        public Optional<Coupling> find(UUID localAccountId, UUID remoteUserId) {
            return couplings.values().stream()
                    .filter(c -> c.getLocalAccountId().equals(localAccountId) && c.getRemotePappUserId().equals(remoteUserId))
                    .findFirst();
        }

        @Override
        public Optional<Coupling> find(UUID couplingId) {
            // A missing id gives an empty Optional, while a null id makes ConcurrentHashMap throw
            // NullPointerException.
            return Optional.ofNullable(couplings.get(couplingId));
        }

        @Override
        public void store(Coupling coupling) {
            couplings.put(coupling.getCouplingId(), coupling);
        }

        @Override
        public void invalidate(Coupling coupling) {
            couplings.remove(coupling.getCouplingId());
        }

        @Override
        public void store(NounceId nonceId) {
            nonces.add(nonceId);
        }

        /**
         * A nonce counts as seen once store has been called with an equal NounceId; the set never
         * shrinks.
         */
        @Override
        public boolean isStored(NounceId nonceId) {
            return nonces.contains(nonceId);
        }

        @Override
        public File createTmpFile() {
            try {
                // The file is marked for deletion at JVM exit and recorded in tmpFiles; a failure
                // to create it is rethrown unchecked.
                File file = File.createTempFile("papp", ".tmp");
                file.deleteOnExit();
                tmpFiles.add(file);
                return file;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
