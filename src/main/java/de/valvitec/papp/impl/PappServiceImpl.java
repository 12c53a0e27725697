package de.valvitec.papp.impl;

import de.valvitec.papp.api.PappMessageHandler;
import de.valvitec.papp.api.PappService;
import de.valvitec.papp.api.exception.PappException;
import de.valvitec.papp.api.exception.PappExceptionType;
import de.valvitec.papp.api.model.Coupling;
import de.valvitec.papp.api.model.CouplingState;
import de.valvitec.papp.api.model.PappAccount;
import de.valvitec.papp.api.model.PappAddress;
import de.valvitec.papp.api.model.RemotePappUser;
import de.valvitec.papp.api.stores.AccountStore;
import de.valvitec.papp.api.stores.CouplingStore;
import de.valvitec.papp.api.stores.NonceStore;
import de.valvitec.papp.api.stores.TmpFileFactory;
import de.valvitec.papp.server.util.KeyUtils;
import de.papp.model.common.PappType;
import de.papp.model.content.CertificateType;
import de.papp.model.user.Role;

import java.io.InputStream;
import java.net.URL;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.jetbrains.annotations.NotNull;
import org.joda.time.LocalDate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs messaging for a single account. At most one service per account may run at a time, tracked
 * in a static map keyed by the account.
 */
public class PappServiceImpl implements PappService {

    @NotNull
    private final Logger log = LoggerFactory.getLogger(getClass());
    /**
     * An entry is added only at the end of a constructor that completes and is removed in
     * shutdown. A constructor that throws leaves no entry, so starting again for the same account
     * is possible.
     */
    @NotNull
    private final static Map<PappAccount, PappService> RUNNING_SERVICES = new HashMap<>();
    @NotNull
    private final URL serverUrl;
    @NotNull
    private final NonceStore nonceStore;
    @NotNull
    private final AccountStore accountStore;
    @NotNull
    private final CouplingStore couplingStore;
    @NotNull
    private final TmpFileFactory fileFactory;
    @NotNull
    private final PappServerUserAdapter userAdapter;
    @NotNull
    private final PappServerMessagesAdapter pappServerMessagesAdapter;
    @NotNull
    private final PappMessagesService pappMessagesService;
    private final PappAccount account;
    private final PappType pappType;
    private final String apiKey;

