/*
 * Integration tests of the account jobs against the server at SERVER_URL. They cover registering,
 * starting an existing account, profile updates, shutdown and the one-service-per-account rule,
 * the user directory, password change and deletion, and the mapping of server errors to
 * PappExceptionType. Most tests work through a running PappService and then check the server's
 * copy with the user or base adapter. Most also shut down the services they start, often in
 * finally blocks, so their pollers stop.
 */
package de.valvitec.papp;

import de.papp.model.user.PappUserDTO;
import de.papp.model.user.Role;
import de.papp.server.PappServerStub;
import de.valvitec.papp.PappTestSupport.MemoryStores;
import de.valvitec.papp.api.PappMessageHandler;
import de.valvitec.papp.api.PappService;
import de.valvitec.papp.api.exception.PappException;
import de.valvitec.papp.api.exception.PappExceptionType;
import de.valvitec.papp.api.model.PappAccount;
import de.valvitec.papp.api.model.PappAccountStateType;
import de.valvitec.papp.api.model.RemotePappUser;
import de.valvitec.papp.impl.PappServerBaseAdapter;
import de.valvitec.papp.impl.PappServerUserAdapter;
import de.valvitec.papp.impl.PappServiceFactory;
import de.valvitec.papp.server.model.hateoas.Page;
import de.valvitec.papp.server.util.KeyUtils;

import java.net.URL;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import static de.valvitec.papp.PappTestSupport.API_KEY;
import static de.valvitec.papp.PappTestSupport.SERVER_URL;
import static de.valvitec.papp.PappTestSupport.await;
import static de.valvitec.papp.PappTestSupport.builder;
import static de.valvitec.papp.PappTestSupport.pollerRuns;
import static de.valvitec.papp.PappTestSupport.userAdapter;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AccountJobsTest {
    /**
     * JUnit Jupiter makes a new test instance per method by default, so each test starts with
     * empty stores and savedAccounts holds only its own accounts.
     */
    private final MemoryStores stores = new MemoryStores();
    private final PappMessageHandler handler = new PappMessageHandler() {};

    private PappService register(Role role) {
        return builder(SERVER_URL, stores, handler).registerNewAccount(Set.of(role));
    }

    /**
     * A PappException without a type compares as null and fails the check.
     */
    private static void assertFails(PappExceptionType type, Executable executable) {
        assertEquals(type, assertThrows(PappException.class, executable).getType().orElse(null));
    }

    @Test
    void registerCreatesUserWithCertificateSavesAccountAndPolls() throws Exception {
        PappService service = register(Role.PATIENT);
        PappAccount account = service.getAccount();
        try {
            // By the time registerNewAccount returns, the account is saved, RUNNING and polled.
            assertTrue(stores.savedAccounts.contains(account));
            assertEquals(PappAccountStateType.RUNNING, account.getState().getType());
            assertTrue(pollerRuns(account));
            PappServerUserAdapter users = userAdapter(stores);
            // The server must hold the same user id under the login, and the certificate of the
            // local private key.
            assertEquals(account.getIdentifier(), users.findUserByLogin(account.getCredentials(), account.getLogin()).orElseThrow().getIdentifier());
            assertArrayEquals(account.getPrivateKey().getCertificate().getEncoded(),
                    users.getRemotePappUsersOnlinePublicCert(account.getCredentials(), account.getIdentifier()).getEncoded());

            // Same login, address and key with another password; registering it must fail with
            // UserExists.
            PappAccount sameLogin = PappAccount.getBuilder().firstname(null).lastname(null).login(account.getLogin())
                    .address(account.getAddress()).privateKey(account.getPrivateKey()).password("anders").build();
            assertFails(PappExceptionType.UserExists, () -> users.register(sameLogin));
        } finally {
            service.shutdown();
        }
    }

    @Test
    void existingAccountUploadsCertificateAndTakesProfileFromServer() throws Exception {
        PappService registered = register(Role.OFFICE);
        PappAccount original = registered.getAccount();
        original.setCompany("Praxis Sonnenschein");
        // The company set here reaches the server before the service stops, so the restart below
        // can read it back.
        registered.update(original);
        registered.shutdown();

        // Local names and a newly generated key, both unlike the server's copy of this login.
        PappAccount sameLogin = PappAccount.getBuilder().firstname("lokal").lastname("lokal").login(original.getLogin())
                .address(original.getAddress()).privateKey(KeyUtils.generateNewPrivateKey())
                .password(original.getCredentials().getPassword()).build();
        PappService service = builder(SERVER_URL, stores, handler).withExistingAccount(sameLogin);
        try {
            // withExistingAccount takes the id and profile from the server, overwriting the local
            // names, while the server takes the new certificate from the local key.
            assertEquals(original.getIdentifier(), sameLogin.getIdentifier());
            assertEquals("anonym", sameLogin.getFirstName().orElseThrow());
            assertEquals("Praxis Sonnenschein", sameLogin.getCompany().orElseThrow());
            assertArrayEquals(sameLogin.getPrivateKey().getCertificate().getEncoded(), userAdapter(stores)
                    .getRemotePappUsersOnlinePublicCert(sameLogin.getCredentials(), sameLogin.getIdentifier()).getEncoded());
        } finally {
            service.shutdown();
        }
    }

    @Test
    void updateChangesProfileOnServerAndInStore() {
        PappService service = register(Role.PATIENT);
        PappAccount account = service.getAccount();
        try {
            account.setFirstName("Erika");
            account.setMail("erika@example.org");
            // Cleared so the check below proves that update itself saved the account.
            stores.savedAccounts.clear();
            service.update(account);
            RemotePappUser onServer = userAdapter(stores).findUserById(account.getCredentials(), account.getIdentifier()).orElseThrow();
            assertEquals("Erika", onServer.getFirstName().orElseThrow());
            assertEquals("erika@example.org", onServer.getMail().orElseThrow());
            assertTrue(stores.savedAccounts.contains(account));
        } finally {
            service.shutdown();
        }
    }

    @Test
    void shutdownEndsPollingAndOnlyOneServicePerAccountRuns() {
        PappService service = register(Role.PATIENT);
        PappAccount account = service.getAccount();
        // Kept so the same builder can start the account again after shutdown.
        PappServiceFactory.PappServiceBuilder.PappServiceBuilder6 again = builder(SERVER_URL, stores, handler);
        assertFails(PappExceptionType.SERVICES_ALREADY_RUNNING, () -> again.withExistingAccount(account));

        // Timed from before shutdown: polling must stop within 10 seconds.
        long start = System.currentTimeMillis();
        service.shutdown();
        await(() -> !pollerRuns(account));
        assertTrue(System.currentTimeMillis() - start < 10_000);

        // Once the first service is down, the same account may start again.
        PappService restarted = again.withExistingAccount(account);
        assertTrue(pollerRuns(account));
        restarted.shutdown();
    }

    @Test
    void directoryFindsUsersTheServerHolds() {
        PappService patient = register(Role.PATIENT);
        PappService office = register(Role.OFFICE);
        patient.shutdown();
        office.shutdown();
        PappAccount account = patient.getAccount();
        UUID officeId = office.getAccount().getIdentifier();
        PappServerUserAdapter users = userAdapter(stores);

        assertEquals(office.getAccount().getLogin(), users.findUserById(account.getCredentials(), officeId).orElseThrow().getLogin());
        assertTrue(users.findUserById(account.getCredentials(), UUID.randomUUID()).isEmpty());
        // The ampersand and equals sign must stay part of the login in the lookup, which still
        // finds nobody.
        assertTrue(users.findUserByLogin(account.getCredentials(), "niemand&so=").isEmpty());

        // With one user per page, totalPages equals totalElements; for example, 5 users give 5
        // pages. Two users were just registered, so there are at least 2.
        Page<RemotePappUser> first = users.findAll(account.getCredentials(), 0, 1);
        assertEquals(1, first.getContent().size());
        assertTrue(first.getTotalElements() >= 2);
        assertEquals(first.getTotalElements(), first.getTotalPages());
        Page<RemotePappUser> second = users.findAll(account.getCredentials(), 1, 1);
        assertEquals(1, second.getNumber());
        assertFalse(first.getContent().get(0).equals(second.getContent().get(0)));

        // Characters 4 to 11 of the office login; the login must be at least 12 characters long or
        // substring throws. The fragment finds the office first under OFFICE, and nothing under
        // PATIENT.
        String fragment = office.getAccount().getLogin().substring(4, 12);
        assertEquals(officeId, users.findUserByRoleAndTextFragment(account.getCredentials(), Role.OFFICE, fragment).get(0).getIdentifier());
        assertTrue(users.findUserByRoleAndTextFragment(account.getCredentials(), Role.PATIENT, fragment).isEmpty());
    }

    @Test
    void accountAdministration() {
        PappService service = register(Role.PATIENT);
        service.shutdown();
        PappAccount account = service.getAccount();
        PappServerBaseAdapter base = new PappServerBaseAdapter(SERVER_URL, API_KEY);
        PappServerUserAdapter users = new PappServerUserAdapter(base, stores);

        assertEquals(account.getIdentifier(), base.getLoggedInUser(account).orElseThrow().getIdentifier());
        assertEquals(account.getIdentifier(), users.loginViaSessionCookie(account.getCredentials()).orElseThrow().getIdentifier());

        users.changeUserPassword(account, "neues-passwort");
        // The account object still holds the old password, so login fails until setPassword below.
        assertTrue(base.getLoggedInUser(account).isEmpty());
        account.setPassword("neues-passwort");
        assertEquals(account.getLogin(), base.getLoggedInUser(account).orElseThrow().getLogin());

        users.deleteUser(account);
        assertTrue(base.getLoggedInUser(account).isEmpty());
    }

    @Test
    void adaptersMapServerErrors() {
        // Every store and the handler are valid; only the API key is wrong, so the Forbidden comes
        // from it.
        PappServiceFactory.PappServiceBuilder.PappServiceBuilder6 wrongKey = PappServiceFactory.builder().url(SERVER_URL)
                .nonceStore(stores).accountStore(stores).tmpFileFactory(stores).messageHandler(handler).couplingStore(stores)
                .apiKey("falsch");
        assertFails(PappExceptionType.Forbidden, () -> wrongKey.registerNewAccount(Set.of(Role.PATIENT)));

        PappService registered = register(Role.PATIENT);
        registered.shutdown();
        // A path id that is not a UUID maps to UnknownError, with the path in the message.
        PappException general = assertThrows(PappException.class, () -> new PappServerBaseAdapter(SERVER_URL, API_KEY)
                .request("/users/keine-uuid", "GET", registered.getAccount().getCredentials(), null, PappUserDTO.class));
        assertEquals(PappExceptionType.UnknownError, general.getType().orElseThrow());
        assertTrue(general.getMessage().contains("keine-uuid"));

        // A server of this test's own, stopped below to cut the running service off.
        PappServerStub server = PappTestSupport.startServer();
        URL url = PappTestSupport.url(server.getUrl());
        PappService service = builder(url, stores, handler).registerNewAccount(Set.of(Role.PATIENT));
        server.stop();
        // The running service must notice the outage on its own and flag its account; a new
        // registration at the dead URL then fails with NoConnection.
        await(() -> service.getAccount().getState().hasConnectionError());
        assertFails(PappExceptionType.NoConnection, () -> builder(url, stores, handler).registerNewAccount(Set.of(Role.PATIENT)));
    }
}