    private PappServiceImpl(@NotNull URL serverUrl, @NotNull NonceStore nonceStore, @NotNull AccountStore accountStore,
                            @NotNull TmpFileFactory fileFactory, @NotNull PappAccount account,
                            @NotNull PappType pappType, @NotNull CouplingStore couplingStore,
                            @NotNull PappMessageHandler handler, @NotNull String apiKey, boolean doRegister) {
        this.serverUrl = serverUrl;
        this.nonceStore = nonceStore;
        this.accountStore = accountStore;
        this.couplingStore = couplingStore;
        this.fileFactory = fileFactory;
        this.account = account;
        this.pappType = pappType;
        this.apiKey = apiKey;
        log.info("Starting Papp-Service for accound-id {}", account.getIdentifier());
        // Checked before any server call, so a duplicate start neither registers nor uploads a
        // certificate again.
        if (RUNNING_SERVICES.containsKey(account)) {
            throw new PappException(PappExceptionType.SERVICES_ALREADY_RUNNING);
        }
        PappServerBaseAdapter pappServerBaseAdapter = new PappServerBaseAdapter(serverUrl, apiKey);
        userAdapter = new PappServerUserAdapter(pappServerBaseAdapter, accountStore);
        // New accounts are created on the server, which also uploads the certificate. Existing
        // accounts upload the certificate first, then refresh their profile from the server by
        // login.
        if (doRegister) {
            userAdapter.register(account);
        } else {
            userAdapter.updatePublicKey(account);
            // If no user matches the login, local fields stay unchanged. If one matches, server
            // values overwrite local ones, and absent optional values become null, clearing the
            // local value.
            RemotePappUser remotePappUser = userAdapter.findUserByLogin(account.getCredentials(), account.getLogin()).orElse(null);
            if (remotePappUser != null) {
                account.setIdentifier(remotePappUser.getIdentifier());
                account.setFirstName(remotePappUser.getFirstName().orElse(null));
                account.setLastName(remotePappUser.getLastName().orElse(null));
                account.setCompany(remotePappUser.getCompany().orElse(null));
                account.setAddress(remotePappUser.getAddress());
                account.setBirthday(remotePappUser.getBirthday().orElse(null));
                account.setFaxNumber(remotePappUser.getFaxNumber().orElse(null));
                account.setPhoneNumber(remotePappUser.getPhoneNumber().orElse(null));
                account.setMail(remotePappUser.getMail().orElse(null));
            }
        }
        if (Security.getProperty("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        pappServerMessagesAdapter = new PappServerMessagesAdapter(userAdapter, pappServerBaseAdapter,
                couplingStore, nonceStore, fileFactory);
        pappMessagesService = new PappMessagesService(account, pappServerBaseAdapter,
                pappServerMessagesAdapter, userAdapter, couplingStore, pappType, handler);
        // Registered last, so the map only ever holds services whose constructor finished.
        RUNNING_SERVICES.put(account, this);
    }

    @Override
    public void shutdown() {
        log.info("Shutdown request for Papp-Service accound-id {}", account.getIdentifier());
        // Messaging is stopped before the entry is removed, so a new service for this account
        // cannot start while the old one is still shutting down on this thread.
        pappMessagesService.shutdown();
        RUNNING_SERVICES.remove(account);
        log.info("Shutdown Papp-Service for accound-id {} complete", account.getIdentifier());
    }

    @Override
    @NotNull
    public PappAccount getAccount() {
        return account;
    }

    @Override
    @NotNull
    public CouplingStore getCouplingStore() {
        return couplingStore;
    }

    /**
     * The server's answer is not used. The account is saved locally even when the server returned
     * no user.
     */
    @Override
    public void update(@NotNull PappAccount pappUser) {
        userAdapter.updateAccount(pappUser);
        accountStore.saveAccount(pappUser);
    }

    @Override
    public void initiatePatientHandshake(@NotNull UUID receiver) {
        pappMessagesService.initiatePatientHandshake(receiver);
    }

    /**
     * Accepting is only allowed right after the patient's verification request and with the TAN
     * derived for this coupling. The state is set to COUPLED before the response is sent, so the
     * response carries the new state; if sending fails, the previous state is restored.
     */
    @Override
    public void acceptCoupling(@NotNull Coupling coupling, @NotNull String tan) {
        if (coupling.getState() != CouplingState.OFFICESTATE_RECEIVED_VERIFICATION_REQUEST_FROM_PATIENT) {
            throw new PappException(PappExceptionType.COUPLING_ERROR, "Cannot accept coupling, since state of coupling is " + coupling.getState());
        }
        if (!coupling.getTan().map(tan::equals).orElse(false)) {
            throw new PappException(PappExceptionType.COUPLING_ERROR, "Cannot accept coupling, since the TAN does not match");
        }
        coupling.setState(CouplingState.COUPLED);
        try {
            pappMessagesService.sendPatientHandshakeValidationResponseV2(coupling);
        } catch (RuntimeException e) {
            coupling.setState(CouplingState.OFFICESTATE_RECEIVED_VERIFICATION_REQUEST_FROM_PATIENT);
            throw e;
        }
    }

    /**
     * No state check here: a coupling in any state can be declined.
     */
    @Override
    public void declineCoupling(@NotNull Coupling coupling) {
        coupling.setState(CouplingState.OFFICESTATE_OFFICE_DECLINED_COUPLING);
        pappMessagesService.sendPatientHandshakeValidationResponseV2(coupling);
    }

    @Override
    public void sendPatientVaccinationCard(@NotNull UUID receiverId, @NotNull String xml) {
        pappMessagesService.sendPatientVCard(receiverId, xml);
    }

    @Override
    public void sendCertificate(@NotNull UUID receiverId, @NotNull CertificateType type, @NotNull InputStream pdf, @NotNull String code) {
        pappMessagesService.sendCertificate(receiverId, type, pdf, code);
    }

    /**
     * Creates a new PappAccount and returns the running {@link PappService} for it. After
     * the Service has finished its initialization, the account is saved in the provided {@link AccountStore}.
     *
     * This method must be used if you want to register an account.
     * It is meant to be used via the {@link PappServiceFactory}.
     * @param serverUrl
     *              The url of the papp Cloud.
     * @param nonceStore
     *              The {@link NonceStore} to use.
     * @param accountStore
     *              The {@link AccountStore} to use.
     * @param fileFactory
     *              The {@link TmpFileFactory} to use.
     * @return
     *              A {@link PappService} for the given {@link PappAccount}.
     */
    @NotNull
    public static PappService serviceWithNewPappAccount(@NotNull URL serverUrl,
                                                 @NotNull NonceStore nonceStore, @NotNull AccountStore accountStore,
                                                 @NotNull TmpFileFactory fileFactory, @NotNull CouplingStore couplingStore,
                                                 @NotNull PappMessageHandler handler, @NotNull PappType pappType,
                                                 @NotNull String apiKey, @NotNull Set<Role> roles) {
        // A new account starts with "anonym" names, an empty address, a fresh private key, and a
        // random UUID as both login and password. Only the roles come from the caller.
        PappAccount account = PappAccount.getBuilder()
                .firstname("anonym")
                .lastname("anonym")
                .login(UUID.randomUUID().toString())
                .address(new PappAddress(null, null, null, null))
                .privateKey(KeyUtils.generateNewPrivateKey())
                .roles(roles)
                .password(UUID.randomUUID().toString())
                .build();
        PappServiceImpl service = new PappServiceImpl(serverUrl, nonceStore, accountStore, fileFactory, account, pappType,
                couplingStore, handler, apiKey, true);
        // Saved after the constructor has registered the account and uploaded its certificate. The
        // listener is attached afterwards, so later changes to the account are persisted through
        // it.
        accountStore.saveAccount(account);
        account.addPappAccountListener(accountStore::saveAccount);
        return service;
    }

    /**
     * Returns the {@link PappService} for an already existing {@link PappAccount}. Changes to
     * the account are saved in the provided {@link AccountStore}.
     *
     * This method must be used if you have a {@link PappAccount} already registered in papp Cloud.
     * It is meant to be used via the {@link PappServiceFactory}.
     * @param serverUrl
     *              The url of the papp Cloud.
     * @param nonceStore
     *              The {@link NonceStore} to use.
     * @param accountStore
     *              The {@link AccountStore} to use.
     * @param fileFactory
     *              The {@link TmpFileFactory} to use.
     * @return
     *              A {@link PappService} for the given {@link PappAccount}.
     */
    @NotNull
    public static PappService serviceForExistingPappAccount(@NotNull URL serverUrl,
                                                     @NotNull NonceStore nonceStore, @NotNull AccountStore accountStore,
                                                     @NotNull TmpFileFactory fileFactory, @NotNull CouplingStore couplingStore,
                                                     @NotNull PappMessageHandler handler, @NotNull PappType pappType,
                                                     @NotNull String apiKey, @NotNull PappAccount account) {
        PappServiceImpl service = new PappServiceImpl(serverUrl, nonceStore, accountStore, fileFactory, account, pappType,
                couplingStore, handler, apiKey, false);
        // Saved again, since the profile refreshed after the certificate upload is not stored yet.
        accountStore.saveAccount(account);
        account.addPappAccountListener(accountStore::saveAccount);
        return service;
    }

}
